/*
 * Reply to a device command, where code holds HTTP-style values from StatusCode, such as 202 for
 * in progress.
 */
package com.belnozo.agent.model.edge.messages

data class DeviceCommandResponse(
    val code: Int,
    val message: String?,
    val content: Any? = null,
    val commandId: String?
) {
    object StatusCode {
        const val OK = 200
        const val IN_PROGRESS = 202
        const val ERROR = 500
    }
}
