/*
 * Holds one crypto asset on one chain read from JSON by Gson, with its balances, amount to
 * collect, gas details and icons. Every field is nullable and defaults to null, so callers must
 * check each value before use.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize needs UserBalanceDetailsItem and CollectGasInformation to be parcelable. The JSON key
 * native is read into jsonMemberNative. userBalanceDetails can be null, and its entries can also
 * be null. Amounts stay strings, while decimal is an Int.
 */
@Parcelize
data class CryptoItem(

    @SerializedName("chainName")
    val chainName: String? = null,

    @SerializedName("userBalanceDetails")
    val userBalanceDetails: List<UserBalanceDetailsItem?>? = null,

    @SerializedName("collectCurrencyAmount")
    val collectCurrencyAmount: String? = null,

    @SerializedName("collectGasInformation")
    val collectGasInformation: CollectGasInformation? = null,

    @SerializedName("chainId")
    val chainId: String? = null,

    @SerializedName("native")
    val jsonMemberNative: Boolean? = null,

    @SerializedName("assetId")
    val assetId: String? = null,

    @SerializedName("assetName")
    val assetName: String? = null,

    @SerializedName("decimal")
    val decimal: Int? = null,

    @SerializedName("chainCategory")
    val chainCategory: String? = null,

    @SerializedName("chainIconURL")
    val chainIconURL: String? = null,

    @SerializedName("assetIconURL")
    val assetIconURL: String? = null,

    @SerializedName("selected")
    val selected: Boolean? = null,

    @SerializedName("collectCurrencyAmountInUSD")
    val collectCurrencyAmountInUSD: String? = null
) : Parcelable
