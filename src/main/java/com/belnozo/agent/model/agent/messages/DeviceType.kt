/*
 * Tags an edge message as coming from a device or the host.
 */
package com.belnozo.agent.model.agent.messages

enum class DeviceType {
    DL,
    HOST
}
