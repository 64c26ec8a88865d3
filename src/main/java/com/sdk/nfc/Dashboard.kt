package com.sdk.nfc

import android.content.Context

/** Holds the attached context and, on start, sets the kernel going through its [Billing]. */
class Dashboard(private val billing: Billing) {
    private var context: Context? = null

    fun attach(context: Context) {
        this.context = context
    }

    fun detach() {
        context = null
    }

    /** Starts the kernel when a context is attached; the connector shows its own errors as [showErrors] says. */
    fun start(showErrors: Boolean) {
        if (context != null) {
            billing.initialize()
        }
    }
}
