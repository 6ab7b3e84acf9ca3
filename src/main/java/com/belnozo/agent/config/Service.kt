/*
 * Holds the service host and port.
 */
package com.belnozo.agent.config

data class Service(
    var tlsEnabled: Boolean,
    var host: String,
    var port: Int
) {
    /**
     * Computed on each read, so changing tlsEnabled switches it between https and http.
     */
    val protocol: String
        get() = if (tlsEnabled) "https" else "http"
}
