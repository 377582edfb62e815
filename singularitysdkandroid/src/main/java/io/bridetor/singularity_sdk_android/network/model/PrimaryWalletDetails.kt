/*
 * Describes a primary wallet by account id, chain id, address and chain category, all kept as
 * nullable strings taken from JSON.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The chain id is kept as a String, so Gson reads it from the JSON as text; parcelling writes all
 * four strings and reads them back in declaration order.
 */
@Parcelize
data class PrimaryWalletDetails(

	@field:SerializedName("singularityWalletAccountId")
	val singularityWalletAccountId: String? = null,

	@field:SerializedName("chainId")
	val chainId: String? = null,

	@field:SerializedName("walletAddress")
	val walletAddress: String? = null,

	@field:SerializedName("chainCategory")
	val chainCategory: String? = null
) : Parcelable
