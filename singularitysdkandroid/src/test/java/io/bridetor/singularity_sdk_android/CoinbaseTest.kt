/*
 * Exercises the Coinbase wallet paths of the SDK. The page object triggers bridge calls by name,
 * and the wallet object answers the pending request on a given activity. Assertions read the
 * JavaScript URL last sent to the page, the events the listener collected, whether an activity is
 * finishing, and stored preferences. connect() starts each flow from a logged-in web3 Coinbase
 * user. request() returns the screen a host activity's SDK call opened. Adding a method name to
 * wallet.declined makes the wallet refuse that method, which the listener sees as the error
 * string.
 */
package io.bridetor.singularity_sdk_android

import android.app.Activity
import android.content.Context
import com.coinbase.android.nativesdk.CoinbaseWalletSDK
import io.bridetor.singularity_sdk_android.coinbase.CoinbaseManager
import io.bridetor.singularity_sdk_android.model.Wallet
import io.bridetor.singularity_sdk_android.stubs.AndroidKeyStoreStandIn
import io.bridetor.singularity_sdk_android.stubs.CoinbaseWalletStandIn
import io.bridetor.singularity_sdk_android.stubs.PageStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class CoinbaseTest : SdkTest() {

    private val address = "0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed"
    /**
     * Chain id 1 is the starting chain: coinbaseLogin expects networkId 1, and
     * declinedSwitchEndsTheSigning expects the chain to still read 1.
     */
    private val wallet = CoinbaseWalletStandIn(address, 1)
    /**
     * This is the text the listener is expected to get for every refused or failed wallet request,
     * whatever the method.
     */
    private val error = "error 1012 Something went wrong!"
    private val mobile = "javascript:window.SingularityMobile"
    /**
     * requestTypedSignature reads this domain chainId of 137 through TypedMessageModel and passes
     * it to SignCoinbaseTypedMessage.
     */
    private val typedData = """{"domain":{"chainId":137},"primaryType":"Mail","message":{"text":"hi"}}"""

    @Before
    fun setUpDevice() {
        // JUnit makes a new test instance per test, so wallet starts fresh each time and the setup
        // is installed again.
        AndroidKeyStoreStandIn.install()
        wallet.install()
    }

    /** Logs in with the Coinbase wallet and stores the web3 user as the page does. */
    private fun connect(): Pair<PageStandIn, SingularityLoginActivity> {
        val page = initSdk()
        val login = openLogin()
        page.call("initCoinbaseLogin")
        wallet.answer(login)
        // Mode web3 and the Coinbase Wallet label steer requestPersonalSignature and
        // requestTypedSignature into their Coinbase branch.
        page.call("getUserInfo", """{"userId":"u-1","mode":"web3","wallet":{"label":"Coinbase Wallet","accounts":[{"address":"$address"}]}}""")
        // Login events are cleared so each test asserts only on the events of its own requests.
        listener.events.clear()
        return page to login
    }

    /** A host's request opens a new login screen, after the one of the login has closed. */
    private fun request(start: (Activity) -> Unit): Activity {
        // The login screen left open by connect is closed first, so startedBy finds the screen
        // this host's call started.
        closeActivities()
        val host = host()
        start(host)
        return startedBy(host)!!
    }

    private fun quoted(value: String) = "\"$value\""

    @Test
    fun coinbaseLogin() {
        val page = initSdk()
        val login = openLogin()
        page.call("initCoinbaseLogin")
        wallet.answer(login)
        // The page is told the chain, the wallet's chain id and the address as quoted strings, and
        // the same data is saved as JSON in preferences.
        assertEquals("$mobile.onCoinbaseWalletConnected('eth','1','$address')", page.lastUrl)
        assertEquals(
            """{"chain":"eth","networkId":1,"address":"$address"}""",
            login.getPreferences(Context.MODE_PRIVATE).getString("SingularityCoinbaseUserData", null)
        )
    }

    @Test
    fun coinbasePersonalSign() {
        connect()
        val signing = request { SingularitySDKInitializer.requestPersonalSignature(it, "hello") }
        wallet.answer(signing)
        // In Coinbase mode the personal sign runs in the login screen, which finishes after
        // reporting the signature.
        assertEquals(listOf("signature ${wallet.signatureOf("hello")}"), listener.events)
        assertTrue(signing.isFinishing)

        wallet.declined += "personal_sign"
        val refused = request { SingularitySDKInitializer.requestPersonalSignature(it, "hello") }
        wallet.answer(refused)
        assertEquals(error, listener.events.last())
        assertTrue(refused.isFinishing)

        listener.events.clear()
        val client = SingularityLoginActivity::class.java.getDeclaredField("client").apply { isAccessible = true }
        // The private client is read by reflection to call CoinbaseManager directly, and a refusal
        // still yields exactly one error event.
        CoinbaseManager.getSignedCoinbasePersonalMessage(Wallet.defaultCoinbaseWalletData, client.get(refused) as CoinbaseWalletSDK, "hello")
        wallet.answer(refused)
        assertEquals(listOf(error), listener.events)
    }

    @Test
    fun coinbaseTypedSign() {
        connect()
        val signing = request { SingularitySDKInitializer.requestTypedSignature(it, typedData) }
        wallet.answer(signing)
        // The wallet's chain moves from 1 to 137, the chainId in typedData's domain.
        assertEquals(137L, wallet.chainId)
        assertEquals(listOf("signature ${wallet.signatureOf(typedData)}"), listener.events)
        assertTrue(signing.isFinishing)

        val noChain = """{"domain":{},"message":{"text":"hi"}}"""
        wallet.chainId = 5
        // With no chainId in the domain, data?.domain?.chainId is null, so the chain stays at 5
        // and the message is only signed.
        val signOnly = request { SingularitySDKInitializer.requestTypedSignature(it, noChain) }
        wallet.answer(signOnly)
        assertEquals(5L, wallet.chainId)
        assertEquals("signature ${wallet.signatureOf(noChain)}", listener.events.last())
    }

    @Test
    fun coinbaseNativeTransaction() {
        val (page, login) = connect()
        val tx = """{"from":"$address","to":"0x000000000000000000000000000000000000dEaD","data":"0x","value":"1000"}"""
        page.call("handleCoinbaseRawTransaction", "137", tx)
        idleFor(500)
        wallet.answer(login)
        // single() also asserts that exactly one transaction was sent. A successful native
        // transaction reports only to the page, so the listener stays empty.
        val sent = wallet.sent.single()
        assertEquals("137", sent.chainId)
        assertEquals("1000", sent.weiValue)
        assertEquals("$mobile.coinbaseNativeTransactionHashReceived(${quoted(wallet.hashOf(sent))})", page.lastUrl)
        assertEquals(emptyList<String>(), listener.events)

        wallet.declined += "eth_sendTransaction"
        page.call("handleCoinbaseRawTransaction", "137", tx)
        idleFor(500)
        wallet.answer(login)
        assertEquals("$mobile.coinbaseNativeTransactionFailed()", page.lastUrl)
        assertEquals(listOf(error), listener.events)
        // A failed transaction leaves the login screen open, unlike a refused sign request that a
        // host started.
        assertFalse(login.isFinishing)
    }

    @Test
    fun coinbaseNonNativeTransaction() {
        val (page, login) = connect()
        val tx = """{"to":"0x000000000000000000000000000000000000dEaD","data":"0x095ea7b3","value":"0","nonce":7,"gasLimit":"60000","gasPrice":"30000000000"}"""
        page.call("coinbaseRawTransaction", "137", tx)
        idleFor(500)
        wallet.answer(login)
        val sent = wallet.sent.single()
        // The tx JSON has no from field, so the connected address has to be filled in; the nonce 7
        // is taken from the JSON.
        assertEquals(address, sent.fromAddress)
        assertEquals("137", sent.chainId)
        assertEquals(7, sent.nonce)
        assertEquals("$mobile.handleApprovalFlowCoinbaseMobileTxHashReceived(${quoted(wallet.hashOf(sent))})", page.lastUrl)

        wallet.declined += "eth_sendTransaction"
        page.call("coinbaseRawTransaction", "137", tx)
        idleFor(500)
        wallet.answer(login)
        assertEquals("$mobile.coinbaseMobileApprovalErrorForNonNativeTransaction()", page.lastUrl)
        assertEquals(listOf(error), listener.events)
        assertFalse(login.isFinishing)
    }

    @Test
    fun coinbaseTypedSignForMetaTransaction() {
        val (page, login) = connect()
        page.call("getTypedMessageSignedFromCoinbase", "137", typedData)
        idleFor(500)
        wallet.answer(login)
        val signature = wallet.signatureOf(typedData)
        assertEquals(137L, wallet.chainId)
        assertEquals("$mobile.signatureReceivedFromCoinbaseMobileForTypedMessage(${quoted(signature)})", page.lastUrl)
        assertEquals(listOf("signature $signature"), listener.events)

        // With chain "undefined" the same signature reaches the page again, but the listener count
        // stays at 1.
        page.call("getTypedMessageSignedFromCoinbase", "undefined", typedData)
        idleFor(500)
        wallet.answer(login)
        assertEquals("$mobile.signatureReceivedFromCoinbaseMobileForTypedMessage(${quoted(signature)})", page.lastUrl)
        assertEquals(1, listener.events.size)

        wallet.declined += "eth_signTypedData_v4"
        page.call("getTypedMessageSignedFromCoinbase", "undefined", typedData)
        idleFor(500)
        wallet.answer(login)
        assertEquals("$mobile.coinbaseMobileTypedMessageSigningErrorForNonNativeTransaction()", page.lastUrl)
        assertEquals(error, listener.events.last())
        assertFalse(login.isFinishing)
    }

    @Test
    fun failedHandshake() {
        val page = initSdk()
        val login = openLogin()
        wallet.failure = "Request denied"
        page.call("initCoinbaseLogin")
        wallet.answer(login)
        assertEquals(listOf(error), listener.events)
        // A failed handshake finishes the login screen and leaves no Coinbase user data in
        // preferences.
        assertTrue(login.isFinishing)
        assertFalse(page.lastUrl!!.contains("onCoinbaseWalletConnected"))
        assertEquals(null, login.getPreferences(Context.MODE_PRIVATE).getString("SingularityCoinbaseUserData", null))
    }

    @Test
    fun accountReachesThePageAfterAHandshakeWithoutOne() {
        val page = initSdk()
        val declined = openLogin()
        wallet.declined += "eth_requestAccounts"
        page.call("initCoinbaseLogin")
        wallet.answer(declined)
        // Refusing the account request ends this login with an error and no connect call; a later
        // login with chain 137 connects normally.
        assertEquals(listOf(error), listener.events)
        assertTrue(declined.isFinishing)
        assertFalse(page.lastUrl!!.contains("onCoinbaseWalletConnected"))

        closeActivities()
        wallet.declined.clear()
        wallet.chainId = 137
        val login = openLogin()
        page.call("initCoinbaseLogin")
        wallet.answer(login)
        assertEquals("$mobile.onCoinbaseWalletConnected('eth','137','$address')", page.lastUrl)
        assertFalse(login.isFinishing)
    }

    @Test
    fun declinedSwitchEndsTheSigning() {
        val (page, login) = connect()
        wallet.declined += "wallet_switchEthereumChain"
        page.call("getTypedMessageSignedFromCoinbase", "137", typedData)
        idleFor(500)
        wallet.answer(login)
        assertEquals("$mobile.coinbaseMobileTypedMessageSigningErrorForNonNativeTransaction()", page.lastUrl)
        assertEquals(listOf(error), listener.events)

        val signing = request { SingularitySDKInitializer.requestTypedSignature(it, typedData) }
        wallet.answer(signing)
        // The refused switch is still in effect, so the host's typed sign also fails and the chain
        // stays at 1.
        assertEquals(1L, wallet.chainId)
        assertEquals(listOf(error, error), listener.events)
        assertTrue(signing.isFinishing)
    }

    @Test
    fun switchErrorsBesideTheTransaction() {
        val (page, login) = connect()
        val tx = """{"from":"$address","to":"0x000000000000000000000000000000000000dEaD","data":"0x","value":"1000"}"""
        wallet.declined += "wallet_switchEthereumChain"
        page.call("handleCoinbaseRawTransaction", "137", tx)
        idleFor(500)
        wallet.answer(login)
        assertEquals("$mobile.coinbaseNativeTransactionHashReceived(${quoted(wallet.hashOf(wallet.sent.single()))})", page.lastUrl)
        // A refused switch reports an error to the listener, yet the transaction is still sent and
        // its hash reaches the page.
        assertEquals(listOf(error), listener.events)

        wallet.declined.clear()
        page.call("handleCoinbaseRawTransaction", "0x89", tx)
        idleFor(500)
        wallet.answer(login)
        assertEquals("$mobile.coinbaseNativeTransactionFailed()", page.lastUrl)
        // With the chain written as "0x89" no second transaction is sent, the page gets the
        // failure call, and the listener has three errors in all.
        assertEquals(listOf(error, error, error), listener.events)
        assertEquals(1, wallet.sent.size)
    }
}
