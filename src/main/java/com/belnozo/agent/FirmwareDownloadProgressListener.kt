package com.belnozo.agent

import com.belnozo.agent.model.agent.messages.UpdateStatusTelemetry
import com.belnozo.agent.model.edge.messages.DeviceCommandMqtt
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse.StatusCode

/**
 * Called with download percent; it keeps the time of the last send, so throttling holds across
 * calls.
 */
internal class FirmwareDownloadProgressListener(
    private val deviceCommand: DeviceCommandMqtt,
    private val msBetweenSend: Int,
    private val manager: GatewayCommManager,
    private val deviceId: String
) : (Int) -> Unit {
    private var lastProgressSentTs = 0L

    override fun invoke(progress: Int) {
        val updateStatusTelemetry = UpdateStatusTelemetry(
            DeviceCommandResponse(StatusCode.IN_PROGRESS, "Downloading firmware on agent: $progress%", null, deviceCommand.commandId)
        )
        val currentTimeMillis = System.currentTimeMillis()
        // Throttle progress messages; the final one is always sent
        if (lastProgressSentTs + msBetweenSend < currentTimeMillis || progress == 100) {
            manager.logger.info("Sending download progress $progress")
            lastProgressSentTs = currentTimeMillis
            manager.sendUpdateStatusTelemetry(updateStatusTelemetry, deviceId)
        }
    }
}
