/*
 * Jackson type token that lets JSON payloads be read as a DeviceCommandResponse.
 */
package com.belnozo.agent

import com.belnozo.agent.model.edge.messages.DeviceCommandResponse
import com.fasterxml.jackson.core.type.TypeReference

class DeviceCommandResponseTypeReference : TypeReference<DeviceCommandResponse>()
