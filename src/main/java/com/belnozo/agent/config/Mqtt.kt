/*
 * Holds MQTT client settings: username and password default to null, and the certificate paths
 * default to relative files under ./certs.
 */
package com.belnozo.agent.config

data class Mqtt(
    var clientId: String,
    var host: String,
    var username: String? = null,
    var password: String? = null,
    var caFilePath: String? = "./certs/ca.crt",
    var crtFilePath: String? = "./certs/client.crt",
    var keyFilePath: String? = "./certs/client.key"
)
