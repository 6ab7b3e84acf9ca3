/*
 * Turns each data line of the middleware's status stream into a StatusEvent whose value stays an
 * untyped JsonNode, to be read according to its eventType.
 */
package com.belnozo.agent.api

import com.belnozo.agent.model.service.messages.StatusEvent
import com.belnozo.agent.utils.objectMapper
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode

/**
 * Hands on each status event of the middleware's /events/status stream.
 */
class DeviceStatusReceiver(private val client: MiddlewareApiClient) {
    fun start(onStatus: (StatusEvent<JsonNode>) -> Unit) =
        client.readEvents("/events/status") { onStatus(objectMapper.readValue(it, object : TypeReference<StatusEvent<JsonNode>>() {})) }
}
