/*
 * Drives Connect under Robolectric with a shadow NFC adapter, shadow IsoDep cards and a mock tag.
 * It records each DevListener callback as a string in events and checks these against the expected
 * order. Calls that block, such as detect and remove, run on a single background thread while the
 * test thread brings about what ends them. setUp attaches an activity with NFC present and
 * enabled, and tearDown shuts Connect down and interrupts any background call still waiting.
 */
package com.sdk.nfc

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import ca.amadis.agnos.sdk.DevListener
import ca.amadis.agnos.sdk.Rpc.Cmd
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * A CopyOnWriteArrayList, because the listener is called from the background thread while the
     * test thread reads the list.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val connect = Connect(object : DevListener {
        override fun cardPresent() { events += "present" }
        override fun cardRemoved() { events += "removed" }
        // Echoes each request back, so a request routed to the listener returns its own bytes.
        override fun handleDevRequest(request: ByteArray) = request.also { events += "request ${request[0]}" }
        override fun handleDevEvent(event: ByteArray) { events += "event ${event[0]}" }
        override fun initializeCompleted() { events += "completed" }
        override fun initializeFailed(message: String) { events += "failed: $message" }
    })
    private val background = Executors.newSingleThreadExecutor()
    private lateinit var activity: Activity
    private lateinit var adapter: ShadowNfcAdapter

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        adapter.setEnabled(true)
        connect.attach(activity)
    }

    @After
    fun tearDown() {
        connect.shutdown()
        background.shutdownNow()
    }

    /**
     * Puts the command's id in front of its argument bytes.
     */
    private fun send(cmd: Cmd, vararg rest: Int) = send(cmd.id.toInt(), *rest)

    /**
     * Each Int keeps only its low eight bits, so 150 goes out as the byte -106 and 0x90 as -112.
     */
    private fun send(vararg bytes: Int) = connect.handleRequest(ByteArray(bytes.size) { bytes[it].toByte() })

    /**
     * Polls up to 300 times, 10 ms apart, so about 3 s, and returns as soon as reader mode is on.
     */
    private fun awaitReaderMode() {
        repeat(300) { if (adapter.isInReaderMode) return else Thread.sleep(10) }
        fail("reader mode never turned on")
    }

    /**
     * A mock tag with the id bytes 4, 3, 2, 1 that offers only ISO_DEP, with one empty extras
     * Bundle for that one technology.
     */
    private fun tag() = Tag.createMockTag(byteArrayOf(4, 3, 2, 1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)

    /**
     * Every transceive on this card answers with the given bytes, and the card is already
     * connected when it is handed over.
     */
    private fun card(answer: ByteArray): IsoDep = ShadowIsoDep.newInstance().also {
        shadowOf(it).setTransceiveResponse(answer)
        it.connect()
    }

    @Test
    fun startCompletesOrFailsWithoutActivityNfcOrKernel() {
        // Five starts in turn: NFC disabled, NFC hardware missing, a working start, a second start
        // and a start after detach. Each one adds exactly one entry to the expected list, in the
        // same order.
        adapter.setEnabled(false)
        connect.start(true)
        assertEquals("Please enable NFC in phone settings", ShadowToast.getTextOfLatestToast())
        ShadowNfcAdapter.setNfcHardwareExists(false)
        connect.start(true)
        assertEquals("NFC hardware not available on this device", ShadowToast.getTextOfLatestToast())
        ShadowNfcAdapter.setNfcHardwareExists(true)
        adapter.setEnabled(true)
        connect.start(true)
        // The second start on an already started Connect is expected to report that the kernel
        // failed to initialize.
        connect.start(true)
        connect.detach()
        connect.start(true)
        val nfcFailed = "failed: NFC Adapter Check failed"
        val expected = listOf(nfcFailed, nfcFailed, "completed", "failed: KML2 initialization failed", "failed: Activity / context not set")
        assertEquals(expected, events)
    }

    @Test
    fun detectAnswersTwoForADiscoveredTagOneWhenNoneComesZeroWhenStopped() {
        val none = background.submit<ByteArray?> { send(Cmd.RPC_CMDID_REQ_PCD_DETECT, 1) }
        awaitReaderMode()
        // Waiting one tenth, 100 ms of Robolectric's clock, is enough to end the wait, so the
        // answer is 1.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100)) // Connect's clock is Robolectric's
        assertArrayEquals(byteArrayOf(1), none.get(5, SECONDS))
        val detected = background.submit<ByteArray?> { send(Cmd.RPC_CMDID_REQ_PCD_DETECT, 150) } // an unsigned count of tenths
        adapter.dispatchTagDiscovered(tag())
        // 2 means a tag was found, and the discovery also fires cardPresent.
        assertArrayEquals(byteArrayOf(2), detected.get(5, SECONDS))
        assertEquals(listOf("present"), events)
        connect.shutdown()
        // After shutdown, detect answers 0 at once on the test thread without waiting.
        assertArrayEquals(byteArrayOf(0), send(Cmd.RPC_CMDID_REQ_PCD_DETECT, 1))
    }

    @Test
    fun exchangeReturnsTheCardsAnswerOrNullWithoutCard() {
        assertNull(send(Cmd.RPC_CMDID_REQ_PCD_XCHNG, 0x00, 0xB0, 0x00, 0x00))
        connect.onCardConnected(card(byteArrayOf(0x6F, 0x90.toByte(), 0x00)))
        assertArrayEquals(byteArrayOf(0x6F, 0x90.toByte(), 0x00), send(Cmd.RPC_CMDID_REQ_PCD_XCHNG, 0x00, 0xB0, 0x00, 0x00))
        // Replaces the working card with this tag's IsoDep, so the next exchange gives null again.
        connect.onTagSelected(tag()) // Robolectric's IsoDep of this tag has no answer: the exchange fails
        assertNull(send(Cmd.RPC_CMDID_REQ_PCD_XCHNG, 0x00, 0xB0, 0x00, 0x00))
    }

    @Test
    fun removeWaitsUntilThePollingThreadSeesTheCardGo() {
        val card = card(byteArrayOf(0x90.toByte(), 0x00))
        // With waiting for removal on, remove blocks until the card is gone rather than answering
        // at once.
        connect.setWaitForRemoval(true)
        connect.onCardConnected(card)
        assertArrayEquals(byteArrayOf(2), send(Cmd.RPC_CMDID_REQ_PCD_DETECT, 1))
        val removed = background.submit<ByteArray?> { send(Cmd.RPC_CMDID_REQ_PCD_REMOVE) }
        Thread.sleep(100)
        // After 100 ms the card is still present, so the remove call must still be waiting.
        assertFalse(removed.isDone)
        // Closing the card is what the polling thread takes as removal, so remove then answers 0
        // and cardRemoved fires once.
        card.close()
        assertArrayEquals(byteArrayOf(0), removed.get(5, SECONDS))
        assertEquals(listOf("removed"), events)
        // Checks that a field-off event and a shutdown each end a pending remove on a fresh card,
        // with 0 as the answer; shutdown comes last because it ends the Connect.
        for (stop in listOf({ connect.handleEvent(byteArrayOf(Cmd.RPC_CMDID_EVT_PCD_SET_FIELD.id, 0)) }, { connect.shutdown() })) {
            connect.onCardConnected(card(byteArrayOf(0x90.toByte(), 0x00)))
            assertArrayEquals(byteArrayOf(2), send(Cmd.RPC_CMDID_REQ_PCD_DETECT, 1))
            val stopped = background.submit<ByteArray?> { send(Cmd.RPC_CMDID_REQ_PCD_REMOVE) }
            Thread.sleep(100)
            stop() // a stop, or a shutdown, ends the wait
            assertArrayEquals(byteArrayOf(0), stopped.get(5, SECONDS))
        }
    }

    @Test
    fun fieldOffStopsReaderModeAndOtherMessagesGoToTheListener() {
        // Foreground mode is set so that field-on puts the adapter in reader mode and field-off
        // takes it out again.
        connect.setForegroundMode(true)
        connect.onCardConnected(card(byteArrayOf(0x90.toByte(), 0x00)))
        assertArrayEquals(byteArrayOf(2), send(Cmd.RPC_CMDID_REQ_PCD_DETECT, 1))
        connect.handleEvent(byteArrayOf(Cmd.RPC_CMDID_EVT_PCD_SET_FIELD.id, 1))
        assertEquals(true, adapter.isInReaderMode)
        connect.handleEvent(byteArrayOf(Cmd.RPC_CMDID_EVT_PCD_SET_FIELD.id, 0))
        assertFalse(adapter.isInReaderMode)
        // 0x70 is not a command Connect handles itself, so the request goes to the listener and
        // comes back echoed.
        assertArrayEquals(byteArrayOf(0x70, 1), send(0x70, 1))
        connect.handleEvent(byteArrayOf(0x71))
        // In dev mode even detect and field events go to the listener unhandled. This gives the
        // last two entries: the listener records each message's first byte, in decimal, so 0x70
        // and 0x71 appear as 112 and 113.
        connect.setDevMode(true)
        assertArrayEquals(byteArrayOf(Cmd.RPC_CMDID_REQ_PCD_DETECT.id, 1), send(Cmd.RPC_CMDID_REQ_PCD_DETECT, 1))
        connect.handleEvent(byteArrayOf(Cmd.RPC_CMDID_EVT_PCD_SET_FIELD.id, 0))
        // There is no "present" entry: a card handed in through onCardConnected does not call
        // cardPresent.
        assertEquals(listOf("request 112", "event 113", "request 1", "event 4"), events)
    }

    @Test
    fun kernelInfoAndLifeCycle() {
        connect.start(true)
        connect.setKeepAlive(true)
        // Status is two bytes; after stopSdk the first drops to 0 while the second stays 1.
        assertArrayEquals(byteArrayOf(1, 1), connect.readStatus())
        assertEquals(4, connect.readSerial()!!.size)
        assertEquals(activity.packageName, String(connect.readConfig()!!))
        // A known command id maps to its Cmd ordinal, and an unknown one such as 0x70 maps to -1.
        assertEquals(Cmd.RPC_CMDID_REQ_PCD_XCHNG.ordinal, connect.lookupCode(Cmd.RPC_CMDID_REQ_PCD_XCHNG.id.toInt()))
        assertEquals(-1, connect.lookupCode(0x70))
        connect.stopSdk()
        assertArrayEquals(byteArrayOf(0, 1), connect.readStatus())
        assertNull(connect.readSerial())
        connect.start(true)
        connect.shutdown()
        // After shutdown, config reads null, while a start after stopSdk still completes normally.
        assertNull(connect.readConfig())
        connect.detach()
        connect.start(true)
        assertEquals(listOf("completed", "completed", "failed: Activity / context not set"), events)
    }
}
