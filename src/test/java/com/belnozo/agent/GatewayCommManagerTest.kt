/*
 * Runs the whole agent against a middleware at localhost:8080 and an MQTT broker, with a second
 * Paho client acting as the edge, subscribed to every topic and recording each message. Each test
 * starts a GatewayCommManager through withAgent and triggers behaviour by publishing commands over
 * MQTT or posting to the middleware's /simulate calls. It then polls the recorded messages until a
 * matching one appears. The record is cleared before every test, while the companion's clients and
 * config are shared by all of them.
 */
package com.belnozo.agent

import com.belnozo.agent.api.MiddlewareApiClient
import com.belnozo.agent.config.Config
import com.belnozo.agent.config.ConfigHelper
import com.belnozo.agent.model.edge.messages.DeviceCommandMqtt
import com.belnozo.agent.mqtt.PahoHelper
import com.belnozo.agent.utils.objectMapper
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail

/**
 * The agent as main starts it, against the stand-ins started by stubs/start.sh; the test plays
 * the edge over MQTT and the devices through the middleware's /simulate calls.
 */
class GatewayCommManagerTest {
    companion object {
        /**
         * The agent connects as agent-test and the edge as edge-test; an MQTT broker drops one of
         * two clients that share an id.
         */
        private val config = ConfigHelper.config.run { copy(mqtt = mqtt.copy(clientId = "agent-test")) }
        /**
         * Written on Paho's callback thread and read on the test thread, hence synchronized; find
         * locks it while iterating.
         */
        private val received: MutableList<Pair<String, JsonNode>> = Collections.synchronizedList(mutableListOf())
        /**
         * Uses the agent's broker and TLS files but no username or password, and ignores
         * connection loss.
         */
        private val edge = config.mqtt.run { PahoHelper("edge-test", host, null, null, caFilePath, crtFilePath, keyFilePath) {} }
        /**
         * Reads the real hostname once, since the host's topics are device/{hostname}/....
         */
        private val host = runBlocking { MiddlewareApiClient("http", "localhost", 8080).getHostInfo().content.hostname!! }

        init {
            // The copy above shares this agent object, so both configs see this path, and so do
            // copies made later in the tests.
            ConfigHelper.config.agent.downloadPath = "target/downloads/"
            // The # filter receives every topic, including the agent's replies and diagnostics.
            edge.subscribe("#") { topic, message -> received.add(topic to objectMapper.readTree(message)) }
        }
    }

    @BeforeEach
    fun clear() = received.clear()

    private fun waitUntil(condition: () -> Boolean) {
        // Polls every 50 ms up to 200 times, so each wait gives up after about 10 seconds.
        repeat(200) { if (condition()) return; Thread.sleep(50) }
        fail("Timed out")
    }

    private fun find(topic: String, test: (JsonNode) -> Boolean = { true }) =
        synchronized(received) { received.firstOrNull { it.first == topic && test(it.second) }?.second }

    private fun await(topic: String, test: (JsonNode) -> Boolean = { true }): JsonNode {
        waitUntil { find(topic, test) != null }
        return find(topic, test)!!
    }

    private fun command(deviceId: String, name: String, payload: String? = null): JsonNode {
        val commandId = UUID.randomUUID().toString()
        // The reply topic carries the commandId, so each command gets its own reply topic.
        edge.sendMessage("device/$deviceId/command/$name", objectMapper.writeValueAsString(DeviceCommandMqtt("reply/$commandId", payload, commandId)))
        return await("reply/$commandId").also { assertEquals(commandId, it["commandId"].asText()) }
    }

    private fun simulate(call: String, body: String) {
        val request = HttpRequest.newBuilder(URI("http://localhost:8080/simulate/$call")).POST(HttpRequest.BodyPublishers.ofString(body)).build()
        // Any status other than 200 fails the test at once.
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode())
    }

    private fun withAgent(agentConfig: Config = config, job: (GatewayCommManager) -> Unit) {
        val manager = GatewayCommManager(agentConfig)
        // Lets the command subscriptions and the event streams settle.
        Thread.sleep(500)
        try {
            job(manager)
        } finally {
            // Closing in finally lets the next test start a fresh manager even after a failed
            // assertion.
            runBlocking { manager.close() }
        }
    }

    @Test
    fun `start publishes the host and every device, then answers a command`() = withAgent {
        assertTrue(await("device/$host/connection")["connected"].asBoolean())
        assertEquals(host, await("device/$host/diagnostic")["property"]["hostname"].asText())
        // Parent paths follow the device tree: d1 hangs under the host, and c1 under d1, giving
        // host/d1.
        assertEquals(host, await("device/d1/diagnostic")["parentPath"].asText())
        assertEquals("$host/d1", await("device/c1/diagnostic")["parentPath"].asText())
        assertEquals(200, command("d1", "getProperties")["code"].asInt())
    }

    @Test
    fun `scheduled telemetry leaves unchanged properties out and mends the command subscriptions`() =
        withAgent(config.copy(agent = config.agent.copy(sendTelemetryMs = 1000))) { manager ->
            manager.mqtt.unsubscribeToDeviceCommands("d2")
            // With a 1 second period, a later diagnostic without property shows that unchanged
            // properties are left out.
            assertTrue(await("device/$host/diagnostic") { !it.has("property") }.has("telemetry"))
            assertTrue(await("device/d2/diagnostic") { !it.has("property") }.has("telemetry"))
            // d2 was unsubscribed above, so finding it again shows that the scheduled run
            // subscribes it once more.
            assertTrue("d2" in manager.mqtt.deviceIdCommandsSubscribed)
            manager.mqtt.subscribeToDeviceCommands("gone") { _, _ -> }
            // An id the middleware does not list has its subscription removed by the scheduled
            // run.
            waitUntil { "gone" !in manager.mqtt.deviceIdCommandsSubscribed }
        }

    @Test
    fun `edge online resends all diagnostics, offline is only logged`() = withAgent {
        // Drops the diagnostics sent at start-up, so only those caused by the edge status count.
        received.clear()
        edge.sendMessage("edge/status", """{"connected":false}""")
        // Gives the offline message a second to have any effect before checking that nothing was
        // sent.
        Thread.sleep(1000)
        assertNull(find("device/$host/diagnostic"))
        edge.sendMessage("edge/status", """{"connected":true}""")
        await("device/$host/diagnostic")
        await("device/c1/diagnostic")
    }

    @Test
    fun `scan events reach the edge`() = withAgent {
        simulate("scan", """{"deviceID":"d2","symbology":"EAN13","content":"4006381333931"}""")
        assertEquals("4006381333931", await("device/d2/scan")["content"].asText())
    }

    @Test
    fun `device connection events are published and change the command subscriptions`() = withAgent { manager ->
        simulate("connection", """{"deviceID":"n1","connected":true,"model":"New-1"}""")
        assertTrue(await("device/n1/connection")["connected"].asBoolean())
        assertEquals("New-1", await("device/n1/diagnostic")["deviceModel"].asText())
        waitUntil { "n1" in manager.mqtt.deviceIdCommandsSubscribed }
        simulate("connection", """{"deviceID":"n1","connected":false}""")
        // The disconnect message still carries the model known from the connect event, though this
        // event did not include one.
        assertEquals("New-1", await("device/n1/connection") { !it["connected"].asBoolean() }["deviceModel"].asText())
        waitUntil { "n1" !in manager.mqtt.deviceIdCommandsSubscribed }
    }

    @Test
    fun `update status events reach the device diagnostic`() = withAgent {
        command("d1", "firmwareupdate", "scanner-1.1.0.bin")
        await("device/d1/diagnostic") { it.at("/property/updateStatus/message").asText() == "Firmware update success" }
    }

    @Test
    fun `diagnostic commands publish what they ask for, for a device and for the host`() = withAgent {
        for (id in listOf("d1", host))
            for ((name, fields) in mapOf("getProperties" to listOf("property"), "getTelemetries" to listOf("telemetry"),
                    "getDiagnostic" to listOf("property", "telemetry"))) {
                received.clear()
                assertEquals(200, command(id, name)["code"].asInt())
                // Keeps only the two payload fields and sorts them, so getDiagnostic must yield
                // property then telemetry.
                assertEquals(fields, await("device/$id/diagnostic").fieldNames().asSequence().filter { it == "property" || it == "telemetry" }.toList().sorted())
            }
    }

    @Test
    fun `configuration is set and read back, an empty one is refused`() = withAgent {
        assertEquals(200, command("d2", "setConfiguration", """{"beep":false}""")["code"].asInt())
        assertFalse(command("d2", "getConfiguration")["content"]["beep"].asBoolean())
        assertEquals("Set config failed: body was empty", command("d2", "setConfiguration")["message"].asText())
    }

    @Test
    fun `firmware update downloads, reports progress and passes the command on, inside the download folder only`() = withAgent {
        File("target/downloads/scanner-1.1.0.bin").delete()
        assertEquals("Firmware update started", command("d1", "firmwareupdate", "scanner-1.1.0.bin")["message"].asText())
        assertTrue(File("target/downloads/scanner-1.1.0.bin").isFile)
        // Download progress is reported as an update status property with code 202.
        assertEquals(202, await("device/d1/diagnostic") { it.at("/property/updateStatus/message").asText() == "Downloading firmware on agent: 100%" }
            .at("/property/updateStatus/code").asInt())
        // Without a reply topic, the outcome only shows in the device's diagnostic, matched here
        // by commandId up2; a path leaving the download folder ends in code 500.
        edge.sendMessage("device/d1/command/firmwareupdate", objectMapper.writeValueAsString(DeviceCommandMqtt(null, "../escape.bin", "up2")))
        assertEquals(500, await("device/d1/diagnostic") { it.at("/property/updateStatus/commandId").asText() == "up2" }.at("/property/updateStatus/code").asInt())
        // A file that cannot be downloaded also ends in code 500.
        edge.sendMessage("device/d1/command/firmwareupdate", objectMapper.writeValueAsString(DeviceCommandMqtt(null, "missing.bin", "up3")))
        await("device/d1/diagnostic") { it.at("/property/updateStatus/commandId").asText() == "up3" && it.at("/property/updateStatus/code").asInt() == 500 }
    }

    @Test
    fun `other commands go to the middleware, a refused one answers 500`() = withAgent {
        assertEquals(1, command("d1", "reboot", """{"delay":1}""")["content"]["delay"].asInt())
        // The middleware refuses a payload that is not JSON, and the agent answers with Command
        // failed.
        assertEquals("Command failed", command("d1", "reboot", "not json")["message"].asText())
    }

    @Test
    fun `stopping announces every device and the host as disconnected`() {
        // Clears the record inside withAgent, so only the messages sent while closing remain.
        withAgent { received.clear() }
        for (id in listOf("d1", "c1", "d2", host))
            assertFalse(await("device/$id/connection")["connected"].asBoolean())
    }

    @Test
    fun `a failing send is retried three times`() {
        val manager = GatewayCommManager(config)
        // Disconnecting the agent's own client makes every publish fail.
        manager.mqtt.disconnect()
        runTest {
            manager.sendAllTelemetriesWithRetry(3)
            // runTest runs delays on virtual time, so the waits between retries add up to exactly
            // 90,000 ms without the test actually waiting.
            assertEquals(90_000, testScheduler.currentTime)
        }
    }
}
