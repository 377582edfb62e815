/*
 * Checks how safeApiCall turns a Retrofit response or a thrown exception into a Result. A body
 * gives Success, an empty 204 gives SuccessWithNoContent, and an HTTP error keeps its message,
 * code and raw body. I/O failures become Error with the no-internet message.
 */
package io.bridetor.singularity_sdk_android

import io.bridetor.singularity_sdk_android.network.core.DEFAULT_ERROR_MESSAGE_NO_INTERNET
import io.bridetor.singularity_sdk_android.network.core.ERROR_CODE_TIMEOUT
import io.bridetor.singularity_sdk_android.network.core.ErrorBody
import io.bridetor.singularity_sdk_android.network.core.RemoteSource
import io.bridetor.singularity_sdk_android.network.core.Result
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response
import java.io.IOException
import java.net.SocketTimeoutException

class RemoteSourceTest {

    @Test
    fun answersBecomeResults() = runBlocking {
        assertEquals(Result.Success("body"), RemoteSource.safeApiCall { Response.success("body") })
        // A success with a null body, as a 204 has, maps to SuccessWithNoContent rather than
        // Success(null).
        assertEquals(Result.SuccessWithNoContent, RemoteSource.safeApiCall { Response.success<String>(204, null) })
        val raw = """{"error":{"errorMessage":"bad"}}"""
        val error = RemoteSource.safeApiCall {
            Response.error<String>(400, raw.toResponseBody("application/json".toMediaType()))
        }
        // The error JSON is not parsed; the raw body text is kept as it is, next to the response
        // message and the status 400.
        assertEquals(Result.Error(ErrorBody("Response.error()", 400, raw)), error)
    }

    @Test
    fun failuresBecomeErrors() = runBlocking {
        val timeout = RemoteSource.safeApiCall<String> { throw SocketTimeoutException("timeout") }
        // A timeout gets ERROR_CODE_TIMEOUT while any other IOException gets -1, and both keep the
        // exception's message.
        assertEquals(Result.Error(ErrorBody(DEFAULT_ERROR_MESSAGE_NO_INTERNET, ERROR_CODE_TIMEOUT, "timeout")), timeout)
        val broken = RemoteSource.safeApiCall<String> { throw IOException("connection reset") }
        assertEquals(Result.Error(ErrorBody(DEFAULT_ERROR_MESSAGE_NO_INTERNET, -1, "connection reset")), broken)
    }
}
