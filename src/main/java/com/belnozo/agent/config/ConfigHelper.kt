package com.belnozo.agent.config

import com.belnozo.agent.utils.objectMapper
import java.io.File

/**
 * The configuration read from the file named by AGENT_CONFIG, config.json by default.
 */
object ConfigHelper {
    val config: Config by lazy {
        objectMapper.readValue(File(System.getenv("AGENT_CONFIG") ?: "config.json"), Config::class.java)
    }
}
