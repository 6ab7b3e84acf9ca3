/*
 * Connection payloads: the host is identified by hostname, and devices by id with an optional
 * model and parent path.
 */
package com.belnozo.agent.model.service.messages

/**
 * Published on device/{id}/connection.
 */
interface ConnectionStatus {
    val connected: Boolean
}

class HostConnectionStatus(val hostname: String, override val connected: Boolean) : ConnectionStatus

class DeviceConnectionStatus(
    val id: String,
    override val connected: Boolean,
    var deviceModel: String? = null,
    var parentPath: String? = null
) : ConnectionStatus
