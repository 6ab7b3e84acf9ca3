package com.belnozo.agent.model.service.messages

/**
 * The middleware's answer: {"code","message","content"}.
 */
data class ServiceResponse<T>(val code: Int, val message: String?, val content: T)
