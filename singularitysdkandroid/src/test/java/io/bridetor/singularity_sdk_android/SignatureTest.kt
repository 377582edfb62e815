/*
 * Tests the signing and wallet paths: personal and typed signature requests, the signature coming
 * back from the page, chain switching through a WalletConnect link, and the choice between the
 * page and the Coinbase wallet SDK. The stored user from getUserInfo decides the path. A social
 * user or a non-Coinbase web3 user goes through the page, a Coinbase Wallet user gets a
 * SingularityActions value in the intent, and a user with no mode starts nothing. Page-based
 * requests send a script to the page and start the login screen from the host.
 */
package io.bridetor.singularity_sdk_android

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import io.bridetor.singularity_sdk_android.stubs.PageStandIn
import io.bridetor.singularity_sdk_android.utils.SingularityActions
import io.bridetor.singularity_sdk_android.utils.SingularityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.KeyStoreException

class SignatureTest : SdkTest() {

    /**
     * A Coinbase Wallet user with one account; the label and the first address are what the
     * Coinbase path reads.
     */
    private val coinbaseUser =
        """{"userId":"u-3","mode":"web3","wallet":{"label":"Coinbase Wallet","accounts":[{"address":"0xabc"}]}}"""

    /**
     * Initializes the SDK, then feeds in the user as the page would, so the stored user decides
     * the path of the next request.
     */
    private fun signedInAs(user: String): PageStandIn = initSdk().also { it.call("getUserInfo", user) }

    /**
     * Returns null when no intent was started or when the intent carries no action extra.
     */
    private fun action(intent: Intent?) = intent?.getSerializableExtra(SINGULARITY_ACTIONS)

    @Test
    fun personalSignatureOfSocialUser() {
        val page = signedInAs("""{"userId":"u-1","mode":"social"}""")
        val host = host()
        SingularitySDKInitializer.requestPersonalSignature(host, "say \"hi\"\nthen sign")
        // The personal message is sent as a JSON string literal, with its quotes and newline
        // escaped.
        assertEquals("javascript:window.SingularityEvent.requestPersonalSignature(\"say \\\"hi\\\"\\nthen sign\")", page.lastUrl)
        assertTrue(startedBy(host) is SingularityLoginActivity)
    }

    @Test
    fun typedSignatureOfWeb3User() {
        val page = signedInAs("""{"userId":"u-2","mode":"web3","wallet":{"label":"MetaMask"}}""")
        val host = host()
        val message = """{"domain":{"chainId":1},"message":{"contents":"hi"}}"""
        SingularitySDKInitializer.requestTypedSignature(host, message)
        // The typed message is inserted into the call as it is, as a JavaScript object and not as
        // a quoted string.
        assertEquals("javascript:window.SingularityMobile.requestTypedSignature($message)", page.lastUrl)
        assertTrue(startedBy(host) is SingularityLoginActivity)
    }

    @Test
    fun signatureFromThePage() {
        val page = initSdk()
        val login = openLogin()
        page.call("onSignatureReceived", "0xsig")
        // The signature reaches the listener after a delayed post, and then the login screen
        // closes.
        idleFor(500)
        assertEquals(listOf("signature 0xsig"), listener.events)
        assertTrue(login.isFinishing)
    }

    @Test
    fun switchChain() {
        initSdk()
        val host = host()
        SingularitySDKInitializer.switchChain(host, "wc:abc@2?relay-protocol=irn")
        val login = startedBy(host)!!
        // The login screen itself opens the wc: URI with ACTION_VIEW, with the query kept intact.
        val view = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("wc:abc@2?relay-protocol=irn"), view.data)
    }

    @Test
    fun walletModeAndCoinbaseFromTheStoredUser() {
        signedInAs("""{"userId":"u-2","mode":"web3","wallet":{"label":"MetaMask"}}""")
        val host = host()
        SingularitySDKInitializer.requestPersonalSignature(host, "m")
        // A MetaMask user still starts an intent, but one without an action extra, so the page
        // handles the request.
        assertNull(action(shadowOf(host).nextStartedActivity))

        signedInAs(coinbaseUser)
        SingularitySDKInitializer.requestPersonalSignature(host, "m")
        // On the same host with a new user, the Coinbase label now yields
        // SignCoinbasePersonalMessage carrying the message.
        assertEquals(SingularityActions.SignCoinbasePersonalMessage("m"), action(shadowOf(host).nextStartedActivity))

        signedInAs("""{"userId":"u-4"}""")
        SingularitySDKInitializer.requestPersonalSignature(host, "m")
        SingularitySDKInitializer.requestTypedSignature(host, "{}")
        // A user without a mode starts nothing for either kind of request.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun coinbaseUserHandsTheMessageToTheLoginScreen() {
        signedInAs(coinbaseUser)
        val host = host()
        val message = """{"domain":{"chainId":137}}"""
        SingularitySDKInitializer.requestTypedSignature(host, message)
        val intent = shadowOf(host).nextStartedActivity
        // The chain id is read from domain.chainId and passed as a string, so 137 becomes "137".
        assertEquals(SingularityActions.SignCoinbaseTypedMessage(message, "137"), action(intent))
        // On a device the intent reaches the activity through a parcel.
        val parcel = Parcel.obtain().apply { intent.writeToParcel(this, 0); setDataPosition(0) }
        val login = Robolectric.buildActivity(SingularityLoginActivity::class.java, Intent.CREATOR.createFromParcel(parcel))
        try {
            // Creating the screen hands the action to the Coinbase SDK.
            login.create()
        } catch (noKeystore: KeyStoreException) {
            // Without the device keystore the Coinbase SDK stops once it has taken the request.
            assertTrue(noKeystore.stackTrace.any { it.className.endsWith(".CoinbaseWalletSDK") && it.methodName == "makeRequest" })
        }
        // The action is kept in a private field, read here by reflection to compare it with what
        // the intent carried.
        val read = SingularityLoginActivity::class.java.getDeclaredField("singularityAction")
        read.isAccessible = true
        assertEquals(action(intent), read.get(login.get()))
    }

    @Test
    fun publicAddressOfTheLoggedInUser() {
        signedInAs(coinbaseUser)
        assertEquals("0xabc", SingularityUtils.getLoggedInUserPublicAddress())
        signedInAs("""{"userId":"u-3","mode":"web3","wallet":{"label":"Coinbase Wallet","accounts":[]}}""")
        // An empty account list gives null rather than an index error.
        assertNull(SingularityUtils.getLoggedInUserPublicAddress())
        signedInAs("""{"userId":"u-2","mode":"web3","wallet":{"label":"MetaMask","accounts":[{"address":"0xdef"}]}}""")
        // Only a Coinbase Wallet user has a public address; other web3 wallets give null even when
        // they have accounts.
        assertNull(SingularityUtils.getLoggedInUserPublicAddress())
    }

    @Test
    fun typedMessageWithoutChainId() {
        signedInAs(coinbaseUser)
        val host = host()
        SingularitySDKInitializer.requestTypedSignature(host, """{"types":{}}""")
        // Without domain.chainId the action carries a null chain id.
        assertEquals(SingularityActions.SignCoinbaseTypedMessage("""{"types":{}}""", null), action(shadowOf(host).nextStartedActivity))
    }

    @Test
    fun undefinedSignatureIsIgnored() {
        val page = initSdk()
        val login = openLogin()
        // The literal string "undefined" is dropped: no listener event is sent and the screen
        // stays open.
        page.call("onSignatureReceived", "undefined")
        idleFor(500)
        assertEquals(emptyList<String>(), listener.events)
        assertFalse(login.isFinishing)
    }

    @Test
    fun walletConnectLinkWithTheScreenActiveOrNot() {
        val page = initSdk()
        // With no login screen open, a wc: link is handed to the listener as a switchChain request
        // after a delay.
        assertTrue(page.follow("wc:abc@2"))
        idleFor(1000)
        assertEquals(listOf("switchChain wc:abc@2"), listener.events)

        val login = openLogin()
        assertTrue(page.follow("wc:def@2"))
        idleFor(1000)
        // With the screen open, the screen starts the link itself and the listener gets no new
        // event.
        assertEquals(Uri.parse("wc:def@2"), shadowOf(login).nextStartedActivity.data)
        assertEquals(1, listener.events.size)
    }
}
