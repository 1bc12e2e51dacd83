// Stand-in for the app's backend: an HTTP server on this machine at AppConfig's base URL. apidev.php
// looks the devId up among the data file's developers; channels.php lists its channels.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import config.AppConfig
import java.io.File
import java.net.InetSocketAddress
import java.net.URI

class BackendStub(private val dataFile: File = File("stubs/backend/data.json")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(AppConfig.BASE_URL).port), 0)

    init {
        server.createContext("/apidev.php") { answer(it) { data -> checkDevice(data, Regex("devId=([^&]*)").find(it.requestURI.query.orEmpty())?.groupValues?.get(1)) } }
        server.createContext("/channels.php") { answer(it) { data -> JsonObject().apply { add("data", data["channels"]) } } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun checkDevice(data: JsonObject, devId: String?): JsonObject =
        data.getAsJsonArray("developers").map { it.asJsonObject }.firstOrNull { it["id"].asString == devId }?.deepCopy()?.apply { remove("id") }
            ?: JsonObject().apply { addProperty("status", false); addProperty("message", "Unknown developer id") }

    private fun answer(exchange: HttpExchange, body: (JsonObject) -> JsonObject) {
        val bytes = body(JsonParser.parseString(dataFile.readText()).asJsonObject).toString().toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
