package com.stripe.stripeterminal.internal.common

import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException

/** Holds the state of the terminal, such as the reader that it is connected to. */
class TerminalStatusManager {
    private var reader: Reader? = null

    var activeReader: Reader
        get() = reader ?: throw TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected")
        set(value) {
            reader = value
        }
}
