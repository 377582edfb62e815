/*
 * Carries the errorMessage text from a JSON response; it stays null when that key is absent.
 */
package io.bridetor.singularity_sdk_android.network.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Error(

	@field:SerializedName("errorMessage")
	val errorMessage: String? = null
) : Parcelable
