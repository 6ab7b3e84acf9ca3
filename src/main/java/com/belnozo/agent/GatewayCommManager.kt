/*
 * Connects a middleware API client to an MQTT broker: it publishes host and device diagnostics,
 * scan events and connection states, and passes MQTT commands on to devices, replying on each
 * command's response topic. The constructor does the startup in order. It subscribes to edge
 * status, runs a blocking first send with retries, starts the periodic timer, then subscribes to
 * scan events, status events and host and device commands. Diagnostics are split into changing
 * telemetry and slower-changing properties. The fields hostname, lastHostPropSent and
 * lastDeviceDiagnosticSent hold what was last published, so unchanged properties can be left out
 * and later messages can reuse each device's model and parent path. close cancels the timer,
 * announces every device and the host as disconnected, then disconnects MQTT.
 */
package com.belnozo.agent

import com.belnozo.agent.api.DeviceStatusReceiver
import com.belnozo.agent.api.FirmwareUpgradeApiClient
import com.belnozo.agent.api.MiddlewareApiClient
import com.belnozo.agent.api.ScanEventReceiver
import com.belnozo.agent.config.Config
import com.belnozo.agent.config.ConfigHelper
import com.belnozo.agent.model.agent.messages.DeviceEdgeMessage
import com.belnozo.agent.model.agent.messages.HostEdgeMessage
import com.belnozo.agent.model.agent.messages.InfoTelemetry
import com.belnozo.agent.model.agent.messages.ScanEvent
import com.belnozo.agent.model.agent.messages.StatsHealthTelemetry
import com.belnozo.agent.model.agent.messages.Telemetry
import com.belnozo.agent.model.agent.messages.UpdateStatusTelemetry
import com.belnozo.agent.model.edge.messages.DeviceCommandMqtt
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse.StatusCode
import com.belnozo.agent.model.edge.messages.EdgeStatus
import com.belnozo.agent.model.service.messages.ConnectionStatus
import com.belnozo.agent.model.service.messages.Device
import com.belnozo.agent.model.service.messages.DeviceConnectionStatus
import com.belnozo.agent.model.service.messages.FirmwareUpdateRequest
import com.belnozo.agent.model.service.messages.Host
import com.belnozo.agent.model.service.messages.HostConnectionStatus
import com.belnozo.agent.model.service.messages.StatusEvent
import com.belnozo.agent.mqtt.IMqttHelper
import com.belnozo.agent.mqtt.PahoHelper
import com.belnozo.agent.utils.Utils
import com.belnozo.agent.utils.objectMapper
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import io.opentelemetry.instrumentation.annotations.WithSpan
import java.net.ConnectException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.logging.log4j.kotlin.Logging

/**
 * Constructing an instance blocks the caller until the first diagnostic send succeeds or its
 * retries run out. Exceptions other than ConnectException from the command subscriptions leave the
 * constructor.
 */
class GatewayCommManager(private var config: Config) : Logging {
    /**
     * Built once from config.service during construction.
     */
    private val client = MiddlewareApiClient(config.service.protocol, config.service.host, config.service.port)
    internal val mqtt: IMqttHelper
    /**
     * Keyed by device id, it holds the last message published for each device. Only its property
     * is replaced after the first entry, so model and parentPath stay as first stored. Sends reach
     * this map from MQTT callbacks, the timer thread and IO coroutines, which is why it is a
     * concurrent map.
     */
    private val lastDeviceDiagnosticSent: MutableMap<String, DeviceEdgeMessage> = ConcurrentHashMap()
    /**
     * Stays empty until sendHostDiagnosticToMqtt has read host info. Top-level devices use it as
     * their parent path, and close skips the host disconnection while it is still empty.
     */
    private var hostname: String=""
    /**
     * The last host properties published, compared with fresh ones so that unchanged properties
     * are not sent again.
     */
    private var lastHostPropSent: Host?=null
    /**
     * Makes sure the host "connected" status is published at most once per instance.
     */
    private var sentHostConnected: Boolean = false
    /**
     * Assigned by scheduleSendTelemetryTask during init. close cancels it.
     */
    private lateinit var timer: Timer
    private val onConnectionLost: (Throwable?) -> Unit = { logger.error("MQTT connection lost: ${it?.message}") }

    init {
        val mqttConfig = config.mqtt
        logger.info("Configuration applied\n$config")
        mqtt = PahoHelper(mqttConfig.clientId, mqttConfig.host, mqttConfig.username, mqttConfig.password, mqttConfig.caFilePath, mqttConfig.crtFilePath, mqttConfig.keyFilePath, onConnectionLost)
        subscribeToEdgeStatus()

        // Blocks the constructing thread. With retry 3 this can mean up to four send attempts and
        // 90 s of delay.
        runBlocking { sendAllTelemetriesWithRetry(3) }

        // Started only after the first send, so its first run comes one full period later.
        scheduleSendTelemetryTask()
        subscribeToScanEvents()
        subscribeToStatusEvents()
        subscribeToHostCommands()
        subscribeToDeviceCommands()
    }

    /**
     * Sends all diagnostics, retrying every 30 seconds while the send fails and retries are left.
     */
    internal suspend fun sendAllTelemetriesWithRetry(retry: Int = 3) {
        var telemetryRetries = 0
        var ok = sendAllDiagnosticsToMqtt()
        // Retries = 3 allows up to three retries after the first attempt, so up to four sends and
        // 3 × 30 s = 90 s of waiting before giving up. A failed final attempt is only logged.
        while (!ok && telemetryRetries < retry) {
            telemetryRetries++
            logger.warn("Retrying send telemetries in 30 seconds")
            delay(30_000)
            ok = sendAllDiagnosticsToMqtt()
        }
    }

    private fun subscribeToEdgeStatus() {
        // The payload must parse as EdgeStatus. A connected status runs handleEdgeOnline to
        // completion on the MQTT callback thread, and a disconnected one is only logged.
        mqtt.subscribe("edge/status") { _, message ->
            val edgeStatus: EdgeStatus = objectMapper.readValue(message, object : TypeReference<EdgeStatus>() {})
            if(edgeStatus.connected) {
                logger.info("Edge is now online")
                runBlocking { handleEdgeOnline(this@GatewayCommManager) }
            }
            else
                logger.error("Edge is offline")
        }
    }

    private fun subscribeToScanEvents() {
        ScanEventReceiver(client).start { scanEvent: ScanEvent ->
            logger.info("Received from device ${scanEvent.deviceID} scanEvent: ${scanEvent.symbology} ${scanEvent.content}")
            // The scan event is republished as JSON, unchanged, on the topic of the device that
            // produced it.
            mqtt.sendMessage("device/${scanEvent.deviceID}/scan", objectMapper.writeValueAsString(scanEvent))
        }
    }

    private fun subscribeToStatusEvents() {
        DeviceStatusReceiver(client).start { statusReceived: StatusEvent<JsonNode> ->
            CoroutineScope(Dispatchers.IO).launch {
                handleStatusEvent(statusReceived)
            }
        }
    }

    internal fun handleFirmwareUpgradeStatus(statusReceived: StatusEvent<JsonNode>) {
        // The JsonNode value is read back through a token parser so it can be bound to
        // DeviceCommandResponse.
        val parser = objectMapper.treeAsTokens(statusReceived.value)
        val commandUpdateStatus: DeviceCommandResponse = objectMapper.readValue(parser, DeviceCommandResponseTypeReference())
        val updateStatusTelemetry = UpdateStatusTelemetry(commandUpdateStatus)
        sendUpdateStatusTelemetry(updateStatusTelemetry, statusReceived.deviceID)
    }

    internal fun sendUpdateStatusTelemetry(updateStatusTelemetry: UpdateStatusTelemetry, deviceId: String) {
        // Model and parent path come from the device's cached message, which is filled by earlier
        // property or diagnostic sends.
        val edgeMessage = DeviceEdgeMessage(null, updateStatusTelemetry, lastDeviceDiagnosticSent[deviceId]?.deviceModel.toString(), lastDeviceDiagnosticSent[deviceId]?.parentPath.toString())
        mqtt.sendMessage("device/$deviceId/diagnostic", objectMapper.writeValueAsString(edgeMessage))
    }

    internal suspend fun handleDeviceConnectionStatus(statusReceived: StatusEvent<JsonNode>) {
        val deviceConnectionStatus: DeviceConnectionStatus =  objectMapper.convertValue(statusReceived.value, object : TypeReference<DeviceConnectionStatus>() {})
        // When the device has been published before, its cached model and parent path replace
        // those carried by the event.
        if (lastDeviceDiagnosticSent.containsKey(deviceConnectionStatus.id)) {
            deviceConnectionStatus.deviceModel = lastDeviceDiagnosticSent[deviceConnectionStatus.id]?.deviceModel.toString()
            deviceConnectionStatus.parentPath = lastDeviceDiagnosticSent[deviceConnectionStatus.id]?.parentPath.toString()
        }
        // The device is fetched before the connection status is published. If this call throws, no
        // status goes out for the event.
        val device = client.getDevice(statusReceived.deviceID).content
        sendUpdateStatusConnection(deviceConnectionStatus.id, deviceConnectionStatus)

        // A disconnected device also loses its command subscription. No diagnostic is sent for it.
        if (!deviceConnectionStatus.connected) {
            mqtt.unsubscribeToDeviceCommands(statusReceived.deviceID)
            return
        }
        // Passes true, so properties are sent only if they are new or changed since the last
        // publish.
        sendDeviceDiagnosticToMqtt(device, null, true)
        subscribeToDeviceCommands(statusReceived.deviceID)
    }

    private fun sendUpdateStatusConnection(deviceID: String, connectionStatus: ConnectionStatus) {
        mqtt.sendMessage("device/$deviceID/connection", objectMapper.writeValueAsString(connectionStatus))
    }

    private fun scheduleSendTelemetryTask() {
        timer = Timer()
        // The initial delay and the period are both sendTelemetryMs. With 60000 the first run is
        // at 60 s, then every 60 s. Each run blocks the single Timer thread. At fixed rate, runs
        // that fall behind are executed back to back.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runBlocking { runScheduledTelemetry(this@GatewayCommManager) }
            }
        }, config.agent.sendTelemetryMs, config.agent.sendTelemetryMs)
    }

    private fun subscribeToHostCommands() {
        try {
            logger.info("Subscribing to host commands")
            // The host subscribes to commands under its own hostname, just like a device id.
            val hostinfo = runBlocking { client.getHostInfo().content }
            subscribeToDeviceCommands(hostinfo.hostname.toString())
        } catch (e: ConnectException) {
            logger.error("Command Subscription failed. Subscription will be handled on next telemetry send")
        }
    }

    private fun subscribeToDeviceCommands() {
        try {
            logger.info("Subscribing to device commands")
            val deviceList = runBlocking { client.listDevices().content }
            // Subscribes every device id that Utils.getDeviceListIds returns for the current list.
            Utils.getDeviceListIds(deviceList).forEach { subscribeToDeviceCommands(it) }
        } catch (e: ConnectException) {
            logger.error("Command Subscription failed. Subscription will be handled on next telemetry send")
        }
    }

    private fun subscribeToDeviceCommands(deviceId: String) {
        // Every command message on this device's topics is passed to handleCommandRequest.
        mqtt.subscribeToDeviceCommands(deviceId) { topic, message -> handleCommandRequest(topic, message) }
    }

    /**
     * Makes the MQTT command subscriptions match the listed devices plus the host. Example: ids
     * [a, b] and hostname h give [a, b, h]. If the subscribed ids are [a, c, h], then b is
     * subscribed and c is unsubscribed.
     */
    private fun subscribeToDeviceCommands(deviceList: List<Device>) {
        logger.debug("Checking for device connection or disconnection")
        val deviceIdList = Utils.getDeviceListIds(deviceList).toMutableList()
        deviceIdList.add(hostname)
        val deviceIdCommandsSubscribed = mqtt.deviceIdCommandsSubscribed
        // The test is set equality that ignores order and duplicates. Nothing changes when both
        // sides hold the same ids.
        if (!deviceIdList.containsAll(deviceIdCommandsSubscribed) || !deviceIdCommandsSubscribed.containsAll(deviceIdList)) {
            logger.info("Found a discrepancy between device connected on DIS and mqtt command subscription")
            val newDevices = deviceIdList - deviceIdCommandsSubscribed
            val removedDevices = deviceIdCommandsSubscribed - deviceIdList
            newDevices.forEach {
                logger.info("New device detected $it")
                subscribeToDeviceCommands(it)
            }
            removedDevices.forEach {
                logger.info("Device removed $it")
                mqtt.unsubscribeToDeviceCommands(it)
            }
        } else logger.debug("No discrepancy between device connected on DIS and mqtt command subscription")
    }

    private fun handleCommandRequest(topic: String, message: ByteArray) {
        logger.info("Received command from topic $topic")
        // The message body is parsed first. Malformed JSON throws inside the MQTT callback before
        // any device is contacted.
        val deviceCommand: DeviceCommandMqtt = objectMapper.readValue(message, object : TypeReference<DeviceCommandMqtt>() {})
        val deviceId = Utils.getDeviceFromTopic(topic)
        val commandName = Utils.getCommandFromTopic(topic)
        logger.info("Received command $commandName on device $deviceId with payload ${deviceCommand.payload ?: ""}")
        // Blocks the MQTT callback thread until the command has been sent to the device and
        // answered.
        runBlocking { handleCommandRequest(commandName, deviceId, deviceCommand) }
    }

    internal suspend fun handleFirmwareUpdateCommand(deviceId: String, deviceCommand: DeviceCommandMqtt) {
        try {
            // With no payload there is nothing to download. An error response goes out only if the
            // command carries a response topic.
            if(deviceCommand.payload==null) {
                val message = Utils.buildCommandResponseAsString(StatusCode.ERROR, "Firmware update request body not valid", "", deviceCommand.commandId)
                if (deviceCommand.responseTopic != null)
                    mqtt.sendMessage(deviceCommand.responseTopic, message)
                return
            }
            val firmwareFileName = deviceCommand.payload
            // Firmware settings are read from ConfigHelper.config rather than from this instance's
            // config.
            val firmwareConfig = ConfigHelper.config.firmware

            val firmwareUpgradeApiClient = FirmwareUpgradeApiClient(firmwareConfig.protocol, firmwareConfig.host, firmwareConfig.port)

            val msBetweenSend=10000
            // Download progress is forwarded at most once every msBetweenSend milliseconds, and 100 % always
            val downloadFirmware = firmwareUpgradeApiClient.downloadFirmware(firmwareFileName,
                FirmwareDownloadProgressListener(deviceCommand, msBetweenSend, this, deviceId))
            logger.info(downloadFirmware.toString())
            // The string form of the download result becomes the firmware update request sent to
            // the device.
            val firmwareUpdateRequest = FirmwareUpdateRequest(downloadFirmware.toString(), deviceCommand.commandId)

            var res = client.sendCommand(deviceId, "firmwareupdate", firmwareUpdateRequest)
            // The middleware response gets the MQTT command id, so the caller can match the reply
            // to its request.
            res = res.copy(commandId = deviceCommand.commandId)
            logger.info("Received response $res")

            if (deviceCommand.responseTopic != null)
                mqtt.sendMessage(deviceCommand.responseTopic, objectMapper.writeValueAsString(res))
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Throwable) {
            // Every other failure, including one from sendCommand, is published as an
            // update-status diagnostic on the device topic. Nothing is sent to the response topic.
            val updateStatusTelemetry = UpdateStatusTelemetry(DeviceCommandResponse(StatusCode.ERROR, "Downloading firmware on agent failed", null, deviceCommand.commandId))
            logger.error("Firmware download failed for device $deviceId", e)
            sendUpdateStatusTelemetry(updateStatusTelemetry, deviceId)

            return
        }
    }

    internal suspend fun handleGetConfigCommand(deviceId: String, deviceCommand: DeviceCommandMqtt) {
        logger.info("Get configuration from device $deviceId")
        // The returned configuration is passed on with the command id replaced.
        val res = client.getConfig(deviceId).copy(commandId = deviceCommand.commandId)
        logger.info("Received response $res")
        val message = objectMapper.writeValueAsString(res)
        if (deviceCommand.responseTopic != null)
            mqtt.sendMessage(deviceCommand.responseTopic, message)
    }

    internal suspend fun handleSetConfigCommand(deviceId: String, deviceCommand: DeviceCommandMqtt) {
        logger.info("Set configuration from device $deviceId")
        val message: String
        if(deviceCommand.payload != null) {
            logger.info("Payload ${deviceCommand.payload}")
            var res = client.setConfig(deviceId, deviceCommand.payload)
            res = res.copy(commandId = deviceCommand.commandId)
            logger.info("Received response $res")
            // The reply is rebuilt from the middleware's code, message and content, carrying the
            // MQTT command id.
            message = Utils.buildCommandResponseAsString(res.code, res.message, res.content, deviceCommand.commandId )
        }
        else {
            // An empty body is answered with an error and is never sent to the device.
            message = Utils.buildCommandResponseAsString(StatusCode.ERROR, "Set config failed: body was empty", "", deviceCommand.commandId)
        }
        if (deviceCommand.responseTopic != null)
            mqtt.sendMessage(deviceCommand.responseTopic, message)
    }

    internal suspend fun handleGenericCommand(deviceId: String, commandName: String, deviceCommand: DeviceCommandMqtt) {
        logger.info("Sending command $commandName on device $deviceId with payload ${deviceCommand.payload ?: ""}")
        // The payload is forwarded as is, null included, under the command name taken from the
        // topic.
        var res = client.sendCommand(deviceId, commandName, deviceCommand.payload)
        res = res.copy(commandId = deviceCommand.commandId)
        logger.info("Received response $res")
        if (deviceCommand.responseTopic != null)
            mqtt.sendMessage(deviceCommand.responseTopic, objectMapper.writeValueAsString(res))
    }

    internal suspend fun handleRefreshConfigDiagnosticCommand(deviceId: String, deviceCommand: DeviceCommandMqtt) {
        // The target counts as the host when it equals the cached hostname. Passing false forces
        // full properties to be sent even if unchanged.
        if(deviceId==hostname)
            sendHostDiagnosticToMqtt(false)
        else {
            val device = client.getDevice(deviceId).content
            sendDeviceDiagnosticToMqtt(device, null, false)
        }
        if (deviceCommand.responseTopic != null)
            mqtt.sendMessage(deviceCommand.responseTopic, Utils.buildCommandResponseAsString(StatusCode.OK, "GetDiagnostic success", "", deviceCommand.commandId))
    }

    internal suspend fun handleRefreshConfigTelemetriesCommand(deviceId: String, deviceCommand: DeviceCommandMqtt) {
        if(deviceId==hostname)
            sendHostTelemetriesToMqtt()
        else {
            val device = client.getDevice(deviceId).content
            // Telemetry only. The device is fetched again so that its children are included.
            sendDeviceTelemetriesToMqtt(device, null)
        }
        if (deviceCommand.responseTopic != null)
            mqtt.sendMessage(deviceCommand.responseTopic, Utils.buildCommandResponseAsString(StatusCode.OK, "GetProperties success", "", deviceCommand.commandId))
    }

    internal suspend fun handleRefreshConfigPropertiesCommand(deviceId: String, deviceCommand: DeviceCommandMqtt) {
        if(deviceId==hostname)
            sendHostPropertiesToMqtt()
        else
            sendDevicePropertiesToMqtt(deviceId)
        if (deviceCommand.responseTopic != null)
            mqtt.sendMessage(deviceCommand.responseTopic, Utils.buildCommandResponseAsString(StatusCode.OK, "GetProperties success", "", deviceCommand.commandId))
    }

    @WithSpan
    private suspend fun sendHostTelemetriesToMqtt() {
        logger.info("Sending host telemetries to mqtt")
        val hostInfo = client.getHostInfo().content
        logger.debug("Host info received\n$hostInfo")
        // Only the changing host metrics are set. The message carries no properties.
        val telemetry = Host(cpuLoad = hostInfo.cpuLoad, jvmFreeMemoryMB = hostInfo.jvmFreeMemoryMB, physicalMemoryFreeMB = hostInfo.physicalMemoryFreeMB, diskInfo = hostInfo.diskInfo)
        val edgeMessage = HostEdgeMessage(telemetry, null, hostname)
        logger.info("Sending for host ${hostInfo.hostname} telemetries $edgeMessage")
        // The topic uses the hostname just read, while the message body carries the cached
        // hostname field.
        mqtt.sendMessage("device/${hostInfo.hostname}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
    }

    @WithSpan
    private suspend fun sendDeviceTelemetriesToMqtt(device: Device, parentPath: String?) {
        val deviceId = device.id
        logger.info("Get telemetry for device $deviceId")
        val deviceHealth = client.getHealth(deviceId).content
        val deviceStats = client.getStats(deviceId).content
        // Combined only for the debug log line below.
        val deviceTelemetry = deviceHealth + deviceStats
        logger.debug("Telemetry received\n$deviceTelemetry")
        val telemetry: Telemetry = StatsHealthTelemetry(deviceStats, deviceHealth)

        // Child parent paths end in "/", and that trailing slash is stripped here. Top-level
        // devices use the hostname instead. Example: for host h, device d and child c, c gets
        // "h/d/", which is published as "h/d".
        val edgeMessage = DeviceEdgeMessage(telemetry, null, device.model, if(parentPath!=null && parentPath.isNotEmpty()) parentPath.substring(0, parentPath.length-1) else hostname)
        logger.info("Sending telemetry for device ${device.id} telemetry $edgeMessage")
        mqtt.sendMessage("device/${device.id}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
        if(device.children.isNotEmpty()) {
            // Extends the path for the next level. A grandchild g under c receives "h/d/c/".
            val childrenParentPath = (parentPath ?: (hostname + "/")) + device.id + "/"
            // Children are visited depth-first, one after another, each with its own API calls.
            device.children.forEach { sendDeviceTelemetriesToMqtt(it, childrenParentPath) }
        }
    }

    @WithSpan
    private suspend fun sendHostPropertiesToMqtt() {
        logger.info("Sending host properties to mqtt")
        val hostInfo = client.getHostInfo().content
        logger.debug("Host info received\n$hostInfo")
        val prop = Host(hostInfo.hostname, hostInfo.osName, hostInfo.osVersion, hostInfo.osArch,
                hostInfo.cpuCores,
                jvmMaxMemoryMB = hostInfo.jvmMaxMemoryMB, physicalMemoryTotalMB = hostInfo.physicalMemoryTotalMB,
                networkInterfaces = hostInfo.networkInterfaces)
        val edgeMessage = HostEdgeMessage(null, prop, hostname)
        logger.info("Sending for host ${hostInfo.hostname} properties $edgeMessage")
        mqtt.sendMessage("device/${hostInfo.hostname}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
        // Records what was published, so a later diagnostic send with discard enabled can leave it
        // out if unchanged.
        lastHostPropSent=prop
    }

    private suspend fun sendDevicePropertiesToMqtt(deviceId: String) {
        val device = client.getDevice(deviceId).content
        sendDevicePropertiesToMqtt(device, null)
    }

    @WithSpan
    private suspend fun sendDevicePropertiesToMqtt(device: Device, parentPath: String?) {
        val deviceId = device.id
        logger.info("Get properties for device $deviceId")
        val deviceProperties = client.getInfo(deviceId).content
        val telemetry: Telemetry = InfoTelemetry(deviceProperties)

        val edgeMessage = DeviceEdgeMessage(null, telemetry, device.model, if(parentPath!=null && parentPath.isNotEmpty()) parentPath.substring(0, parentPath.length-1) else hostname)
        val sendTelemetryTopic = "device/$deviceId/diagnostic"
        mqtt.sendMessage(sendTelemetryTopic, objectMapper.writeValueAsString(edgeMessage))
        // The first send stores the whole message. Later sends replace only the property, so the
        // stored model and parent path stay as they were.
        if(!lastDeviceDiagnosticSent.containsKey(device.id))
            lastDeviceDiagnosticSent[device.id] = edgeMessage
        else
            lastDeviceDiagnosticSent[device.id]?.property=edgeMessage.property
        if(device.children.isNotEmpty()) {
            val childrenParentPath = (parentPath ?: (hostname + "/")) + device.id + "/"
            device.children.forEach { sendDevicePropertiesToMqtt(it, childrenParentPath) }
        }
    }

    @WithSpan
    private suspend fun sendAllDiagnosticsToMqtt(): Boolean {
        try {
            logger.info("Sending telemetry to mqtt")
            // The host goes first because this call sets hostname. The reconciliation and the
            // parent paths of top-level devices below depend on it.
            sendHostDiagnosticToMqtt(true)
            logger.info("Listing devices")
            val deviceList = client.listDevices().content
            // Command subscriptions are reconciled on every full send, which picks up devices that
            // appeared or disappeared.
            subscribeToDeviceCommands(deviceList)
            if(deviceList.isEmpty())
                logger.info("No device connected")

            deviceList.forEach { sendDeviceDiagnosticToMqtt(it, null, true) }
        } catch (e: Exception) {
            logger.error("Failed to send telemetries: ${e.message}")
            return false
        }
        return true
    }

    @WithSpan
    private suspend fun sendHostDiagnosticToMqtt(discardAlreadySentProperties: Boolean) {
        logger.info("Sending host diagnostic to mqtt")
        val hostInfo = client.getHostInfo().content
        logger.debug("Host diagnostic received\n$hostInfo")
        hostname = hostInfo.hostname.toString()
        // The host announces itself as connected only on the first diagnostic.
        if(!sentHostConnected) {
            sendUpdateStatusConnection(hostInfo.hostname.toString(), HostConnectionStatus(hostInfo.hostname.toString(),true))
            sentHostConnected = true
        }

        val telemetry = Host(cpuLoad = hostInfo.cpuLoad, jvmFreeMemoryMB = hostInfo.jvmFreeMemoryMB, physicalMemoryFreeMB = hostInfo.physicalMemoryFreeMB, diskInfo = hostInfo.diskInfo)
        val prop = Host(hostInfo.hostname, hostInfo.osName, hostInfo.osVersion, hostInfo.osArch,
                hostInfo.cpuCores,
                jvmMaxMemoryMB = hostInfo.jvmMaxMemoryMB, physicalMemoryTotalMB = hostInfo.physicalMemoryTotalMB,
                networkInterfaces = hostInfo.networkInterfaces)
        val edgeMessage = HostEdgeMessage(telemetry, prop, hostname)

        // toUpdate decides whether lastHostPropSent is replaced after publishing.
        var toUpdate = false
        if(!discardAlreadySentProperties)
            toUpdate = true
        else {
            // With discard enabled, unchanged properties are dropped and only telemetry goes out.
            // On the first call lastHostPropSent is null, so properties are always sent then.
            if(lastHostPropSent==edgeMessage.property)
                edgeMessage.property=null
            else
                toUpdate = true
        }

        logger.info("Sending for host ${hostInfo.hostname} diagnostic $edgeMessage")
        mqtt.sendMessage("device/${hostInfo.hostname}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
        if(toUpdate)
            lastHostPropSent=edgeMessage.property
    }

    @WithSpan
    private suspend fun sendDeviceDiagnosticToMqtt(device: Device, parentPath: String?, discardAlreadySentProperties: Boolean) {
        val deviceId = device.id
        logger.info("Get diagnostic for device $deviceId")
        val deviceHealth = client.getHealth(deviceId).content
        val deviceStats = client.getStats(deviceId).content
        val deviceTelemetry = deviceHealth + deviceStats
        logger.debug("Telemetry received\n$deviceTelemetry")
        val deviceProperties = client.getInfo(deviceId).content
        logger.debug("Properties received\n$deviceProperties")
        val telemetry: Telemetry = StatsHealthTelemetry(deviceStats, deviceHealth)
        val property: Telemetry = InfoTelemetry(deviceProperties)
        val edgeMessage = DeviceEdgeMessage(telemetry, property, device.model, if(parentPath!=null && parentPath.isNotEmpty()) parentPath.substring(0, parentPath.length-1) else hostname)
        // Without discard, the full message is always published and its property recorded.
        if(!discardAlreadySentProperties) {
            logger.info("Sending for device ${device.id} diagnostic $edgeMessage")
            mqtt.sendMessage("device/${device.id}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
            if(!lastDeviceDiagnosticSent.containsKey(device.id))
                lastDeviceDiagnosticSent[device.id] = edgeMessage
            else
                lastDeviceDiagnosticSent[device.id]?.property=edgeMessage.property
        }
        else {
            // A device seen for the first time is published in full and cached whole.
            if(!lastDeviceDiagnosticSent.containsKey(device.id)) {
                logger.info("Sending for device ${device.id} diagnostic $edgeMessage")
                mqtt.sendMessage("device/${device.id}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
                lastDeviceDiagnosticSent[device.id]=edgeMessage
            }
            else {
                // Unchanged properties are removed from the message. The cache is updated only
                // when properties were actually sent.
                if(lastDeviceDiagnosticSent[device.id]?.property==edgeMessage.property)
                    edgeMessage.property=null
                logger.info("Sending for device ${device.id} diagnostic $edgeMessage")
                mqtt.sendMessage("device/${device.id}/diagnostic", objectMapper.writeValueAsString(edgeMessage))
                if(edgeMessage.property!=null)
                    lastDeviceDiagnosticSent[device.id]?.property=edgeMessage.property
            }
        }

        // Children inherit the same discard flag, and their parent paths are built the same way as
        // above.
        if(device.children.isNotEmpty()) {
            val childrenParentPath = (parentPath ?: (hostname + "/")) + device.id + "/"
            device.children.forEach { sendDeviceDiagnosticToMqtt(it, childrenParentPath, discardAlreadySentProperties) }
        }
    }

    suspend fun close() {
        // Cancelled first so that no new scheduled run publishes during shutdown. A run already in
        // progress is not interrupted.
        timer.cancel()
        // Disconnection events are published before mqtt.disconnect because they go out over the
        // same connection. Devices are announced only while the middleware can list them.
        try {
            val deviceList = client.listDevices().content
            sendDisconnectionEventToAllDevices(deviceList)
        } catch (e: Exception) {
            logger.error("Failed to announce the device disconnections: ${e.message}")
        }
        // The host is announced offline only if its hostname was ever learned.
        if(hostname!="")
            sendUpdateStatusConnection(hostname, HostConnectionStatus(hostname,false))
        mqtt.disconnect()
    }

    private fun sendDisconnectionEventToAllDevices(deviceList: List<Device>) {
        for(device in deviceList) {
            // The parent path comes from the cached message of each device, and children are
            // announced after their parent.
            sendUpdateStatusConnection(device.id, DeviceConnectionStatus(device.id, false, device.model, lastDeviceDiagnosticSent[device.id]?.parentPath.toString()))
            if(device.children.isNotEmpty())
                sendDisconnectionEventToAllDevices(device.children)
        }
    }
}
