package com.belnozo.agent.model.service.messages

/**
 * Body of the firmwareupdate command sent to the middleware: where the downloaded file is.
 */
data class FirmwareUpdateRequest(val fileUri: String, val commandId: String)
