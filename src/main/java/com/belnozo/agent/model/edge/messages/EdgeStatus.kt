/*
 * Holds a single flag telling whether the edge is connected.
 */
package com.belnozo.agent.model.edge.messages

data class EdgeStatus(
    val connected: Boolean
)
