/*
 * Shared header fields for the edge message subclasses; parentPath may be null.
 */
package com.belnozo.agent.model.agent.messages

open class EdgeMessage(
    val type: TelemetryType,
    val deviceType: DeviceType,
    val deviceModel: String,
    val parentPath: String?
)
