/*
 * Runs HandoffReaderController against an in-process HandoffService through a real
 * HandoffRpcClient, with Robolectric routing bindService to that service's binder. Most tests
 * first call connect, which discovers, connects and activates the single reader at tml_main and
 * records it in the TerminalStatusManager. Each test then drives one flow end to end: payments,
 * setup intents, Interac refunds, settings, data and printing, unsupported calls, and errors from
 * the service. collect turns callback-style collections into a Result, and failure turns
 * synchronous throws into their error code.
 */
package com.stripe.stripeterminal.handoffclient

import android.content.ComponentName
import android.content.Intent
import com.stripe.core.aidlrpc.AidlServers
import com.stripe.currency.Amount
import com.stripe.handoffservice.HandoffService
import com.stripe.jvmcore.logging.terminal.log.LoggerFactory
import com.stripe.jvmcore.terminal.requestfactories.JackRabbitApiRequestFactory
import com.stripe.kmpcore.jackrabbitclient.models.KmpCollectInputsParameters
import com.stripe.proto.api.sdk.CollectDataRequest
import com.stripe.proto.api.sdk.DiscoveredReader
import com.stripe.proto.api.sdk.PrintToEmbeddedPrinterRequest
import com.stripe.proto.model.sdk.PaymentMethod
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.*
import com.stripe.stripeterminal.internal.common.TerminalStatusManager
import com.stripe.stripeterminal.internal.common.crpc.RemoteReaderRequestContextProvider
import com.stripe.stripeterminal.internal.models.PaymentMethodData
import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandoffReaderControllerTest {
    /**
     * The component that bindService is pointed at; setUp ties it to the fake service's binder.
     */
    private val server = AidlServers.Reader("com.stripe.handoffservice", HandoffService::class.java.name)
    private val statusManager = TerminalStatusManager()
    private val contextProvider = RemoteReaderRequestContextProvider()
    /**
     * Synchronized because updates arrive on HandoffRpcClient's handler thread while the test
     * thread reads them.
     */
    private val updates = Collections.synchronizedList(mutableListOf<String>())
    private val callback = object : Callback {}
    /**
     * 1000 in usd, the amount used by every collection in these tests.
     */
    private val usd = Amount(1000, "usd")
    private lateinit var controller: HandoffReaderController

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        val binder = Robolectric.setupService(HandoffService::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(server.packageName, server.className), binder)
        // Makes onServiceConnected run inside bindService, so the service is connected before any
        // request and nothing waits in the client's queue.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        val loggerFactory = LoggerFactory()
        controller = HandoffReaderController(
            handoffRpcClient = HandoffRpcClient(app),
            jackRabbitApiRequestFactory = JackRabbitApiRequestFactory(),
            remoteReaderRequestContextProvider = contextProvider,
            callbackListenerFactory = { HandoffRpcCallbackListener { action, _ -> updates += action } },
            loggerFactory = loggerFactory,
            logger = loggerFactory.create("test"),
            terminalStatusManager = statusManager,
            readerAidlServer = server
        )
    }

    @After
    fun tearDown() {
        // Removes readers that tests added to the shared static list, so later tests still find
        // exactly one reader at tml_main.
        HandoffService.readers.removeAll { it.location_id == "tml_test" }
    }

    private fun connect(): Reader {
        // single fails the test unless exactly one reader is found at tml_main.
        val reader = controller.discoverReaders("tok", "tml_main", 10).single()
        controller.connectReader(reader) {}
        controller.onActivateReader(reader, "tok", ConnectionConfiguration(failIfInUse = true))
        // The controller's reader checks read this manager, as the settings test shows by changing
        // it afterwards.
        statusManager.activeReader = reader
        return reader
    }

    private fun collect(start: ((PaymentMethodData) -> Unit, (TerminalException) -> Unit) -> Unit): Result<PaymentMethodData> {
        val done = CompletableDeferred<Result<PaymentMethodData>>()
        // Whichever callback fires first completes the result; a later call of the other does
        // nothing, because the deferred is already complete.
        start({ done.complete(Result.success(it)) }, { done.complete(Result.failure(it)) })
        // Fails with a timeout after 5 s if neither callback ever fires.
        return runBlocking { withTimeout(5000) { done.await() } }
    }

    /**
     * Runs a payment collection with fixed options; only the intent id and offline details vary.
     */
    private fun collectPayment(intentId: String?, offlineDetails: OfflineDetails? = null) = collect { collected, failed ->
        controller.startPaymentCollection(
            usd, collected, failed, skipTipping = true, manualEntry = false, updatePaymentIntent = true,
            intentId = intentId, tipEligibleAmount = null, computedPriorities = null, stripeAccountId = null,
            offlineDetails = offlineDetails, enableCustomerCancellation = true, paymentIntent = null,
            requestDynamicCurrencyConversion = false, offlineBehavior = null, surchargeNotice = null, allowRedisplay = null
        )
    }

    private fun failure(block: () -> Any?): TerminalErrorCode =
        try {
            block()
            // An AssertionError is not a TerminalException, so it escapes the catch and fails the
            // test.
            throw AssertionError("no TerminalException")
        } catch (e: TerminalException) {
            e.errorCode
        }

    @Test
    fun discoverReadersDropsReadersItCannotConvert() {
        HandoffService.readers += DiscoveredReader(serial_number = "", location_id = "tml_test")
        HandoffService.readers += DiscoveredReader(serial_number = "HANDOFF-0002", location_id = "tml_test")
        // The reader with an empty serial number is left out, and only the valid one comes back.
        assertEquals(listOf("HANDOFF-0002"), controller.discoverReaders("tok", "tml_test", 10).map { it.serialNumber })
    }

    @Test
    fun connectActivatesAndDisconnectStopsUpdates() {
        val reader = connect()
        // For the connection token "tok", the fake service's activation installs "sess_tok" as the
        // request token.
        assertEquals("sess_tok", contextProvider.getToken())
        assertEquals(reader, controller.getActiveReader())
        collectPayment(null).getOrThrow()
        assertEquals(listOf("COLLECT_PAYMENT_METHOD"), updates.toList())

        controller.disconnectReader()
        // After disconnect, a collection fails with NOT_CONNECTED_TO_READER, the code
        // HandoffRpcClient gives requests it cannot send.
        assertEquals(TerminalErrorCode.NOT_CONNECTED_TO_READER, (collectPayment(null).exceptionOrNull() as TerminalException).errorCode)
        // Still one update, so nothing pushed after the disconnect was delivered.
        assertEquals(1, updates.size)
    }

    @Test
    fun paymentIsCreatedCollectedAndConfirmed() {
        connect()
        val intent = controller.onCreatePaymentIntent(PaymentIntentParameters(1000, "usd"), CreateConfiguration())
        val data = collectPayment(intent.id).getOrThrow()
        assertEquals(intent.id, data.paymentIntent!!.id)
        controller.onPaymentMethodCollectedForPaymentIntent()
        val confirmed = controller.confirmPayment(intent.copy(paymentMethodData = data), 50, null)
        // The confirmed amount is the intent's 1000 plus the surcharge of 50, 1050, and the
        // paymentMethodId is the collected card's id.
        assertEquals(listOf("succeeded", 1050L, data.ipPaymentMethod.id, null),
            listOf(confirmed.status, confirmed.amount, confirmed.paymentMethodId, confirmed.offlineDetails))

        val other = controller.onCreatePaymentIntent(PaymentIntentParameters(700, "eur"), CreateConfiguration())
        // Resuming collection by id returns the second intent, for 700 eur.
        assertEquals(other.id, collect { ok, failed -> controller.resumeCollectPaymentMethod(other.id!!, null, ok, failed) }.getOrThrow().paymentIntent!!.id)
        controller.cancelCollectPaymentMethod()
        controller.cancelConfirmPaymentIntent(callback)
        assertEquals("canceled", controller.cancelPaymentIntent(other).status)
    }

    @Test
    fun confirmSendsTheNonCardMethodFirstAndOfflineDetailsOnlyWhenPresent() {
        connect()
        val intent = controller.onCreatePaymentIntent(PaymentIntentParameters(1000, "usd"), CreateConfiguration())
        val both = PaymentMethodData(PaymentMethod("pm_card", "card_present"), PaymentMethod("pm_wechat", "wechat_pay"))
        val offline = OfflineDetails(storedAtMs = 42, requiresUpload = true)
        val confirmed = controller.confirmPayment(intent.copy(paymentMethodData = both, offlineDetails = offline), null, null)
        // With both a card and a non-card method, the non-card method's id is the one confirmed.
        assertEquals("pm_wechat", confirmed.paymentMethodId)
        assertEquals(offline, confirmed.offlineDetails)
        // An intent without paymentMethodData cannot be confirmed.
        assertEquals(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, failure { controller.confirmPayment(intent, null, null) })

        // A collection that carries offline details returns no intent.
        assertNull(collectPayment(intent.id, offline).getOrThrow().paymentIntent)
        // INVALID_REQUIRED_PARAMETER here is the code requireOnlineId throws for an intent without
        // an id.
        assertEquals(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, failure { controller.cancelPaymentIntent(intent.copy(id = null)) })
    }

    @Test
    fun setupIntentIsCreatedCollectedConfirmedAndCancelled() {
        connect()
        val intent = controller.createSetupIntent(SetupIntentParameters(), CreateConfiguration())
        val data = collect { ok, failed ->
            controller.startSetupIntentPaymentCollection(intent.id, true, false, null, null, AllowRedisplay.ALWAYS,
                com.stripe.proto.model.rest.SetupIntent(id = intent.id!!), ok, failed)
        }.getOrThrow()
        val offline = SetupIntentOfflineDetails(storedAtMs = 7, requiresUpload = false)
        val confirmed = controller.confirmSetupIntent(intent.copy(offlineDetails = offline))
        // Offline details given at confirm come back on the confirmed setup intent unchanged, here
        // 7 ms and no upload.
        assertEquals(listOf("succeeded", data.ipPaymentMethod.id, offline), listOf(confirmed.status, confirmed.paymentMethodId, confirmed.offlineDetails))
        controller.cancelCollectSetupIntentPaymentMethod()
        controller.cancelConfirmSetupIntent(callback)
        val other = controller.createSetupIntent(SetupIntentParameters(), CreateConfiguration())
        assertEquals("canceled", controller.cancelSetupIntent(other, SetupIntentCancellationParameters()).status)
        assertEquals(TerminalErrorCode.INVALID_REQUIRED_PARAMETER,
            failure { controller.cancelSetupIntent(other.copy(id = null), SetupIntentCancellationParameters()) })
    }

    @Test
    fun interacRefundIsCollectedAndConfirmed() {
        connect()
        val method = collect { ok, failed -> controller.startInteracRefund(usd, "ch_1", null, false, ok, failed) }
            .getOrThrow().ipPaymentMethod
        assertEquals("interac_present", method.type)
        // The refund's amount and currency come from RefundParameters, 400 cad, not from the 1000
        // usd collected.
        val refund = controller.confirmInteracRefund(RefundParameters("ch_1", 400, "cad"), method, "returned")
        assertEquals(listOf(400L, "cad", "succeeded"), listOf(refund.amount, refund.currency, refund.status))
        controller.cancelCollectInteracRefundMethod()
        controller.cancelConfirmInteracRefund(callback)
    }

    @Test
    fun readerSettingsNeedAReaderThatSupportsThem() {
        val reader = connect()
        assertEquals(ReaderSettings(reader.serialNumber, true), controller.setReaderSettings(ReaderSettingsParameters(true)))
        assertEquals(ReaderSettings(reader.serialNumber, true), controller.getReaderSettings())
        // Swaps in a copy without settings support; UNSUPPORTED_OPERATION is what
        // assertReaderSettingsIsSupported throws.
        statusManager.activeReader = reader.copy(supportsReaderSettings = false)
        assertEquals(TerminalErrorCode.UNSUPPORTED_OPERATION, failure { controller.getReaderSettings() })
    }

    @Test
    fun dataIsCollectedAndPrinted() {
        connect()
        val done = CompletableDeferred<String>()
        controller.collectData(CollectDataRequest.CollectDataType.MAGSTRIPE, true, { done.complete(it.stripeId) }, { done.completeExceptionally(it) })
        assertTrue(runBlocking { withTimeout(5000) { done.await() } }.startsWith("magstripe_"))
        controller.cancelCollectData()
        // "hello" is five UTF-8 bytes, so five bytes are printed.
        assertEquals(5, controller.printToEmbeddedPrinter(PrintToEmbeddedPrinterRequest("hello".encodeUtf8())).printed_bytes)
    }

    @Test
    fun unsupportedOperationsThrow() {
        // Display and input calls each throw UNSUPPORTED_OPERATION instead of reaching the
        // service.
        listOf(
            { controller.clearReaderDisplay() },
            { controller.setReaderDisplay(Cart()) },
            { controller.collectInputs(KmpCollectInputsParameters()) },
            { controller.cancelCollectInputs() }
        ).forEach { assertEquals(TerminalErrorCode.UNSUPPORTED_OPERATION, failure(it)) }
    }

    @Test
    fun failuresOfTheServiceReachTheCaller() {
        connect()
        val unknown = PaymentIntent(id = "pi_unknown", amount = 1, currency = "usd", status = "requires_payment_method")
        // An intent the service doesn't know fails with INVALID_REQUIRED_PARAMETER, both as a
        // thrown exception here and through the collection's onFailure next.
        assertEquals(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, failure { controller.cancelPaymentIntent(unknown) })
        assertEquals(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, (collectPayment("pi_unknown").exceptionOrNull() as TerminalException).errorCode)
        // An empty print request also fails with INVALID_REQUIRED_PARAMETER.
        assertEquals(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, failure { controller.printToEmbeddedPrinter(PrintToEmbeddedPrinterRequest()) })
    }
}
