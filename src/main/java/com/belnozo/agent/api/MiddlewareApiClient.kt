/*
 * Wraps the middleware's HTTP API in one Ktor client. Read calls decode the whole ServiceResponse
 * envelope, while the config and command calls parse the raw body into a DeviceCommandResponse
 * with the shared objectMapper. readEvents keeps a background loop on a streaming GET and passes
 * on the text after each data: prefix, which the receiver classes then parse.
 */
package com.belnozo.agent.api

import com.belnozo.agent.DeviceCommandResponseTypeReference
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import com.belnozo.agent.model.service.messages.Device
import com.belnozo.agent.model.service.messages.Host
import com.belnozo.agent.model.service.messages.ServiceResponse
import com.belnozo.agent.utils.objectMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.apache.Apache
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.jackson.JacksonConverter
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.apache.logging.log4j.kotlin.Logging

/**
 * The device middleware's REST API; a status other than 2xx throws.
 */
class MiddlewareApiClient(protocol: String, host: String, port: Int) : Logging {

    private val basePath = "$protocol://$host:$port"

    private val client: HttpClient = HttpClient(Apache) {
        // Any non-2xx status throws, so callers never get an error body parsed as a result; the
        // event loop catches this and retries.
        expectSuccess = true
        install(ContentNegotiation) {
            // Uses the shared objectMapper, so unknown JSON fields are ignored in responses here
            // as well.
            register(ContentType.Application.Json, JacksonConverter(objectMapper, streamRequestBody = false))
        }
        // Installed without defaults so that readEvents can lift only its own socket timeout per
        // request.
        install(HttpTimeout)
    }

    suspend fun getHostInfo(): ServiceResponse<Host> = client.get("$basePath/host").body()

    suspend fun listDevices(): ServiceResponse<List<Device>> = client.get("$basePath/devices").body()

    suspend fun getDevice(id: String): ServiceResponse<Device> = client.get("$basePath/devices/$id").body()

    suspend fun getInfo(id: String): ServiceResponse<Map<String, Any?>> = client.get("$basePath/devices/$id/info").body()

    suspend fun getHealth(id: String): ServiceResponse<Map<String, Any?>> = client.get("$basePath/devices/$id/health").body()

    suspend fun getStats(id: String): ServiceResponse<Map<String, Any?>> = client.get("$basePath/devices/$id/stats").body()

    suspend fun getConfig(id: String): DeviceCommandResponse = read(client.get("$basePath/devices/$id/config"))

    suspend fun setConfig(id: String, payload: String): DeviceCommandResponse =
        read(client.put("$basePath/devices/$id/config") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        })

    suspend fun sendCommand(id: String, name: String, payload: Any?): DeviceCommandResponse =
        read(client.post("$basePath/devices/$id/commands/$name") {
            // With a null payload the POST goes out with no body and no content type.
            if (payload != null) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        })

    /**
     * Parses the body text directly rather than through body(), so the result does not depend on
     * content negotiation.
     */
    private suspend fun read(response: HttpResponse): DeviceCommandResponse =
        objectMapper.readValue(response.bodyAsText(), DeviceCommandResponseTypeReference())

    /**
     * Reads the event stream at path in the background for the life of the process, handing on
     * the data of each event, and opens it again after a drop.
     */
    internal fun readEvents(path: String, onData: (String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                try {
                    client.prepareGet("$basePath$path") {
                        // An infinite socket timeout keeps a quiet stream open; otherwise an idle
                        // stream would fail as timed out.
                        timeout { socketTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
                    }.execute { response ->
                        val channel = response.bodyAsChannel()
                        while (true) {
                            val line = channel.readUTF8Line() ?: break
                            // Only data: lines count, so blank separators and other fields are
                            // skipped; the text after the prefix is passed as is, including any
                            // leading space.
                            if (line.startsWith("data:"))
                                onData(line.removePrefix("data:"))
                        }
                    }
                    logger.warn("Event stream $path closed")
                } catch (e: Exception) {
                    logger.error("Event stream $path failed: ${e.message}")
                }
                // Both a normal close and a failure wait 5 seconds before reconnecting, so a
                // stream that fails at once retries every 5 seconds instead of spinning.
                delay(5_000)
            }
        }
    }
}
