/*
 * Routes an incoming device command to a handler on GatewayCommManager by its name, matched
 * without regard to case. Any failure other than coroutine cancellation is logged. If the command
 * carries a response topic, the failure is also answered over MQTT with an ERROR status response
 * tied to the command id.
 */
package com.belnozo.agent

import com.belnozo.agent.model.edge.messages.DeviceCommandMqtt
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse.StatusCode
import com.belnozo.agent.utils.Utils
import kotlinx.coroutines.CancellationException

suspend fun GatewayCommManager.handleCommandRequest(
    commandName: String,
    deviceId: String,
    deviceCommand: DeviceCommandMqtt
) {
    try {
        // Branches are tested in order, and a name that matches none of them, such as "reboot",
        // goes to the generic handler.
        when {
            commandName.equals("getProperties", true) -> {
                handleRefreshConfigPropertiesCommand(deviceId, deviceCommand)
            }
            commandName.equals("getConfiguration", true) ||
                commandName.equals("setConfiguration", true)
            -> {
                // Checks the name again to split the shared branch between the get and set
                // handlers.
                if (commandName.equals("getConfiguration", true))
                    handleGetConfigCommand(deviceId, deviceCommand)
                else handleSetConfigCommand(deviceId, deviceCommand)
            }
            commandName.equals("firmwareupdate", true) -> {
                handleFirmwareUpdateCommand(deviceId, deviceCommand)
            }
            commandName.equals("getTelemetries", true) ||
                commandName.equals("getDiagnostic", true)
            -> {
                if (commandName.equals("getTelemetries", true)) {
                    handleRefreshConfigTelemetriesCommand(deviceId, deviceCommand)
                } else {
                    handleRefreshConfigDiagnosticCommand(deviceId, deviceCommand)
                }
            }
            else -> {
                handleGenericCommand(deviceId, commandName, deviceCommand)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a failed
        // command.
        throw e
    } catch (t: Throwable) {
        logger.error("Exception $t", t)
        // Without a response topic, the failure is only logged.
        if (deviceCommand.responseTopic != null) {
            mqtt.sendMessage(
                deviceCommand.responseTopic,
                Utils.buildCommandResponseAsString(
                    StatusCode.ERROR,
                    "Command failed",
                    "",
                    deviceCommand.commandId
                )
            )
        }
    }
}
