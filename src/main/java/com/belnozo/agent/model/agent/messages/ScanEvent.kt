/*
 * Scan event that Jackson maps from the JSON keys content, symbology and deviceID.
 */
package com.belnozo.agent.model.agent.messages

import com.fasterxml.jackson.annotation.JsonProperty

class ScanEvent {
    @JsonProperty("content")
    var content: Any? = null

    @JsonProperty("symbology")
    var symbology: String? = null

    @JsonProperty("deviceID")
    var deviceID: String? = null
}
