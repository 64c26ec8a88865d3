package com.stripe.jvmcore.logging.terminal.log

import java.util.UUID

/** Hands out trace ids, a new one for each action, and the id of the session, null when none is open. */
class TraceManager(private val sessionId: String? = null) {
    fun getTraceId(): String = UUID.randomUUID().toString()

    fun getSessionId(): String? = sessionId
}
