package io.bridetor.singularity_sdk_android.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.coinbase.android.nativesdk.message.Message
import com.coinbase.android.nativesdk.message.MessageConverter
import com.coinbase.android.nativesdk.message.request.Account
import com.coinbase.android.nativesdk.message.request.Action
import com.coinbase.android.nativesdk.message.request.RequestContent
import com.coinbase.android.nativesdk.message.request.Web3JsonRPC
import com.coinbase.android.nativesdk.message.response.ActionResult
import com.coinbase.android.nativesdk.message.response.ResponseContent
import com.google.crypto.tink.subtle.EllipticCurves
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.Date
import java.util.UUID

/**
 * Stand-in for the Coinbase Wallet app (package org.toshi), which cannot be had here. It shows in
 * the package manager with a launcher activity, takes the intent that the Coinbase wallet SDK
 * starts for a result, reads the request as the wallet does, in the SDK's own message format (a
 * handshake in clear that opens a session with the sender's key, then requests encrypted with the
 * session's shared secret), and answers through the activity result with a response URI on the
 * request's callback. Each action gets a result computed from it, as JSON text, as the protocol
 * has it: the account for eth_requestAccounts, a signature of a message or of typed data, the
 * hash of a sent transaction (chain ids are integer strings), null for a chain switch. A declined
 * method gets error 4001; a failed action that is not optional cancels the actions after it.
 */
class CoinbaseWalletStandIn(val address: String, var chainId: Long) {

    /** Methods the user declines. */
    val declined = mutableSetOf<String>()

    /** When set, the wallet fails the whole request with this description. */
    var failure: String? = null

    /** The transactions the wallet has sent, oldest first. */
    val sent = mutableListOf<Web3JsonRPC.SendTransaction>()

    private val keys = EllipticCurves.generateKeyPair(EllipticCurves.CurveType.NIST_P256)
    private var session: ECPublicKey? = null
    private val json = Json { encodeDefaults = true; classDiscriminator = "#wsegue_type" }

    /** Puts the wallet app on the device, so that the SDK finds its launch intent. */
    fun install() {
        val component = ComponentName(PACKAGE, "$PACKAGE.MainActivity")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /** Answers the request that [activity] last started for a result. */
    fun answer(activity: Activity) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("nothing was started for a result")
        check(started.intent.component?.packageName == PACKAGE) { "not started for the wallet: ${started.intent}" }
        val request = MessageConverter.decodeRequest(
            started.intent.data!!, keys.public as ECPublicKey, keys.private as ECPrivateKey, null
        )
        val sender = request.sender as ECPublicKey
        val content = request.content
        val callback = if (content is RequestContent.Handshake) content.callback else request.callbackUrl
        if (content is RequestContent.Handshake) session = sender
        val answer = when {
            failure != null -> ResponseContent.Failure(request.uuid, failure!!)
            sender != session -> ResponseContent.Failure(request.uuid, "Session not found")
            content is RequestContent.Handshake -> ResponseContent.Response(request.uuid, perform(content.initialActions.orEmpty()))
            else -> ResponseContent.Response(request.uuid, perform((content as RequestContent.Request).actions))
        }
        val response = Message<ResponseContent>(
            UUID.randomUUID().toString(), request.version, keys.public, answer, Date(), callback
        )
        val uri = MessageConverter.encodeResponse(response, Uri.parse(callback), keys.private as ECPrivateKey, sender)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The wallet's signature of a text: a digest of its account and the text. */
    fun signatureOf(text: String) = "0x" + digest("$address\n$text")

    /** The hash of a transaction the wallet sent. */
    fun hashOf(transaction: Web3JsonRPC.SendTransaction) =
        "0x" + digest(json.encodeToString(Web3JsonRPC.serializer(), transaction))

    private fun perform(actions: List<Action>): List<ActionResult> {
        val results = mutableListOf<ActionResult>()
        for (action in actions) {
            val fields = json.encodeToJsonElement(Action.serializer(), action).jsonObject
            val call = json.decodeFromString(Web3JsonRPC.serializer(), fields.getValue("paramsJson").jsonPrimitive.content)
            val result = if (action.method in declined) ActionResult.Error(4001, "User rejected the request.") else perform(call)
            results += result
            if (result is ActionResult.Error && !fields.getValue("optional").jsonPrimitive.boolean) break
        }
        return results
    }

    private fun perform(call: Web3JsonRPC): ActionResult = when (call) {
        is Web3JsonRPC.RequestAccounts ->
            ActionResult.Result(json.encodeToString(Account.serializer(), Account("eth", chainId, address)))
        is Web3JsonRPC.PersonalSign -> text(signatureOf(call.message))
        is Web3JsonRPC.SignTypedDataV4 -> text(signatureOf(call.typedDataJson))
        is Web3JsonRPC.SwitchEthereumChain -> call.chainId.toLongOrNull()
            ?.let { chainId = it; ActionResult.Result("null") } ?: invalidChain(call.chainId)
        is Web3JsonRPC.SendTransaction -> if (call.chainId.toLongOrNull() == null) invalidChain(call.chainId)
            else text(hashOf(call).also { sent += call })
        else -> ActionResult.Error(4200, "Unsupported method")
    }

    private fun text(value: String) = ActionResult.Result(JsonPrimitive(value).toString())

    private fun invalidChain(chainId: String) = ActionResult.Error(-32602, "Invalid chain id: $chainId")

    private fun digest(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val PACKAGE = "org.toshi"
    }
}
