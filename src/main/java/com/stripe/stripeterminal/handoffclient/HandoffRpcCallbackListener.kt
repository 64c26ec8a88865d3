package com.stripe.stripeterminal.handoffclient

/** Receives the updates that the handoff service pushes between replies, such as what the reader shows. */
fun interface HandoffRpcCallbackListener {
    fun onUpdate(actionName: String, update: ByteArray)
}
