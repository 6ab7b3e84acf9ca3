/*
 * Shared JSON mapper and helpers for device trees, command topics and command replies.
 */
package com.belnozo.agent.utils

import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import com.belnozo.agent.model.service.messages.Device
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Kotlin-aware mapper that ignores unknown JSON fields, so extra fields from the middleware or the
 * edge do not break parsing.
 */
val objectMapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

object Utils {
    /** Ids of the devices and of all their children. */
    fun getDeviceListIds(deviceList: List<Device>): List<String> =
        deviceList.flatMap { listOf(it.id) + getDeviceListIds(it.children) }

    /** device/{id}/command/{name} */
    fun getDeviceFromTopic(topic: String): String = topic.split("/")[1]

    // For device/d1/command/reboot this gives reboot.
    fun getCommandFromTopic(topic: String): String = topic.substringAfterLast("/")

    // Serializes a DeviceCommandResponse reply that carries the given commandId.
    fun buildCommandResponseAsString(code: Int, message: String?, content: Any?, commandId: String): String =
        objectMapper.writeValueAsString(DeviceCommandResponse(code, message, content, commandId))
}
