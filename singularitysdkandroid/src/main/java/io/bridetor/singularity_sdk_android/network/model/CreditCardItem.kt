/*
 * Holds one credit-card payment option read from JSON by Gson. Every field is nullable and
 * defaults to null, so a missing key leaves its field null.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties, so the nested Data type
 * must be parcelable too.
 */
@Parcelize
data class CreditCardItem(

    @SerializedName("data")
    val data: Data? = null,

    @SerializedName("provider")
    val provider: String? = null,

    @SerializedName("selected")
    val selected: Boolean? = null,

    @SerializedName("assetIconURL")
    val assetIconURL: String? = null,

    @SerializedName("collectCurrencyAmountInUSD")
    val collectCurrencyAmountInUSD: String? = null
) : Parcelable
