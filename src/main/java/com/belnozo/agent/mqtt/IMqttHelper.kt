/*
 * MQTT operations the agent needs. Device command subscriptions are made per id on
 * device/{id}/command/+ and can be listed back by id.
 */
package com.belnozo.agent.mqtt

interface IMqttHelper {
    /** Ids whose device/{id}/command/+ topic is subscribed. */
    val deviceIdCommandsSubscribed: Set<String>

    fun subscribe(topic: String, onMessage: (String, ByteArray) -> Unit)

    fun sendMessage(topic: String, message: String)

    fun subscribeToDeviceCommands(deviceId: String, onCommand: (String, ByteArray) -> Unit)

    fun unsubscribeToDeviceCommands(deviceId: String)

    fun disconnect()
}
