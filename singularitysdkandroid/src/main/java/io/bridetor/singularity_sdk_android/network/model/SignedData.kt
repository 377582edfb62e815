/*
 * Holds one signed transaction payload as decoded by Gson, whose snake_case JSON keys map onto the
 * camelCase properties through SerializedName; every field is an optional String.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code, so an instance can travel inside an Intent or Bundle; a
 * key missing from the JSON leaves its field null.
 */
@Parcelize
data class SignedData(
    @SerializedName("commodity") val commodity: String? = null,
    @SerializedName("commodity_amount") val commodityAmount: String? = null,
    @SerializedName("sc_input_data") val scInputData: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("pk_id") val pkId: String? = null,
    @SerializedName("signature") val signature: String? = null,
    @SerializedName("sc_address") val scAddress: String? = null,
    @SerializedName("sc_id") val scId: String? = null,
) : Parcelable
