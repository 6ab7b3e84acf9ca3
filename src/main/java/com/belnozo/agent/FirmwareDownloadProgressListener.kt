package com.belnozo.agent

import com.belnozo.agent.model.agent.messages.UpdateStatusTelemetry
import com.belnozo.agent.model.edge.messages.DeviceCommandMqtt
import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import kotlin.jvm.internal.Ref

/**
 * Called with download percent; the timestamp lives in a shared Ref so throttling state is kept
 * across calls.
 */
internal class FirmwareDownloadProgressListener(
    private val deviceCommand: DeviceCommandMqtt,
    private val lastProgressSentTs: Ref.LongRef,
    private val msBeetweenSend: Int,
    private val manager: GatewayCommManager,
    private val deviceId: String
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        val statusMsg = "Downloading firmware on agent: $progress%"
        val commandResponse =
            DeviceCommandResponse(
                202,
                statusMsg,
                null,
                deviceCommand.commandId
            )
        val updateStatusTelemetry =
            UpdateStatusTelemetry(
                commandResponse
            )
        val currentTimeMillis = System.currentTimeMillis()
        // Throttle progress messages; the final one is always sent
        if (lastProgressSentTs.element + msBeetweenSend < currentTimeMillis || progress == 100
        ) {
            manager.logger.info("Sending download progress $progress")
            lastProgressSentTs.element = currentTimeMillis
            manager.sendUpdateStatusTelemetry(updateStatusTelemetry, deviceId)
        }
    }
}
