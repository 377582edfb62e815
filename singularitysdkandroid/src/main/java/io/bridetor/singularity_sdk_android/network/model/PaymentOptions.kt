/*
 * Groups the fiat and crypto payment choices decoded from one JSON object; crypto is a list whose
 * entries may be null.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Every parameter has a default, so Gson leaves a field null when its key is missing.
 */
@Parcelize
data class PaymentOptions(

	@field:SerializedName("fiat")
	val fiat: Fiat? = null,

	@field:SerializedName("crypto")
	val crypto: List<CryptoItem?>? = null
) : Parcelable
