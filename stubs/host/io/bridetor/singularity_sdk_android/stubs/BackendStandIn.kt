package io.bridetor.singularity_sdk_android.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

/**
 * Stand-in for the SDK's backend, which cannot be had here. It serves the one endpoint the SDK
 * calls, POST v1/sdk-server-protected/create_singularity_initial_txn, on loopback at a free port,
 * for the client whose api key it was started with. From the x-api-key and X-api-signature headers
 * and the CreateTransactionRequest body it answers a CreateTransactionResponse: the request's
 * fields carried over, a new transaction id and status SUCCESS; status FAILURE with
 * error.errorMessage for another api key; HTTP 400 for a body it cannot read as a transaction
 * request (not a JSON object, or no singularityTransactionType).
 */
class BackendStandIn(private val apiKey: String) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The X-api-signature header of the last request. */
    @Volatile
    var lastSignature: String? = null
        private set

    /** The address to build the SDK's RetrofitClient on. */
    val baseUrl: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/v1/sdk-server-protected/create_singularity_initial_txn") { answer(it) }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        try {
            lastSignature = exchange.requestHeaders.getFirst("X-api-signature")
            val request = try {
                JsonParser.parseString(exchange.requestBody.reader(Charsets.UTF_8).readText()).asJsonObject
            } catch (e: Exception) {
                null
            }
            val transactionType = request?.get("singularityTransactionType")
            when {
                request == null || transactionType == null || transactionType.isJsonNull ->
                    reply(exchange, 400, error("Unreadable transaction request"))
                exchange.requestHeaders.getFirst("x-api-key") != apiKey ->
                    reply(exchange, 200, error("Invalid api key").apply { addProperty("status", "FAILURE") })
                else -> reply(exchange, 200, created(request))
            }
        } finally {
            exchange.close()
        }
    }

    /** The created transaction: the request's fields, the client's asset quantity, a new id. */
    private fun created(request: JsonObject): JsonObject {
        val response = JsonObject()
        request.entrySet().filter { it.key != "clientReceiveObject" }.forEach { response.add(it.key, it.value) }
        request.get("clientReceiveObject")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("clientRequestedAssetQuantity")?.let { response.add("clientRequestedAssetQuantity", it) }
        response.addProperty("clientId", apiKey)
        response.addProperty("transactionId", UUID.randomUUID().toString())
        response.addProperty("status", "SUCCESS")
        return response
    }

    private fun error(message: String) = JsonObject().apply {
        add("error", JsonObject().apply { addProperty("errorMessage", message) })
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
