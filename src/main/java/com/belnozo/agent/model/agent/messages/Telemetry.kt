package com.belnozo.agent.model.agent.messages

import com.belnozo.agent.model.edge.messages.DeviceCommandResponse

/**
 * The content of an edge message's telemetry or property; compared with == to leave out
 * unchanged properties.
 */
interface Telemetry

data class StatsHealthTelemetry(val stats: Map<String, Any?>, val health: Map<String, Any?>) : Telemetry

data class InfoTelemetry(val info: Map<String, Any?>) : Telemetry

data class UpdateStatusTelemetry(val updateStatus: DeviceCommandResponse) : Telemetry
