package com.belnozo.agent.api

import com.belnozo.agent.model.agent.messages.ScanEvent
import com.belnozo.agent.utils.objectMapper

/**
 * Hands on each scan event of the middleware's /events/scan stream.
 */
class ScanEventReceiver(private val client: MiddlewareApiClient) {
    fun start(onScan: (ScanEvent) -> Unit) =
        client.readEvents("/events/scan") { onScan(objectMapper.readValue(it, ScanEvent::class.java)) }
}
