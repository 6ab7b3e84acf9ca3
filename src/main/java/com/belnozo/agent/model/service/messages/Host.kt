/*
 * Host details as read from /host. Every field is nullable with a null default, and the
 * class-level NON_NULL rule drops unset fields from serialized JSON.
 */
package com.belnozo.agent.model.service.messages

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class Host(
    val hostname: String? = null,
    val osName: String? = null,
    val osVersion: String? = null,
    val osArch: String? = null,
    val cpuCores: Int? = null,
    val cpuLoad: Double? = null,
    val jvmFreeMemoryMB: Long? = null,
    val jvmMaxMemoryMB: Long? = null,
    val physicalMemoryFreeMB: Long? = null,
    val physicalMemoryTotalMB: Long? = null,
    val diskInfo: Any? = null,
    val networkInterfaces: Any? = null
)
