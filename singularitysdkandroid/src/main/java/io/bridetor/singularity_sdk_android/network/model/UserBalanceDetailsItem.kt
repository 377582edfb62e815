/*
 * Holds one user's balance entry decoded by Gson from JSON keys with the same camelCase names,
 * with the balance amounts kept as Strings.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize supplies the Parcelable code, and each field defaults to null when its key is absent.
 */
@Parcelize
data class UserBalanceDetailsItem(
    @SerializedName("userAddress") val userAddress: String? = null,
    @SerializedName("singularityUserAccountId") val singularityUserAccountId: String? = null,
    @SerializedName("userBalance") val userBalance: String? = null,
    @SerializedName("userBalanceInUSD") val userBalanceInUSD: String? = null
): Parcelable
