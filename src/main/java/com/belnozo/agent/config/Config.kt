/*
 * Groups the agent, MQTT, firmware and service settings into one mutable record.
 */
package com.belnozo.agent.config

data class Config(
    var agent: Agent,
    var mqtt: Mqtt,
    var firmware: Firmware,
    var service: Service
)
