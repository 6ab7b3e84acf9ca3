/*
 * Logs each status event from a device, then sends update-status events and connection-status
 * events to their own handlers. All other event types are ignored.
 */
package com.belnozo.agent

import com.belnozo.agent.model.service.messages.EventType
import com.belnozo.agent.model.service.messages.StatusEvent
import com.fasterxml.jackson.databind.JsonNode

suspend fun GatewayCommManager.handleStatusEvent(
    statusReceived: StatusEvent<JsonNode>
) {
    // Logging happens before dispatch, so ignored event types still leave a log entry.
    logger.info("Received from device ${statusReceived.deviceID} statusEventEvent: ${statusReceived.eventType} ${statusReceived.value}")

    when(statusReceived.eventType){
        EventType.UPDATE_STATUS ->{
            handleFirmwareUpgradeStatus(statusReceived)
        }
        EventType.DEVICE_CONNECTION_STATUS -> {
            handleDeviceConnectionStatus(statusReceived)
        }
        else -> {}
    }

}
