/*
 * Carries the gas cost of a collect step as strings (amount, its USD value, asset name and icon
 * URL), read from JSON under fixed @SerializedName keys and passable between Android components as
 * a Parcelable.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Every field is nullable with a null default, so any of them may be absent and amounts stay
 * unparsed text.
 */
@Parcelize
data class CollectGasInformation(
    @SerializedName("collectGasAmountInUSD")
    val collectGasAmountInUSD: String? = null,

    @SerializedName("assetName")
    val assetName: String? = null,

    @SerializedName("collectGasAmount")
    val collectGasAmount: String? = null,

    @SerializedName("assetIconURL")
    val assetIconURL: String? = null
) :  Parcelable
