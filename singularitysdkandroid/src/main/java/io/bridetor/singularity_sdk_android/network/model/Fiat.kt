/*
 * Wraps the single paymentMode object found under the "fiat" key; it is null when the key is
 * missing.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Fiat(

	@field:SerializedName("paymentMode")
	val paymentMode: PaymentMode? = null
) : Parcelable
