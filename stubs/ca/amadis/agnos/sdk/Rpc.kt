// Plain stand-in for the contactless kernel's native library: only what Connect calls.
package ca.amadis.agnos.sdk

/** Kernel messages the connector answers itself. */
object Rpc {
    /** Command ids, each the first byte of a request or event. */
    enum class Cmd(val id: Byte) {
        RPC_CMDID_REQ_PCD_DETECT(1),
        RPC_CMDID_REQ_PCD_REMOVE(2),
        RPC_CMDID_REQ_PCD_XCHNG(3),
        RPC_CMDID_EVT_PCD_SET_FIELD(4),
    }
}
