// Plain stand-in for the contactless kernel's native library: only what Connect calls.
package ca.amadis.agnos.sdk

/** What the connector reports to its caller: card presence, kernel start, and the requests and events it passes on. */
interface DevListener {
    fun cardPresent()

    fun cardRemoved()

    fun handleDevRequest(request: ByteArray): ByteArray?

    fun handleDevEvent(event: ByteArray)

    fun initializeCompleted()

    fun initializeFailed(message: String)
}
