/*
 * Agent settings: telemetry period in milliseconds and download folder.
 */
package com.belnozo.agent.config

data class Agent(
    var sendTelemetryMs: Long,
    var downloadPath: String
)
