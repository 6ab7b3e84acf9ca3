/*
 * Status stream event; eventType tells how to read value.
 */
package com.belnozo.agent.model.service.messages

enum class EventType {
    UPDATE_STATUS,
    DEVICE_CONNECTION_STATUS
}

data class StatusEvent<T>(val deviceID: String, val eventType: EventType, val value: T)
