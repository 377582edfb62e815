/*
 * Wraps a suspending Retrofit call so every outcome comes back as a Result: an HTTP failure, an
 * empty success, a body, or a caught exception turned into an ErrorBody with message, code and raw
 * text.
 */
package io.bridetor.singularity_sdk_android.network.core

import kotlinx.coroutines.CancellationException
import retrofit2.Response
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Turns a Retrofit call, or what it throws, into a Result, so callers never see an exception.
 */
internal object RemoteSource {
    suspend fun <T : Any> safeApiCall(apiCall: suspend () -> Response<T>): Result<T> {
        return try {
            val response = apiCall()
            val body = response.body()
            when {
                // An unsuccessful status wins over the body, so a 404 with a blank message gives
                // the default message, code 404 and the error body's text.
                !response.isSuccessful -> Result.Error(
                    ErrorBody(
                        response.message().ifBlank { DEFAULT_ERROR_MESSAGE },
                        response.code(),
                        response.errorBody()?.string().orEmpty()
                    )
                )
                body == null -> Result.SuccessWithNoContent
                else -> Result.Success(body)
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it has to be caught before the
            // IOException branch to keep its timeout code.
            Result.Error(ErrorBody(DEFAULT_ERROR_MESSAGE_NO_INTERNET, ERROR_CODE_TIMEOUT, e.message.orEmpty()))
        } catch (e: CancellationException) {
            Result.Error(ErrorBody(DEFAULT_ERROR_MESSAGE, ERROR_CODE_CANCELLATION_JOB, e.message.orEmpty()))
        } catch (e: IOException) {
            Result.Error(ErrorBody(DEFAULT_ERROR_MESSAGE_NO_INTERNET, rawMessage = e.message.orEmpty()))
        } catch (e: Exception) {
            Result.Error(ErrorBody(DEFAULT_ERROR_MESSAGE, rawMessage = e.message.orEmpty()))
        }
    }
}
