/*
 * Command sent to a device over MQTT; commandId is the only non-nullable field.
 */
package com.belnozo.agent.model.edge.messages

data class DeviceCommandMqtt(
    val responseTopic: String?,
    val payload: String? = null,
    val commandId: String
)
