/*
 * Holds an optional requested asset id and quantity as strings, Gson-mapped JSON fields,
 * parcelable for passing between Android components.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class ClientReceiveObject(
    @SerializedName("clientRequestedAssetQuantity")
    val clientRequestedAssetQuantity: String? = null,
    @SerializedName("clientRequestedAssetId")
    val clientRequestedAssetId: String? = null
) : Parcelable
