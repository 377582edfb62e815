/*
 * Fallback network error texts and status codes, plus an error value that keeps the raw response
 * body so that single JSON fields can be read from it.
 */
package io.bridetor.singularity_sdk_android.network.core

import androidx.annotation.Keep

import com.google.gson.JsonParser

internal const val DEFAULT_ERROR_MESSAGE = "Something went wrong. Please try again later."
internal const val DEFAULT_ERROR_MESSAGE_NO_INTERNET =
    "Unable to connect with the server. Please check your internet connection"
internal const val ERROR_CODE_TIMEOUT = 408
internal const val ERROR_CODE_CANCELLATION_JOB = 451

@Keep
data class ErrorBody(
    val message: String,
    val code: Int = -1,
    val rawMessage: String
) {
    /**
     * Yields null, after printing the stack trace, if rawMessage isn't a JSON object or the key is
     * missing or not a primitive.
     */
    fun getValueFromRaw(key: String): String? {
        return try {
            val parser = JsonParser()
            val json = parser.parse(this.rawMessage).asJsonObject
            json.get(key).asString
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }
}
