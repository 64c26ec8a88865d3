// Plain stand-in for the contactless kernel's native library: only what Connect calls.
package ca.amadis.agnos.impl

import android.content.Context
import ca.amadis.agnos.sdk.Rpc
import com.sdk.nfc.Connect
import java.nio.ByteBuffer

/** Kernel entry points: one kernel at a time, started by [a1] and stopped by [a5]. */
@Suppress("ClassName")
object a_2 {
    private var connect: Connect? = null
    private var context: Context? = null
    private var starts = 0
    private var keepAlive = false

    /** Starts the kernel for [connect]; non-zero when one is already running. */
    @Synchronized
    fun a1(connect: Connect, context: Context): Int {
        if (this.connect != null) return 1
        this.connect = connect
        this.context = context
        starts++
        return 0
    }

    /** Status: running (1/0), keep-alive (1/0). */
    @Synchronized
    fun a2(): ByteArray? = byteArrayOf(if (connect != null) 1 else 0, if (keepAlive) 1 else 0)

    /** Serial of the running kernel: its start number; null when stopped. */
    @Synchronized
    fun a3(): ByteArray? = if (connect == null) null else ByteBuffer.allocate(4).putInt(starts).array()

    /** Configuration of the running kernel: the package it serves; null when stopped. */
    @Synchronized
    fun a4(): ByteArray? = context?.packageName?.toByteArray()

    @Synchronized
    fun a5() {
        connect = null
        context = null
    }

    /** Position of [code] among the command ids the kernel knows, -1 if none. */
    fun a6(code: Int): Int = Rpc.Cmd.entries.indexOfFirst { it.id.toInt() == code }

    @Synchronized
    fun a7(keepAlive: Boolean) {
        this.keepAlive = keepAlive
    }
}
