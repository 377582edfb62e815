/*
 * Describes an asset and its chain by name, id, category and icon URL, all optional strings mapped
 * from JSON.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Null defaults allow construction with any subset of fields; Parcelize generates the Parcelable
 * implementation.
 */
@Parcelize
data class ClientRequestedAsset(
    @SerializedName("chainName")
    val chainName: String? = null,
    @SerializedName("chainId")
    val chainId: String? = null,
    @SerializedName("assetId")
    val assetId: String? = null,
    @SerializedName("assetName")
    val assetName: String? = null,
    @SerializedName("chainCategory")
    val chainCategory: String? = null,
    @SerializedName("chainIconURL")
    val chainIconURL: String? = null,
    @SerializedName("assetIconURL")
    val assetIconURL: String? = null
) : Parcelable
