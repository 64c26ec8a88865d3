package com.stripe.core.aidlrpc

/** The binder servers that the SDK talks to. */
object AidlServers {
    /** The reader-side server, bound by its component. */
    data class Reader(val packageName: String, val className: String)
}

/** The services that a server offers. */
object AidlServices {
    /** The services of [AidlServers.Reader]. */
    enum class ReaderService { HandoffService }
}
