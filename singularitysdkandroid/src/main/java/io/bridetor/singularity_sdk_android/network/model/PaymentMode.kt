/*
 * Maps the snake_case "credit_card" JSON array to creditCard; both the list and each of its
 * entries may be null.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class PaymentMode(

	@field:SerializedName("credit_card")
	val creditCard: List<CreditCardItem?>? = null
) : Parcelable
