package com.belnozo.agent

/** The edge came online: it gets all diagnostics again. */
internal suspend fun handleEdgeOnline(manager: GatewayCommManager) = manager.sendAllTelemetriesWithRetry()

/** Run every sendTelemetryMs. */
internal suspend fun runScheduledTelemetry(manager: GatewayCommManager) = manager.sendAllTelemetriesWithRetry()
