/*
 * Holds a decoded JSON payload of a commodity, a partner id and nested signed data, and can be
 * passed between Android components as a Parcelable.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize can only write signedData because SignedData is itself parcelable, and it is written
 * into the same Parcel.
 */
@Parcelize
data class Data(

	@field:SerializedName("commodity")
	val commodity: String? = null,

	@field:SerializedName("signedData")
	val signedData: SignedData? = null,

	@field:SerializedName("partnerId")
	val partnerId: String? = null
) : Parcelable
