package com.stripe.jvmcore.logging.terminal.log

import com.stripe.loggingmodels.ApplicationTrace
import com.stripe.loggingmodels.ApplicationTraceResult

/** Makes the loggers of the SDK's parts. */
class LoggerFactory {
    fun create(tag: String): SimpleLogger<ApplicationTrace, ApplicationTraceResult> = SimpleLogger(tag)
}
