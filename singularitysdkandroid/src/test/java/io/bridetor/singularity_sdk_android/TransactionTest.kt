/*
 * Runs the transaction flow against a test backend through Retrofit. The host calls
 * transactionFlow, and a network screen sends the request with the signature hash to the backend.
 * On success the login screen opens and the page receives transactionFlow with the backend's
 * answer. On failure the network screen finishes without opening anything, and the listener gets
 * error 1013 with either the backend's message or a generic one.
 */
package io.bridetor.singularity_sdk_android

import android.app.Activity
import com.google.gson.JsonParser
import io.bridetor.singularity_sdk_android.network.retrofit.RetrofitClient
import io.bridetor.singularity_sdk_android.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class TransactionTest : SdkTest() {

    /**
     * The backend is built with key 1234, and use closes it when the test ends, even after a
     * failure.
     */
    @Test
    fun transactionFlowAgainstTheBackend() = BackendStandIn("1234").use { backend ->
        val page = useBackend(backend, key = "1234")
        val request = """{"singularityTransactionType":"RECEIVE","transactionLabel":"Gems",""" +
            """"clientReceiveObject":{"clientRequestedAssetQuantity":"5","clientRequestedAssetId":"800"},"clientReferenceId":"ref-1"}"""
        // The hash passed to transactionFlow reaches the backend as the signature.
        val network = transaction("RECEIVE", request, "hash-1")
        assertEquals("hash-1", backend.lastSignature)
        assertTrue(startedBy(network) is SingularityLoginActivity)
        val prefix = "javascript:window.SingularityMobile.transactionFlow(\"RECEIVE\", "
        val url = page.lastUrl!!
        assertTrue(url, url.startsWith(prefix) && url.endsWith(")"))
        // The argument after the type is a JSON object, read back by stripping the call's prefix
        // and its closing parenthesis.
        val response = JsonParser.parseString(url.removePrefix(prefix).removeSuffix(")")).asJsonObject
        assertEquals("SUCCESS", response["status"].asString)
        assertEquals("RECEIVE", response["singularityTransactionType"].asString)
        assertEquals("Gems", response["transactionLabel"].asString)
        assertEquals("ref-1", response["clientReferenceId"].asString)
        assertEquals("5", response["clientRequestedAssetQuantity"].asString)
        assertTrue(response["transactionId"].asString.isNotBlank())
        // A successful flow reports nothing to the listener.
        assertEquals(emptyList<String>(), listener.events)

        // A key the backend does not know: FAILURE with its message, nothing opens.
        useBackend(backend, key = "999")
        // With an unknown key the backend's message is passed to the listener, and the network
        // screen starts nothing.
        assertNull(startedBy(transaction("RECEIVE", request, "hash-2")))
        assertEquals(listOf("error 1013 Invalid api key"), listener.events)

        // A body the backend cannot read: an HTTP error.
        useBackend(backend, key = "1234")
        assertNull(startedBy(transaction("RECEIVE", "{}", "hash-3")))
        assertEquals("error 1013 Error Initializing Transaction!", listener.events.last())
    }

    /** Initializes the SDK and points it at [backend], as a host does. */
    private fun useBackend(backend: BackendStandIn, key: String) = initSdk(key = key).also {
        // Set after initSdk, so the next transaction goes to the backend's base URL.
        SingularitySDKInitializer.retrofitClient = RetrofitClient(backend.baseUrl, RuntimeEnvironment.getApplication())
    }

    /** Starts the transaction from a host and returns the network screen once it has finished. */
    private fun transaction(type: String, request: String, hash: String): Activity {
        val host = host()
        SingularitySDKInitializer.transactionFlow(host, type, request, hash)
        val network = startedBy(host)!!
        // The request runs off the main looper, so real time must pass between idles; the
        // 30-second deadline bounds the wait.
        val deadline = System.currentTimeMillis() + 30_000
        while (!network.isFinishing) {
            check(System.currentTimeMillis() < deadline) { "the network screen did not finish" }
            Thread.sleep(10)
            idle()
        }
        return network
    }
}
