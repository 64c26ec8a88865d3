/*
 * Runs three SDK paths under Robolectric and prints each step's result instead of asserting on it.
 * The NFC test takes the connector through card detection, an APDU exchange and card removal.
 * Detection and removal run on a separate single-thread executor, because the test thread must
 * produce the tag and the removal they wait for. The handoff test binds the in-process handoff
 * service, then takes a reader from discovery through activation, payment collection,
 * confirmation, cancellation and disconnect. The last test shows which headers the tracing
 * interceptor adds to an HTTP call, and which payment method types a settings repository lets
 * through.
 */
package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import ca.amadis.agnos.sdk.DevListener
import ca.amadis.agnos.sdk.Rpc.Cmd
import com.sdk.nfc.Connect
import com.stripe.core.aidlrpc.AidlServers
import com.stripe.currency.Amount
import com.stripe.handoffservice.HandoffService
import com.stripe.jvmcore.logging.terminal.log.LoggerFactory
import com.stripe.jvmcore.logging.terminal.log.TraceManager
import com.stripe.jvmcore.terminal.requestfactories.JackRabbitApiRequestFactory
import com.stripe.proto.terminal.terminal.pub.message.config.LpmConfigPb
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.CreateConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.PaymentMethodType
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.handoffclient.HandoffReaderController
import com.stripe.stripeterminal.handoffclient.HandoffRpcCallbackListener
import com.stripe.stripeterminal.handoffclient.HandoffRpcClient
import com.stripe.stripeterminal.internal.common.TerminalStatusManager
import com.stripe.stripeterminal.internal.common.crpc.RemoteReaderRequestContextProvider
import com.stripe.stripeterminal.internal.models.PaymentMethodData
import com.stripe.terminal.crpc.DistributedTracingInterceptor
import com.stripe.transaction.DefaultSettingsRepository
import com.stripe.transaction.SettingsRepository.Companion.filterSupportedPaymentMethodTypes
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowIsoDep

/** What a caller of the SDK does, step by step, printing what each step returned. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun nfc() {
        // Formats each byte as two upper-case hex digits separated by spaces, so byteArrayOf(0x6F,
        // 0x90.toByte(), 0x00) prints "6F 90 00" (a negative Byte is formatted unsigned), and a
        // null array prints "null".
        fun ByteArray?.hex() = this?.joinToString(" ") { "%02X".format(it) } ?: "null"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The NFC feature is switched on before the adapter is looked up, so getDefaultAdapter has
        // an adapter to return for this activity.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The shadow is kept because the test later polls its reader-mode flag and dispatches the
        // tag through it.
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity)).apply { setEnabled(true) }
        val connect = Connect(object : DevListener {
            override fun cardPresent() = println("listener: card present")
            override fun cardRemoved() = println("listener: card removed")
            override fun handleDevRequest(request: ByteArray): ByteArray? = null.also { println("listener: request ${request.hex()}") }
            override fun handleDevEvent(event: ByteArray) = println("listener: event ${event.hex()}")
            override fun initializeCompleted() = println("listener: kernel started")
            override fun initializeFailed(message: String) = println("listener: start failed: $message")
        })
        val kernel = Executors.newSingleThreadExecutor() // the kernel's requests come from its own thread
        try {
            connect.attach(activity)
            connect.start(true)
            // Submitted rather than called, because the answer can only come after the tag below
            // is dispatched from this thread; calling it here would leave nothing to dispatch the
            // tag.
            val detect = kernel.submit<ByteArray?> { connect.handleRequest(byteArrayOf(Cmd.RPC_CMDID_REQ_PCD_DETECT.id, 30)) }
            // Polls for at most 300 × 10 ms, about 3 seconds, and then goes on whether or not
            // reader mode came on.
            repeat(300) { if (!adapter.isInReaderMode) Thread.sleep(10) } // until the request has turned reader mode on
            // A mock tag with id 04 03 02 01, offering only ISO-DEP, with one empty extras bundle.
            adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(4, 3, 2, 1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L))
            // get(5, SECONDS) throws a TimeoutException, failing the test, if the kernel thread
            // has not answered by then.
            println("PCD_DETECT -> ${detect.get(5, SECONDS).hex()}")
            // Robolectric's IsoDep keeps its answer on the instance, so the app hands over a card it set up.
            val card = ShadowIsoDep.newInstance().also { shadowOf(it).setTransceiveResponse(byteArrayOf(0x6F, 0x90.toByte(), 0x00)); it.connect() }
            // Robolectric's IsoDep answers 6F 90 00 to every transceive on this instance, so that
            // is the card's side of the exchange below.
            connect.onCardConnected(card)
            // The command id, followed by the ISO 7816 SELECT-by-name header CLA 00, INS A4, P1
            // 04, P2 00, with no length or name bytes.
            val select = byteArrayOf(Cmd.RPC_CMDID_REQ_PCD_XCHNG.id, 0x00, 0xA4.toByte(), 0x04, 0x00)
            // Called on the test thread, unlike detection and removal, because nothing further
            // from the test is needed before it can be answered.
            println("PCD_XCHNG ${select.hex()} -> ${connect.handleRequest(select).hex()}")
            connect.setWaitForRemoval(true)
            // Submitted for the same reason as detection: the card.close() on the next line is the
            // removal it waits for.
            val removal = kernel.submit<ByteArray?> { connect.handleRequest(byteArrayOf(Cmd.RPC_CMDID_REQ_PCD_REMOVE.id)) }
            card.close()
            println("PCD_REMOVE -> ${removal.get(5, SECONDS).hex()}")
            // readConfig's bytes are decoded with the platform default charset, and a null config
            // prints as "null"; lookupCode gets the command id widened to Int.
            println("status ${connect.readStatus().hex()}, serial ${connect.readSerial().hex()}, config ${connect.readConfig()?.let { String(it) }}, " +
                "lookupCode(XCHNG) ${connect.lookupCode(Cmd.RPC_CMDID_REQ_PCD_XCHNG.id.toInt())}")
        } finally {
            // Shutdown comes before detach, so the status printed next is read while the activity
            // is still attached.
            connect.shutdown()
            println("shut down: status ${connect.readStatus().hex()}")
            connect.detach()
            // shutdownNow interrupts a request still pending on the kernel thread, for example
            // after a timed-out get.
            kernel.shutdownNow()
        }
    }

    @Test
    fun handoff() {
        val app = RuntimeEnvironment.getApplication()
        // The component is the app's own package and HandoffService, so the bind below resolves to
        // the service started in this process.
        val server = AidlServers.Reader(app.packageName, HandoffService::class.java.name)
        // What the system does on a reader: the handoff service answers the bind.
        val binder = Robolectric.setupService(HandoffService::class.java).onBind(Intent())
        // Registers the service's binder for that component, so any bindService on it receives
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(server.packageName, server.className), binder)
        // onServiceConnected then runs inside bindService itself rather than later on the main
        // looper, so the client is connected before the next call.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)

        val loggerFactory = LoggerFactory()
        val statusManager = TerminalStatusManager()
        val controller = HandoffReaderController(
            handoffRpcClient = HandoffRpcClient(app),
            jackRabbitApiRequestFactory = JackRabbitApiRequestFactory(),
            remoteReaderRequestContextProvider = RemoteReaderRequestContextProvider(),
            callbackListenerFactory = { HandoffRpcCallbackListener { action, update -> println("update: $action, ${update.size} bytes") } },
            loggerFactory = loggerFactory,
            logger = loggerFactory.create("example"),
            terminalStatusManager = statusManager,
            readerAidlServer = server
        )
        // first() throws NoSuchElementException when discovery returns no readers.
        val reader = controller.discoverReaders("tok_example", null, 30).first()
        println("discovered: $reader")
        controller.connectReader(reader) {}
        val activation = controller.onActivateReader(reader, "tok_example", ConnectionConfiguration(failIfInUse = false))
        println("activated: session token ${activation.session_token}")
        // Marks the discovered reader active on the same status manager the controller was built
        // with.
        statusManager.activeReader = reader
        println("active reader: ${controller.getActiveReader().serialNumber}")

        // The amount is in the currency's smallest unit, so 1250 with "usd" is 12.50 US dollars.
        val intent = controller.onCreatePaymentIntent(PaymentIntentParameters(1250, "usd"), CreateConfiguration())
        println("created: $intent")
        // Bridges the two callbacks to one value: a collection completes it, a failure completes
        // it exceptionally, and the await below then rethrows that TerminalException.
        val collected = CompletableDeferred<PaymentMethodData>()
        // JackRabbitApiRequestFactory.collectPaymentMethod puts only the amount, the currency and
        // the intent id from these arguments into its request.
        controller.startPaymentCollection(
            amount = Amount(1250, "usd"), onPaymentCollected = { collected.complete(it) },
            onFailure = { collected.completeExceptionally(it) }, skipTipping = true, manualEntry = false,
            updatePaymentIntent = true, intentId = intent.id, tipEligibleAmount = null, computedPriorities = null,
            stripeAccountId = null, offlineDetails = null, enableCustomerCancellation = true, paymentIntent = null,
            requestDynamicCurrencyConversion = false, offlineBehavior = null, surchargeNotice = null, allowRedisplay = null
        )
        val data = runBlocking { collected.await() }
        println("collected: ${data.ipPaymentMethod}")
        // The intent from onCreatePaymentIntent carries no payment method data, so the collected
        // data is attached to a copy before confirming.
        println("confirmed: ${controller.confirmPayment(intent.copy(paymentMethodData = data), null, null)}")

        // A second intent of 3.00 US dollars, created only to be cancelled.
        val other = controller.onCreatePaymentIntent(PaymentIntentParameters(300, "usd"), CreateConfiguration())
        println("cancelled: ${controller.cancelPaymentIntent(other)}")
        // Only a TerminalException is caught and printed; any other exception still fails the
        // test.
        try {
            controller.clearReaderDisplay()
        } catch (e: TerminalException) {
            println("clearReaderDisplay: ${e.errorCode} (${e.message})")
        }
        controller.disconnectReader()
        println("disconnected")
    }

    @Test
    fun tracingAndSettings() {
        // use closes the server when the block ends, even if the call or takeRequest throws.
        MockWebServer().use { server ->
            server.start()
            // The response, a 200 with an empty body, is queued before the call so the server has
            // an answer ready.
            server.enqueue(MockResponse())
            val client = OkHttpClient.Builder()
                .addInterceptor(DistributedTracingInterceptor(TraceManager("sess_example")))
                .build()
            // close releases the response body; only the request the server received is checked.
            client.newCall(Request.Builder().url(server.url("/ping")).build()).execute().close()
            // takeRequest blocks until a request arrives, and the headers are read from what the
            // server got, so a header the interceptor didn't add prints as null.
            val headers = server.takeRequest().headers
            println("X-Stripe-Action-Id: ${headers["X-Stripe-Action-Id"]}, X-Stripe-Session-Id: ${headers["X-Stripe-Session-Id"]}")
        }
        // Only "wechat_pay" is enabled in the repository's configuration.
        val repository = DefaultSettingsRepository(LpmConfigPb(enabled_payment_method_types = listOf("wechat_pay")))
        // Every PaymentMethodType entry is filtered for an online collection without manual entry.
        val types = PaymentMethodType.entries.filterSupportedPaymentMethodTypes(
            repository, isOffline = false, manualEntry = false, logger = LoggerFactory().create("example")
        )
        println("supported payment method types: $types")
    }
}
