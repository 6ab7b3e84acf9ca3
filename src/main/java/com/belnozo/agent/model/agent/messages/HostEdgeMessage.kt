/*
 * Host edge message with type JSON, device type HOST and no parent path.
 */
package com.belnozo.agent.model.agent.messages

import com.belnozo.agent.model.service.messages.Host
import com.fasterxml.jackson.annotation.JsonInclude

class HostEdgeMessage(
    @JsonInclude(JsonInclude.Include.NON_NULL)
    val telemetry: Host? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    var property: Host? = null,
    deviceModel: String
) :
    EdgeMessage(TelemetryType.JSON, DeviceType.HOST, deviceModel, null)
