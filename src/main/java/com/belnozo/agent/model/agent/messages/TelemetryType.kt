/*
 * Format of an edge message's telemetry, chosen by each EdgeMessage subclass.
 */
package com.belnozo.agent.model.agent.messages

enum class TelemetryType {
    RAW_IHS,
    JSON
}
