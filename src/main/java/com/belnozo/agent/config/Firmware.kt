/*
 * Holds the firmware source endpoint; the download timeout defaults to 60000 ms, one minute.
 */
package com.belnozo.agent.config

data class Firmware(
    var protocol: String,
    var host: String,
    var port: Int,
    var downloadTimeoutMs: Long = 60000
)
