package com.belnozo.agent

import com.belnozo.agent.config.ConfigHelper
import kotlinx.coroutines.runBlocking

fun main() {
    val manager = GatewayCommManager(ConfigHelper.config)
    // Announces the disconnection of every device and of the host when the process is stopped.
    Runtime.getRuntime().addShutdownHook(Thread { runBlocking { manager.close() } })
}
