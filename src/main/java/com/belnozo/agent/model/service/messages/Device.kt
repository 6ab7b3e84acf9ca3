/*
 * Middleware device tree; children default to empty, so recursion ends.
 */
package com.belnozo.agent.model.service.messages

data class Device(
    val id: String,
    val model: String,
    val children: List<Device> = emptyList()
)
