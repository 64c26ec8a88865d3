package com.stripe.jvmcore.logging.terminal.log

import java.util.logging.Level
import java.util.logging.Logger

/** Writes log lines under a tag to java.util.logging, which prints them on standard error. */
class SimpleLogger<T, R>(tag: String) {
    private val logger = Logger.getLogger(tag)

    fun i(message: String, vararg pairs: Pair<String, Any?>) {
        logger.info(if (pairs.isEmpty()) message else "$message ${pairs.joinToString { "${it.first}=${it.second}" }}")
    }

    fun w(throwable: Throwable, message: String) {
        logger.log(Level.WARNING, message, throwable)
    }
}
