/*
 * Device edge message whose type is always RAW_IHS and device type DL; the caller gives the model
 * and parent path.
 */
package com.belnozo.agent.model.agent.messages

import com.fasterxml.jackson.annotation.JsonInclude

class DeviceEdgeMessage(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val telemetry: Telemetry? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    var property: Telemetry? = null,
    deviceModel: String,
    parentPath: String
) : EdgeMessage(TelemetryType.RAW_IHS, DeviceType.DL, deviceModel, parentPath)
