package com.sdk.nfc

/** What a [Dashboard] sets going: the party that initialises the kernel. */
interface Billing {
    fun initialize()
}
