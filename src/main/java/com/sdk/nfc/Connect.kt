/*
 * Connects an Android NFC reader-mode session to byte-array requests and events, so that the
 * native library loaded here and the a_2 calls can detect a contactless card, exchange APDUs with
 * it and wait for its removal. handleRequest reads the first byte to choose a path. A detect
 * request enables reader mode, starts a polling thread and waits until the tag callback marks a
 * card present or a deadline passes. An exchange goes through the connected IsoDep, and a remove
 * request waits until the poller clears the card flag. Threads share cardPresent, stopRequested,
 * isoDep and one lock/condition, which every state change signals; attach must precede start and
 * initialize.
 */
package com.sdk.nfc

import android.app.Activity
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import android.widget.Toast
import ca.amadis.agnos.impl.a_2
import ca.amadis.agnos.sdk.DevListener
import ca.amadis.agnos.sdk.Rpc
import com.sdk.cipher.CipherState
import com.sdk.loader.DynamicLoader
import java.io.IOException
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The listener receives card presence and removal, initialization results, and every request or
 * event not handled here; setListener can swap it at any time.
 */
class Connect(private var listener: DevListener) : Billing {
    private var devMode = false
    private var isoDep: IsoDep? = null
    private var keepAlive = false
    private var foregroundMode = false
    private var waitForRemoval = false
    private var platformSoundsDisabled = false
    private var currentTag: Tag? = null
    private var pollingThread: Thread? = null
    private var nfcAdapter: NfcAdapter? = null
    private var activity: Activity? = null
    private var showErrors = true
    /**
     * This value is copied into IsoDep.timeout only inside connectToTag, so a change affects the
     * next connected tag, not the current one.
     */
    private var timeoutMs = 30000
    /**
     * Set true by connectToTag, onCardConnected and onTagSelected. Cleared by removal, a failed
     * transceive and disableReaderMode. The poller's compareAndSet on it means each card triggers
     * one removal notification.
     */
    private val cardPresent = AtomicBoolean(false)
    /**
     * Ends the polling loop and wakes detect and removal waiters; only ensurePolling clears it
     * again, just before starting a new thread.
     */
    private val stopRequested = AtomicBoolean(false)
    private val dashboard = Dashboard(this)
    private val lock = ReentrantLock()
    private val condition: Condition = lock.newCondition()
    /**
     * Called by pollCardRemoval when the connected IsoDep reports it is no longer connected.
     */
    private val removalListener = NfcAdapter.OnTagRemovedListener { resetState(this) }

    /**
     * Runs on the reader-mode callback thread. On IOException, it builds a method name with
     * decodeString and invokes that method on the exception reflectively; a failure there is
     * rethrown unwrapped from its cause, so it leaves the callback.
     */
    private fun connectDiscoveredTag(connect: Connect, tag: Tag) {
        try {
            connect.connectToTag(tag)
        } catch (e: IOException) {
            try {
                val c = (((android.os.Process.getThreadPriority(0) + 20) shr 6) + 16789).toChar()
                val i = -1838506683 - TextUtils.getOffsetAfter("", 0)
                val os = arrayOfNulls<Any>(1)
                decodeString("\u0000\u0000\u0000\u0000", "", "", c, i, os)
                IOException::class.java.getMethod(os[0] as String).invoke(e)
            } catch (e1: Throwable) {
                throw e1.cause ?: e1
            }
        }
    }

    /**
     * Spins until stopRequested is set and checks only while an IsoDep is held. A
     * SecurityException from isConnected leaves isConnected false, so it counts as a removal.
     */
    private fun pollCardRemoval(connect: Connect) {
        while (!connect.stopRequested.get()) {
            val dep = connect.isoDep
            if (dep != null) {
                var isConnected = false
                try {
                    isConnected = dep.isConnected
                } catch (e: SecurityException) {
                }
                // compareAndSet(true, false) makes sure one disconnect fires the listener once,
                // even though the loop sees the disconnected state on every pass afterwards.
                if (!isConnected && connect.cardPresent.compareAndSet(true, false)) {
                    connect.removalListener.onTagRemoved()
                }
            }
            // The loop yields instead of sleeping, so it keeps checking with no delay between
            // passes.
            Thread.yield()
        }
    }

    private fun showToast(connect: Connect, message: String) {
        Toast.makeText(connect.activity!!.applicationContext, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Closing errors are ignored so that the references are always cleared and the listener always
     * hears cardRemoved. The flag is cleared and waiters are signalled last, so awaitCardRemoval
     * wakes up only after the state is clean.
     */
    private fun resetState(connect: Connect) {
        val dep = connect.isoDep
        if (dep != null) {
            try {
                dep.close()
            } catch (ignored: Exception) {
            }
        }
        connect.isoDep = null
        connect.currentTag = null
        connect.listener.cardRemoved()
        connect.cardPresent.set(false)
        // Condition.signalAll must be called while holding its lock, hence withLock.
        connect.lock.withLock {
            connect.condition.signalAll()
        }
    }

    override fun initialize() {
        initializeSdk()
    }

    fun lookupCode(code: Int): Int {
        return a_2.a6(code)
    }

    /**
     * When waitForRemoval is off, it returns at once. When it is on, it blocks until the card flag
     * clears or a stop is requested; an interrupt restores the thread's interrupt flag and ends
     * the wait. Either way, polling and reader mode are stopped afterwards.
     */
    private fun awaitCardRemoval() {
        if (waitForRemoval) {
            lock.withLock {
                while (cardPresent.get() && !stopRequested.get()) {
                    try {
                        condition.await()
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                }
            }
        }
        stopPolling()
    }

    fun setWaitForRemoval(enabled: Boolean) {
        waitForRemoval = enabled
    }

    /**
     * A field state of 0 stops polling; any other value is ignored.
     */
    private fun onFieldChanged(fieldState: Byte) {
        if (fieldState.toInt() == 0) {
            stopPolling()
        }
    }

    private fun stopPolling() {
        interruptPolling()
        disableReaderMode()
    }

    /**
     * Returns null when no card is marked present. Any exchange failure clears cardPresent, so
     * later exchanges return null at once without touching the IsoDep.
     */
    private fun transceive(apdu: ByteArray): ByteArray? {
        if (!cardPresent.get()) return null
        return try {
            isoDep!!.transceive(apdu)
        } catch (e: Exception) {
            cardPresent.set(false)
            null
        }
    }

    /**
     * The timeout is in tenths of a second: 50 gives a deadline 5000 ms ahead. It returns 0 when
     * reader mode can't start or a stop is requested, 2 when a card is present, and 1 when the
     * deadline passes.
     */
    private fun detectCard(timeoutTenths: Int): Int {
        var currentTimeMillis = System.currentTimeMillis()
        // From handleRequest the value is one unsigned byte, so the wait is at most 255 × 100 =
        // 25500 ms.
        val deadline = currentTimeMillis + (timeoutTenths * 100)
        if (!startReaderMode()) return 0
        ensurePolling()
        lock.withLock {
            while (true) {
                if (stopRequested.get()) return 0
                if (cardPresent.get()) return 2
                try {
                    // The wait uses the remaining time, and each wakeup (signal, interrupt or
                    // spurious) checks the flags again. With a timeout of 0 the await returns at
                    // once and the method gives 1 unless a card is already present.
                    condition.await(deadline - currentTimeMillis, TimeUnit.MILLISECONDS)
                } catch (ignored: InterruptedException) {
                }
                currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis >= deadline) break
            }
        }
        return 1
    }

    /**
     * Synchronized, so tags found in quick succession connect one at a time. It returns silently
     * when the tag has no IsoDep or the connect leaves it unconnected. isoDep is stored before
     * cardPresent is set, so a woken transceive finds the connection.
     */
    @Throws(IOException::class)
    @Synchronized
    private fun connectToTag(tag: Tag) {
        val dep = IsoDep.get(tag) ?: return
        dep.connect()
        if (!dep.isConnected) return
        currentTag = tag
        isoDep = dep
        dep.timeout = timeoutMs
        listener.cardPresent()
        cardPresent.set(true)
        lock.withLock {
            condition.signalAll()
        }
    }

    /**
     * The adapter is released only in foreground mode; otherwise nfcAdapter stays set and the next
     * startReaderMode returns true early without enabling reader mode again. The card flag is
     * cleared in both cases.
     */
    private fun disableReaderMode() {
        val adapter = nfcAdapter
        if (adapter != null && foregroundMode) {
            adapter.disableReaderMode(activity)
            nfcAdapter = null
        }
        cardPresent.set(false)
    }

    /**
     * It does nothing when an adapter is already held. It returns false when no activity is
     * attached or NFC is missing or off, in which case checkNfcAvailable shows the error. It polls
     * NFC-A and NFC-B, skips the NDEF check, and silences platform sounds when asked to.
     */
    private fun startReaderMode(): Boolean {
        if (nfcAdapter != null) return true
        val activity = this.activity ?: return false
        val defaultAdapter = NfcAdapter.getDefaultAdapter(activity.applicationContext)
        if (!checkNfcAvailable(defaultAdapter)) return false
        val flags = (if (platformSoundsDisabled) NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS else 0) or
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        defaultAdapter.enableReaderMode(
            this.activity,
            { tag -> connectDiscoveredTag(this, tag) },
            flags,
            Bundle()
        )
        nfcAdapter = defaultAdapter
        return true
    }

    /**
     * The request must hold at least one byte (the command id), and a detect request needs a
     * second byte. In dev mode every request goes to the listener. Detect replies with one byte
     * holding detectCard's code, remove replies with one zero byte, and exchange sends the rest of
     * the bytes as an APDU and returns the card's answer or null.
     */
    fun handleRequest(request: ByteArray): ByteArray? {
        val command = request[0]
        return if (devMode) {
            listener.handleDevRequest(request)
        } else {
            if (command == Rpc.Cmd.RPC_CMDID_REQ_PCD_DETECT.id) {
                byteArrayOf(detectCard(request[1].toInt() and 0xFF).toByte())
            } else if (command == Rpc.Cmd.RPC_CMDID_REQ_PCD_REMOVE.id) {
                awaitCardRemoval()
                ByteArray(1)
            } else if (command == Rpc.Cmd.RPC_CMDID_REQ_PCD_XCHNG.id) {
                transceive(request.copyOfRange(1, request.size))
            } else {
                listener.handleDevRequest(request)
            }
        }
    }

    /**
     * Only the set-field event is handled here, and only outside dev mode; its second byte is the
     * field state.
     */
    fun handleEvent(event: ByteArray) {
        val command = event[0]
        if (devMode) {
            listener.handleDevEvent(event)
            return
        }
        if (command == Rpc.Cmd.RPC_CMDID_EVT_PCD_SET_FIELD.id) {
            onFieldChanged(event[1])
        } else {
            listener.handleDevEvent(event)
        }
    }

    fun setListener(listener: DevListener) {
        this.listener = listener
    }

    fun stopSdk() {
        a_2.a5()
    }

    fun readConfig(): ByteArray? {
        return a_2.a4()
    }

    fun readSerial(): ByteArray? {
        return a_2.a3()
    }

    fun readStatus(): ByteArray? {
        return a_2.a2()
    }

    /**
     * The stop flag is set and waiters are signalled under the lock, so the poller leaves its loop
     * and join can return. An interrupted join goes through the same reflective path as
     * connectDiscoveredTag.
     */
    fun shutdown() {
        lock.withLock {
            stopRequested.set(true)
            condition.signalAll()
        }
        try {
            pollingThread?.join()
        } catch (ex: InterruptedException) {
            try {
                val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                val c = (16790 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1)).toChar()
                val i = TextUtils.getOffsetAfter("", 0) - 1838506683
                val os = arrayOfNulls<Any>(1)
                decodeString("\u0000\u0000\u0000\u0000", "", "", c, i, os)
                InterruptedException::class.java.getMethod(os[0] as String).invoke(ex)
            } catch (e1: Throwable) {
                throw e1.cause ?: e1
            }
        }
        a_2.a5()
    }

    /**
     * It does nothing without a thread. It doesn't join; dropping the reference lets the next
     * ensurePolling start a new thread while the old one sees stopRequested and exits.
     */
    private fun interruptPolling() {
        val thread = pollingThread
        if (thread != null) {
            stopRequested.set(true)
            lock.withLock { condition.signalAll() }
            thread.interrupt()
            pollingThread = null
        }
    }

    /**
     * stopRequested must be cleared before start, or the new loop would see the old stop and exit
     * at once.
     */
    private fun ensurePolling() {
        if (pollingThread != null) return
        pollingThread = Thread { pollCardRemoval(this) }
        stopRequested.set(false)
        pollingThread!!.start()
    }

    /**
     * Requires an attached activity. a_2.a1 returning anything but 0 counts as failure.
     */
    private fun initializeSdk() {
        if (a_2.a1(this, activity!!.applicationContext) != 0) {
            listener.initializeFailed("KML2 initialization failed")
        } else {
            listener.initializeCompleted()
        }
    }

    /**
     * A null adapter means there is no NFC hardware, and a disabled adapter prompts the user to
     * enable it; both show an error and return false.
     */
    private fun checkNfcAvailable(adapter: NfcAdapter?): Boolean {
        val message: String
        if (adapter == null) {
            message = "NFC hardware not available on this device"
        } else {
            if (adapter.isEnabled) {
                return true
            }
            message = "Please enable NFC in phone settings"
        }
        showError(message)
        return false
    }

    /**
     * Passing false skips the adapter check. On success the dashboard starts with the current
     * error-visibility setting and keep-alive is turned off.
     */
    fun start(checkNfc: Boolean) {
        val activity = this.activity
        if (activity == null) {
            listener.initializeFailed("Activity / context not set")
        } else {
            if (!checkNfc || checkNfcAvailable(
                    NfcAdapter.getDefaultAdapter(
                        activity.applicationContext
                    )
                )
            ) {
                dashboard.start(showErrors)
                setKeepAlive(false)
            } else {
                listener.initializeFailed("NFC Adapter Check failed")
            }
        }
    }

    /**
     * The toast is posted to the UI thread, so this can be called from the polling or callback
     * threads.
     */
    private fun showError(message: String) {
        if (showErrors) {
            val activity = this.activity
            if (activity != null) {
                activity.runOnUiThread { showToast(this, message) }
            }
        }
    }

    /**
     * Takes an IsoDep connected elsewhere and keeps no tag. Unlike connectToTag, it doesn't notify
     * the listener or signal waiters, so a waiting detectCard sees the card only on its next
     * wakeup.
     */
    fun onCardConnected(dep: IsoDep) {
        currentTag = null
        isoDep = dep
        cardPresent.set(true)
    }

    /**
     * If IsoDep.get returns null for this tag, isoDep becomes null while the card is still marked
     * present.
     */
    fun onTagSelected(tag: Tag) {
        currentTag = tag
        isoDep = IsoDep.get(tag)
        cardPresent.set(true)
    }

    /**
     * Keeps the flag locally and passes it to a_2.a7.
     */
    fun setKeepAlive(enabled: Boolean) {
        keepAlive = enabled
        a_2.a7(enabled)
    }

    /**
     * Decides whether disableReaderMode actually releases the adapter.
     */
    fun setForegroundMode(enabled: Boolean) {
        foregroundMode = enabled
    }

    fun setErrorsVisible(visible: Boolean) {
        showErrors = visible
    }

    fun setPlatformSoundsDisabled(disabled: Boolean) {
        platformSoundsDisabled = disabled
    }

    fun setTimeoutMs(timeoutMs: Int) {
        this.timeoutMs = timeoutMs
    }

    fun setDevMode(enabled: Boolean) {
        devMode = enabled
    }

    /**
     * Clears the activity used by start, initialize, reader mode and toasts, and detaches the
     * dashboard.
     */
    fun detach() {
        activity = null
        dashboard.detach()
    }

    fun attach(activity: Activity) {
        this.activity = activity
        dashboard.attach(activity.applicationContext)
    }

    /**
     * The static initializer sets the key fields, then loads the "agnos" library the first time
     * Connect is used.
     */
    companion object {
        /**
         * These three fields are read only by decodeString's final XOR.
         */
        private var xorLong: Long = 0
        private var xorChar: Char = '\u0000'
        private var xorInt = 0

        init {
            initKeys()
            System.loadLibrary("agnos")
        }

        private fun initKeys() {
            xorLong = 5888989419831375157L
            xorInt = 387265845
            xorChar = '頢'
        }

        // Rebuilds an obfuscated string into out[0]; the cipher steps are resolved reflectively and cached.
        private fun decodeString(seed: String, data: String, key: String, keyMask: Char, seedShift: Int, out: Array<Any?>) {
            val keyChars = key.toCharArray()
            val dataChars = data.toCharArray()
            val seedChars = seed.toCharArray()
            val state = CipherState()
            val keyLength = keyChars.size
            val keyCopy = CharArray(keyLength)
            val seedLength = seedChars.size
            val seedCopy = CharArray(seedLength)
            System.arraycopy(keyChars, 0, keyCopy, 0, keyLength)
            System.arraycopy(seedChars, 0, seedCopy, 0, seedLength)
            // The key's first char is XORed with keyMask and the seed's third char is shifted by
            // seedShift before the loop. The key needs at least 4 chars (index % 4) and the seed
            // at least 3.
            keyCopy[0] = (keyCopy[0].code xor keyMask.code).toChar()
            seedCopy[2] = (seedCopy[2].code + seedShift).toChar()
            val dataLength = dataChars.size
            val result = CharArray(dataLength)
            state.index = 0
            // There is one pass per data char. CipherState carries the position and a value that
            // the mix step leaves behind for this pass.
            while (state.index < dataLength) {
                var first = 0
                var second = 0
                try {
                    // Each step method is looked up once by its numeric id, stored in
                    // DynamicLoader.methodCache and reused on later passes and calls.
                    var firstStep = DynamicLoader.methodCache.get(-960220239)
                    if (firstStep == null) {
                        val classId = TextUtils.getCapsMode("", 0, 0) + 28446
                        val length = PointF.length(0.0f, 0.0f)
                        firstStep = (DynamicLoader.loadClass(
                            classId,
                            (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1).toChar(),
                            32 - Drawable.resolveOpacity(0, 0)
                        ) as Class<*>).getMethod("", Any::class.java)
                        DynamicLoader.methodCache.put(-960220239, firstStep)
                    }
                    first = (firstStep as Method).invoke(null, state) as Int
                    var secondStep = DynamicLoader.methodCache.get(-935421739)
                    if (secondStep == null) {
                        secondStep = (DynamicLoader.loadClass(
                            15899 - AndroidCharacter.getMirror('0').code,
                            (android.os.Process.myPid() shr 22).toChar(),
                            (android.os.Process.myPid() shr 22) + 37
                        ) as Class<*>).getMethod("", Any::class.java)
                        DynamicLoader.methodCache.put(-935421739, secondStep)
                    }
                    second = (secondStep as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    // Reflection wraps thrown errors, so the cause is rethrown when there is one.
                    throw e.cause ?: e
                }
                val product = keyCopy[state.index % 4].code * 32718
                val seedChar = seedCopy[first]
                try {
                    var mixStep = DynamicLoader.methodCache.get(627531266)
                    if (mixStep == null) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val classId = 38792 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
                        val marker = (ViewConfiguration.getJumpTapTimeout() shr 16).toChar()
                        val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                        mixStep = (DynamicLoader.loadClass(
                            classId,
                            marker,
                            29 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)
                        ) as Class<*>).getMethod("", Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        DynamicLoader.methodCache.put(627531266, mixStep)
                    }
                    (mixStep as Method).invoke(null, state, product, seedChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val secondProduct = keyCopy[second].code * 32718
                val secondSeedChar = seedCopy[first]
                var charValue = '\u0000'
                try {
                    var charStep = DynamicLoader.methodCache.get(-1548294075)
                    if (charStep == null) {
                        val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                        val classId = (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1) + 11671
                        val marker = TextUtils.getOffsetAfter("", 0).toChar()
                        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        charStep = (DynamicLoader.loadClass(
                            classId,
                            marker,
                            (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 39
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        DynamicLoader.methodCache.put(-1548294075, charStep)
                    }
                    charValue = (charStep as Method).invoke(null, secondProduct, secondSeedChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Writing the step results back into the seed and key copies makes each output
                // char depend on all the passes before it.
                seedCopy[second] = charValue
                keyCopy[second] = state.value
                val position = state.index
                val dataChar = dataChars[state.index]
                // The output char is the updated key char XORed with the data char and with each
                // companion field unmasked by the same 64-bit constant; the int field and the char
                // field are cut back to Int and Char before they are combined.
                result[position] = (keyCopy[second].code.toLong()
                        xor dataChar.code.toLong()
                        xor (xorLong xor 0x51b9e4ad17153535L)
                        xor (xorInt.toLong() xor 0x51b9e4ad17153535L).toInt().toLong()
                        xor (xorChar.code.toLong() xor 0x51b9e4ad17153535L).toInt().toChar().code.toLong()).toInt().toChar()
                state.index++
            }
            // The caller reads the result from out[0].
            out[0] = String(result)
        }
    }
}
