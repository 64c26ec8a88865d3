/*
 * Implements the remote reader controller by forwarding each terminal operation to a handoff
 * service through handoffRpcClient, naming ReaderService.HandoffService plus an action string and
 * building most request bodies with jackRabbitApiRequestFactory. Blocking operations create a
 * CompletableDeferred, hand it to an action-specific response listener, then park the calling
 * thread in runBlocking until that listener settles it. Collection operations instead return right
 * after sending and report later through onPaymentCollected, onDataCollected or onFailure
 * callbacks. Within this class the service is bound only in discoverReaders, the update listener
 * is installed in connectReader, and disconnectReader removes both. Activation stores the returned
 * session token in the shared request context provider.
 */
package com.stripe.stripeterminal.handoffclient

import com.stripe.core.aidlrpc.AidlServers
import com.stripe.core.aidlrpc.AidlServices.ReaderService
import com.stripe.currency.Amount
import com.stripe.jvmcore.crpcclient.CrpcClient
import com.stripe.jvmcore.logging.terminal.log.LoggerFactory
import com.stripe.jvmcore.logging.terminal.log.SimpleLogger
import com.stripe.jvmcore.terminal.requestfactories.JackRabbitApiRequestFactory
import com.stripe.kmpcore.jackrabbitclient.models.KmpCollectInputsParameters
import com.stripe.kmpcore.jackrabbitclient.models.KmpCollectInputsResult
import com.stripe.loggingmodels.ApplicationTrace
import com.stripe.loggingmodels.ApplicationTraceResult
import com.stripe.proto.api.sdk.ActivateTerminalResponse
import com.stripe.proto.api.sdk.CancelCollectDataRequest
import com.stripe.proto.api.sdk.CancelCollectDataResponse
import com.stripe.proto.api.sdk.CancelCollectPaymentMethodResponse
import com.stripe.proto.api.sdk.CancelConfirmInteracRefundResponse
import com.stripe.proto.api.sdk.CancelConfirmPaymentIntentResponse
import com.stripe.proto.api.sdk.CancelConfirmSetupIntentResponse
import com.stripe.proto.api.sdk.CancelPaymentIntentResponse
import com.stripe.proto.api.sdk.CancelSetupIntentResponse
import com.stripe.proto.api.sdk.CollectDataRequest
import com.stripe.proto.api.sdk.ConfirmInteracRefundResponse
import com.stripe.proto.api.sdk.ConfirmPaymentResponse
import com.stripe.proto.api.sdk.ConfirmSetupIntentResponse
import com.stripe.proto.api.sdk.CreatePaymentIntentResponse
import com.stripe.proto.api.sdk.CreateSetupIntentResponse
import com.stripe.proto.api.sdk.DiscoverReadersResponse
import com.stripe.proto.api.sdk.GetReaderSettingsResponse
import com.stripe.proto.api.sdk.OnPaymentMethodCollectedForPaymentIntentResponse
import com.stripe.proto.api.sdk.PrintToEmbeddedPrinterRequest
import com.stripe.proto.api.sdk.PrintToEmbeddedPrinterResponse
import com.stripe.proto.api.sdk.QueryCollectDataResponse
import com.stripe.proto.api.sdk.QueryPaymentMethodResponse
import com.stripe.proto.api.sdk.SetReaderSettingsResponse
import com.stripe.proto.model.rest.PaymentMethodOptions
import com.stripe.proto.model.sdk.PaymentMethod
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.AllowRedisplay
import com.stripe.stripeterminal.external.models.Cart
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.CreateConfiguration
import com.stripe.stripeterminal.external.models.OfflineBehavior
import com.stripe.stripeterminal.external.models.OfflineDetails
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderSettings
import com.stripe.stripeterminal.external.models.ReaderSettingsParameters
import com.stripe.stripeterminal.external.models.Refund
import com.stripe.stripeterminal.external.models.RefundParameters
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.SetupIntentCancellationParameters
import com.stripe.stripeterminal.external.models.SetupIntentOfflineDetails
import com.stripe.stripeterminal.external.models.SetupIntentParameters
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.common.TerminalStatusManager
import com.stripe.stripeterminal.internal.common.adapter.requireOnlineId
import com.stripe.stripeterminal.internal.common.crpc.RemoteReaderRequestContextProvider
import com.stripe.stripeterminal.internal.common.enum_.InternalDisconnectReason
import com.stripe.stripeterminal.internal.common.extensions.toOfflineBehaviorProto
import com.stripe.stripeterminal.internal.common.makers.PaymentMethodDataMaker
import com.stripe.stripeterminal.internal.common.makers.ReaderMaker
import com.stripe.stripeterminal.internal.common.proto.ProtoConverter
import com.stripe.stripeterminal.internal.common.remotereadercontrollers.RemoteReaderController
import com.stripe.stripeterminal.internal.models.PaymentMethodData
import javax.inject.Provider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/**
 * Remote reader controller for handoff mode. handoffRpcClient carries every request, and
 * jackRabbitApiRequestFactory builds most payloads. callbackListenerFactory is a Provider, so
 * connectReader takes a listener from it on each connect. remoteReaderRequestContextProvider is
 * typed as the generic CrpcClient interface but is cast in onActivateReader. terminalStatusManager
 * only answers getActiveReader. readerAidlServer is the binding target used by discoverReaders.
 * The logger goes to the superclass, and this class reads it back as logger.
 */
internal class HandoffReaderController(
    internal val handoffRpcClient: HandoffRpcClient,
    internal val jackRabbitApiRequestFactory: JackRabbitApiRequestFactory,
    private val remoteReaderRequestContextProvider: CrpcClient.CrpcRequestContextProvider,
    private val callbackListenerFactory: Provider<HandoffRpcCallbackListener>,
    internal val loggerFactory: LoggerFactory,
    logger: SimpleLogger<ApplicationTrace, ApplicationTraceResult>,
    private val terminalStatusManager: TerminalStatusManager,
    private val readerAidlServer: AidlServers.Reader
) : RemoteReaderController(logger) {

    override fun onActivateReader(
        reader: Reader,
        connectionToken: String,
        connectionConfiguration: ConnectionConfiguration
    ): ActivateTerminalResponse {
        logger.i(
            "onActivateReader",
            "reader" to reader
        )

        // The listener is handed this deferred and decodes the reply with
        // ActivateTerminalResponse.ADAPTER. Nothing else completes it, so the await below returns
        // only once the listener has acted.
        val result = CompletableDeferred<ActivateTerminalResponse>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "ACTIVATE_TERMINAL",
            request = jackRabbitApiRequestFactory.activateTerminal(
                connectionToken = connectionToken,
                failIfInUse = connectionConfiguration.failIfInUse
            ),
            listener = ActivateTerminalListener(result, ActivateTerminalResponse.ADAPTER, loggerFactory)
        )

        // Blocks the calling thread with no timeout. If the listener completes the deferred
        // exceptionally, await rethrows that exception here, and the token below is never set.
        val response = runBlocking { result.await() }

        (remoteReaderRequestContextProvider as RemoteReaderRequestContextProvider).setToken(response.session_token)

        // The response is returned unchanged after the token is stored, so callers see the same
        // session_token that was just saved.
        return response
    }

    override fun onCreatePaymentIntent(
        paymentIntentParameters: PaymentIntentParameters,
        createConfiguration: CreateConfiguration
    ): PaymentIntent {
        // Same blocking pattern as activation: the listener converts CreatePaymentIntentResponse
        // into the PaymentIntent that completes this deferred.
        val result = CompletableDeferred<PaymentIntent>()
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CREATE_JACK_RABBIT_PAYMENT_INTENT",
            request = jackRabbitApiRequestFactory.createPaymentIntent(
                paymentIntentParameters,
                createConfiguration
            ),
            listener = CreatePaymentIntentListener(
                result,
                CreatePaymentIntentResponse.ADAPTER,
                loggerFactory
            )
        )

        return runBlocking { result.await() }
    }

    override fun createSetupIntent(
        setupIntentParameters: SetupIntentParameters,
        createConfiguration: CreateConfiguration
    ): SetupIntent {
        logger.i("createSetupIntent")
        // The listener turns CreateSetupIntentResponse into the SetupIntent that completes this
        // deferred, and runBlocking below returns it.
        val result = CompletableDeferred<SetupIntent>()
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CREATE_JACK_RABBIT_SETUP_INTENT",
            request = jackRabbitApiRequestFactory.createSetupIntent(
                setupIntentParameters,
                createConfiguration
            ),
            listener = CreateSetupIntentListener(
                result,
                CreateSetupIntentResponse.ADAPTER,
                loggerFactory
            )
        )

        return runBlocking { result.await() }
    }

    override fun cancelCollectInteracRefundMethod() {
        logger.i("cancelCollectInteracRefundMethod")
        // The request body is the same one cancelCollectPaymentMethod sends, while the action
        // CANCEL_REFUND_COLLECT and a refund-specific listener set this call apart.
        val result = CompletableDeferred<CancelCollectPaymentMethodResponse>()
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CANCEL_REFUND_COLLECT",
            request = jackRabbitApiRequestFactory.cancelCollectPaymentMethod(),
            listener = CancelCollectInteracRefundMethodListener(
                result,
                CancelCollectPaymentMethodResponse.ADAPTER,
                loggerFactory
            )
        )
        // Waits only for the cancel acknowledgement. The response value is discarded, so success
        // just means the deferred completed normally.
        runBlocking { result.await() }
    }

    override fun cancelCollectPaymentMethod() {
        logger.i("cancelCollectPaymentMethod")
        // Cancels an in-flight COLLECT_PAYMENT_METHOD. The startPaymentCollection caller still
        // learns the outcome through its own callbacks, not through this call.
        val result = CompletableDeferred<CancelCollectPaymentMethodResponse>()
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CANCEL_COLLECT",
            request = jackRabbitApiRequestFactory.cancelCollectPaymentMethod(),
            listener = CancelCollectPaymentMethodListener(
                result,
                CancelCollectPaymentMethodResponse.ADAPTER,
                loggerFactory
            )
        )

        // Returns nothing, but still blocks until the service answers, so the caller knows the
        // cancel was processed before it proceeds.
        runBlocking { result.await() }
    }

    override fun cancelCollectSetupIntentPaymentMethod() {
        logger.i("cancelCollectSetupIntentPaymentMethod")
        // Uses the setup-intent cancel request and action, which differ from the payment cancel
        // above even though the response type is the same.
        val result = CompletableDeferred<CancelCollectPaymentMethodResponse>()
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CANCEL_SETUP_INTENT_COLLECT",
            request = jackRabbitApiRequestFactory.cancelSetupIntentPaymentMethod(),
            listener = CancelCollectSetupIntentPaymentMethodListener(
                result,
                CancelCollectPaymentMethodResponse.ADAPTER,
                loggerFactory
            )
        )

        runBlocking { result.await() }
    }

    /**
     * Handoff mode cannot drive the reader display. This throws synchronously with
     * UNSUPPORTED_OPERATION before any request is made.
     */
    override fun clearReaderDisplay() {
        throw TerminalException(
            TerminalErrorCode.UNSUPPORTED_OPERATION,
            "Clear reader display isn't yet supported with this type of reader"
        )
    }

    override fun confirmInteracRefund(refundParams: RefundParameters, paymentMethod: PaymentMethod, reason: String): Refund {
        logger.i("confirmInteracRefund")
        // The listener maps ConfirmInteracRefundResponse to a Refund. The refund parameters, card
        // payment method and reason all go into the one request.
        val result = CompletableDeferred<Refund>()
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CONFIRM_REFUND",
            request = jackRabbitApiRequestFactory.confirmInteracRefund(
                refundParams,
                paymentMethod,
                reason
            ),
            listener = ConfirmInteracRefundListener(
                result,
                ConfirmInteracRefundResponse.ADAPTER,
                loggerFactory
            )
        )

        return runBlocking { result.await() }
    }

    override fun cancelConfirmInteracRefund(callback: Callback) {
        logger.i("cancelConfirmInteracRefund")

        // The callback parameter is not touched here. This method only blocks until the
        // CANCEL_CONFIRM_REFUND acknowledgement arrives.
        val result = CompletableDeferred<CancelConfirmInteracRefundResponse>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CANCEL_CONFIRM_REFUND",
            request = jackRabbitApiRequestFactory.cancelConfirmInteracRefund(),
            listener = CancelConfirmInteracRefundListener(
                result,
                CancelConfirmInteracRefundResponse.ADAPTER,
                loggerFactory
            )
        )

        runBlocking { result.await() }
    }

    /**
     * Confirmation is already settled inside confirmPayment when its listener completes the
     * deferred, so nothing further is sent here.
     */
    override fun finishConfirmPayment() {
        // No-op
    }

    /**
     * Sends CONFIRM_PAYMENT and blocks until ConfirmPaymentListener completes the deferred. That
     * listener also receives this controller and the original paymentIntent, so it can build its
     * result from both.
     */
    override fun confirmPayment(paymentIntent: PaymentIntent, amountSurcharge: Long?, returnUrl: String?): PaymentIntent {
        logger.i("confirmPayment", "paymentIntent" to paymentIntent.id)
        // Completed by ConfirmPaymentListener with the confirmed PaymentIntent, or exceptionally,
        // in which case await rethrows.
        val result = CompletableDeferred<PaymentIntent>()
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CONFIRM_PAYMENT",
            request = jackRabbitApiRequestFactory.confirmPayment(
                clientSecret = paymentIntent.id,
                paymentMethod = paymentIntent.paymentMethodData?.let {
                    // A non-card method wins over the IP method. For example, data with both set
                    // sends nonCardPaymentMethod, data with only ipPaymentMethod sends that, and a
                    // null paymentMethodData sends null.
                    it.nonCardPaymentMethod ?: it.ipPaymentMethod
                },
                amountSurcharge = amountSurcharge,
                returnUrl = returnUrl,
                offlineDetails = paymentIntent.offlineDetails?.let {
                    // Offline details are converted to proto only when present, and a null value
                    // is passed through as null.
                    ProtoConverter.toProtoOfflineDetails(it)
                }
            ),
            listener = ConfirmPaymentListener(
                remoteReaderController = this,
                paymentIntent = paymentIntent,
                remoteReaderCompletionStep = result,
                responseAdapter = ConfirmPaymentResponse.ADAPTER,
                loggerFactory = loggerFactory
            )
        )

        return runBlocking { result.await() }
    }

    override fun cancelConfirmPaymentIntent(callback: Callback) {
        logger.i("cancelConfirmPaymentIntent")

        // As with the refund variant, the callback is not used. Completion is signalled only by
        // this method returning.
        val result = CompletableDeferred<CancelConfirmPaymentIntentResponse>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CANCEL_CONFIRM_PAYMENT_INTENT",
            request = jackRabbitApiRequestFactory.cancelConfirmPaymentIntent(),
            listener = CancelConfirmPaymentIntentListener(
                result,
                CancelConfirmPaymentIntentResponse.ADAPTER,
                loggerFactory
            )
        )

        runBlocking { result.await() }
    }

    override fun confirmSetupIntent(setupIntent: SetupIntent): SetupIntent {
        logger.i("confirmSetupIntent")
        // The setup intent's id is sent as clientSecret, mirroring confirmPayment. The listener
        // maps ConfirmSetupIntentResponse back to a SetupIntent.
        val result = CompletableDeferred<SetupIntent>()
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CONFIRM_SETUP_INTENT",
            request = jackRabbitApiRequestFactory.confirmSetupIntent(
                clientSecret = setupIntent.id,
                offlineDetails = setupIntent.offlineDetails?.let {
                    // Converted only when the setup intent carries offline details, and otherwise
                    // null is sent.
                    ProtoConverter.toProtoOfflineDetails(it)
                }
            ),
            listener = ConfirmSetupIntentListener(
                result,
                ConfirmSetupIntentResponse.ADAPTER,
                loggerFactory
            )
        )

        return runBlocking { result.await() }
    }

    override fun cancelConfirmSetupIntent(callback: Callback) {
        logger.i("cancelConfirmSetupIntent")

        // Blocks until the CANCEL_CONFIRM_SETUP_INTENT acknowledgement. The callback argument is
        // not invoked here.
        val result = CompletableDeferred<CancelConfirmSetupIntentResponse>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CANCEL_CONFIRM_SETUP_INTENT",
            request = jackRabbitApiRequestFactory.cancelConfirmSetupIntent(),
            listener = CancelConfirmSetupIntentListener(
                result,
                CancelConfirmSetupIntentResponse.ADAPTER,
                loggerFactory
            )
        )

        runBlocking { result.await() }
    }

    /**
     * Nothing is sent to the reader. Connecting only registers a fresh update listener from the
     * Provider, so later pushed updates for HandoffService reach it. disconnectCallback is not
     * stored here.
     */
    override fun connectReader(reader: Reader, disconnectCallback: (reason: InternalDisconnectReason) -> Unit) {
        logger.i("connectReader", "reader" to reader)

        handoffRpcClient.setUpdateListener(
            ReaderService.HandoffService,
            callbackListenerFactory.get()
        )
    }

    /**
     * Unregisters the update listener before unbinding, so no update is dispatched to a listener
     * whose service binding is already gone.
     */
    override fun disconnectReader() {
        logger.i("disconnectReader")

        handoffRpcClient.clearUpdateListener(ReaderService.HandoffService)
        handoffRpcClient.unbindFromService()
    }

    /**
     * Discovers connectable readers
     */
    override fun discoverReaders(connectionToken: String, location: String?, timeoutInSeconds: Int): List<Reader> {
        logger.i(
            "discoverReaders",
            "location" to location,
            "readerAidlServer" to readerAidlServer
        )
        // The only place in this class that binds to the service, so each discovery also
        // (re)establishes the binding that every later makeRequest here relies on.
        handoffRpcClient.bindToService(readerAidlServer)
        val result = CompletableDeferred<DiscoverReadersResponse>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "DISCOVER_READERS",
            request = jackRabbitApiRequestFactory.discoverReaders(connectionToken, location),
            listener = DiscoverReadersListener(
                result,
                DiscoverReadersResponse.ADAPTER,
                loggerFactory
            )
        )

        // Blocks until DiscoverReadersListener settles. The location is the only filter passed in.
        // timeoutInSeconds is not forwarded to the request or used to bound this wait.
        val response = runBlocking { result.await() }
        // Readers that ReaderMaker cannot build are dropped, not reported. For example, three
        // discovered entries with one unconvertible yield a two-element list, and an empty
        // response yields an empty list.
        return response.discoveredReaders.mapNotNull(ReaderMaker::fromDiscoveredReader)
    }

    /**
     * Handoff mode cannot show a cart on the reader. This always throws UNSUPPORTED_OPERATION
     * without contacting the service.
     */
    override fun setReaderDisplay(cart: Cart) {
        throw TerminalException(
            TerminalErrorCode.UNSUPPORTED_OPERATION,
            "Set reader display isn't yet supported with this type of reader"
        )
    }

    override fun setReaderSettings(params: ReaderSettingsParameters): ReaderSettings {
        // Returns whatever the superclass guard returns. The RPC inside runs only if that guard
        // invokes the block, and the block's last expression is the awaited ReaderSettings.
        return assertReaderSettingsIsSupported {
            logger.i("setReaderSettings")
            val result = CompletableDeferred<ReaderSettings>()
            handoffRpcClient.makeRequest(
                serviceName = ReaderService.HandoffService,
                actionName = "SET_READER_SETTINGS",
                request = jackRabbitApiRequestFactory.setReaderSettings(params),
                listener = SetReaderSettingsListener(
                    remoteReaderCompletionStep = result,
                    remoteReaderController = this,
                    responseAdapter = SetReaderSettingsResponse.ADAPTER,
                    loggerFactory = loggerFactory
                )
            )
            runBlocking { result.await() }
        }
    }
    override fun getReaderSettings(): ReaderSettings {
        // Same guard as setReaderSettings. The listener receives this controller alongside the
        // deferred it must complete.
        return assertReaderSettingsIsSupported {
            logger.i("getReaderSettings")
            val result = CompletableDeferred<ReaderSettings>()
            handoffRpcClient.makeRequest(
                serviceName = ReaderService.HandoffService,
                actionName = "GET_READER_SETTINGS",
                request = jackRabbitApiRequestFactory.getReaderSettings(),
                listener = GetReaderSettingsListener(
                    remoteReaderCompletionStep = result,
                    remoteReaderController = this,
                    responseAdapter = GetReaderSettingsResponse.ADAPTER,
                    loggerFactory = loggerFactory
                )
            )
            runBlocking { result.await() }
        }
    }

    /**
     * Non-blocking: it sends COLLECT_PAYMENT_METHOD and returns at once. The outcome arrives later
     * through onPaymentCollected or onFailure, which StartPaymentCollectionListener invokes when
     * it decodes a QueryPaymentMethodResponse.
     */
    override fun startPaymentCollection(
        amount: Amount,
        onPaymentCollected: (PaymentMethodData) -> Unit,
        onFailure: (TerminalException) -> Unit,
        skipTipping: Boolean,
        manualEntry: Boolean,
        updatePaymentIntent: Boolean,
        intentId: String?,
        tipEligibleAmount: Amount?,
        computedPriorities: List<PaymentMethodOptions.RoutingPriority>?,
        stripeAccountId: String?,
        offlineDetails: OfflineDetails?,
        enableCustomerCancellation: Boolean,
        paymentIntent: com.stripe.proto.model.rest.PaymentIntent?,
        requestDynamicCurrencyConversion: Boolean,
        offlineBehavior: OfflineBehavior?,
        surchargeNotice: String?,
        allowRedisplay: AllowRedisplay?
    ) {
        logger.i(
            "startPaymentCollection",
            "intentId" to intentId,
            "updatePaymentIntent" to updatePaymentIntent,
            "enableCustomerCancellation" to enableCustomerCancellation,
            "offlineDetails" to offlineDetails,
            "offlineBehavior" to offlineBehavior
        )
        // Optional values are converted only when non-null. For example, a null offlineBehavior
        // sends null rather than a default proto, and the same holds for offlineDetails and
        // allowRedisplay.
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "COLLECT_PAYMENT_METHOD",
            request = jackRabbitApiRequestFactory.collectPaymentMethod(
                amount = amount,
                skipTipping = skipTipping,
                manualEntry = manualEntry,
                updatePaymentIntent = updatePaymentIntent,
                paymentIntentId = intentId,
                tipEligibleAmount = tipEligibleAmount,
                computedPriorities = computedPriorities,
                stripeAccount = stripeAccountId,
                offlineDetails = offlineDetails?.let { ProtoConverter.toProtoOfflineDetails(it) },
                enableCustomerCancellation = enableCustomerCancellation,
                paymentIntent = paymentIntent,
                requestDynamicCurrencyConversion = requestDynamicCurrencyConversion,
                offlineBehavior = offlineBehavior?.toOfflineBehaviorProto(),
                surchargeNotice = surchargeNotice,
                allowRedisplay = allowRedisplay?.let { ProtoConverter.toProtoAllowRedisplay(it) }
            ),
            listener = StartPaymentCollectionListener(
                remoteReaderController = this,
                updatePaymentIntent = updatePaymentIntent,
                offlineDetails = offlineDetails,
                expectedPaymentIntentOfflineBehavior = offlineBehavior,
                onPaymentCollected = onPaymentCollected,
                onFailure = onFailure,
                responseAdapter = QueryPaymentMethodResponse.ADAPTER,
                loggerFactory = loggerFactory,
                expectedIntentId = intentId
            )
        )
    }

    /**
     * Non-blocking counterpart for an existing intent. The intentId is required, unlike in
     * startPaymentCollection, and results flow only through the two callbacks.
     */
    override fun resumeCollectPaymentMethod(
        intentId: String,
        offlineDetails: OfflineDetails?,
        onPaymentCollected: (PaymentMethodData) -> Unit,
        onFailure: (TerminalException) -> Unit
    ) {
        logger.i(
            "resumeCollectPaymentMethod",
            "intentId" to intentId,
            "offlineDetails" to offlineDetails
        )
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "RESUME_COLLECT_PAYMENT_METHOD",
            request = jackRabbitApiRequestFactory.resumeCollectPaymentMethod(
                intentId,
                offlineDetails?.let { ProtoConverter.toProtoOfflineDetails(it) }
            ),
            listener = ResumeCollectPaymentMethodListener(
                onPaymentCollected = onPaymentCollected,
                remoteReaderController = this,
                expectedOfflineDetails = offlineDetails,
                onFailure = onFailure,
                responseAdapter = QueryPaymentMethodResponse.ADAPTER,
                loggerFactory = loggerFactory
            )
        )
    }

    /**
     * Non-blocking refund collection. Either chargeId or paymentIntentId may be null, and both are
     * passed through as given for the service to interpret.
     */
    override fun startInteracRefund(
        amount: Amount,
        chargeId: String?,
        paymentIntentId: String?,
        enableCustomerCancellation: Boolean,
        onPaymentCollected: (PaymentMethodData) -> Unit,
        onFailure: (TerminalException) -> Unit
    ) {
        logger.i(
            "startInteracRefund",
            "chargeId" to chargeId,
            "paymentIntentId" to paymentIntentId,
            "amount" to amount,
            "enableCustomerCancellation" to enableCustomerCancellation
        )
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "COLLECT_REFUND_PAYMENT_METHOD",
            request = jackRabbitApiRequestFactory.collectInteracRefundMethod(
                amount = amount,
                paymentIntentId = paymentIntentId,
                chargeId = chargeId,
                enableCustomerCancellation = enableCustomerCancellation
            ),
            listener = StartInteracRefundListener(
                onPaymentCollected = onPaymentCollected,
                remoteReaderController = this,
                onFailure = onFailure,
                responseAdapter = QueryPaymentMethodResponse.ADAPTER,
                loggerFactory = loggerFactory
            )
        )
    }

    /**
     * Non-blocking setup-intent collection. setupIntent is the only non-null model in the request,
     * while the optional offline and redisplay values become null when absent.
     */
    override fun startSetupIntentPaymentCollection(
        intentId: String?,
        enableCustomerCancellation: Boolean,
        manualEntry: Boolean,
        offlineDetails: SetupIntentOfflineDetails?,
        offlineBehavior: OfflineBehavior?,
        allowRedisplay: AllowRedisplay?,
        setupIntent: com.stripe.proto.model.rest.SetupIntent,
        onPaymentCollected: (PaymentMethodData) -> Unit,
        onFailure: (TerminalException) -> Unit
    ) {
        logger.i(
            "startSetupIntentPaymentCollection",
            "intentId" to intentId,
            "enableCustomerCancellation" to enableCustomerCancellation
        )
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "COLLECT_SETUP_INTENT_PAYMENT_METHOD",
            request = jackRabbitApiRequestFactory.collectSetupIntentPaymentMethod(
                intentId = intentId,
                enableCustomerCancellation = enableCustomerCancellation,
                manualEntry = manualEntry,
                offlineDetails = offlineDetails?.let { ProtoConverter.toProtoOfflineDetails(it) },
                offlineBehavior = offlineBehavior?.toOfflineBehaviorProto(),
                allowRedisplay = allowRedisplay?.let { ProtoConverter.toProtoAllowRedisplay(it) },
                setupIntent = setupIntent
            ),
            listener = StartSetupIntentPaymentCollectionListener(
                onPaymentCollected = onPaymentCollected,
                remoteReaderController = this,
                onFailure = onFailure,
                responseAdapter = QueryPaymentMethodResponse.ADAPTER,
                loggerFactory = loggerFactory
            )
        )
    }

    /**
     * Blocks until CancelPaymentIntentListener completes the deferred with the canceled
     * PaymentIntent.
     */
    override fun cancelPaymentIntent(paymentIntent: PaymentIntent): PaymentIntent {
        logger.i("cancelPaymentIntent")
        val result = CompletableDeferred<PaymentIntent>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CANCEL_PAYMENT_INTENT",
            request = jackRabbitApiRequestFactory.cancelPaymentIntent(
                paymentIntent.requireOnlineId()
            ),
            listener = CancelPaymentIntentListener(
                result,
                CancelPaymentIntentResponse.ADAPTER,
                loggerFactory
            )
        )

        return runBlocking { result.await() }
    }

    override fun cancelSetupIntent(intent: SetupIntent, params: SetupIntentCancellationParameters): SetupIntent {
        logger.i("cancelSetupIntent")
        val result = CompletableDeferred<SetupIntent>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CANCEL_SETUP_INTENT",
            request = jackRabbitApiRequestFactory.cancelSetupIntent(
                intent.requireOnlineId(),
                params
            ),
            listener = CancelSetupIntentListener(
                result,
                CancelSetupIntentResponse.ADAPTER,
                loggerFactory
            )
        )

        return runBlocking { result.await() }
    }

    /**
     * Notifies the service that a payment method was collected, using action
     * ON_PAYMENT_INTENT_UPDATED, and blocks until it is acknowledged. The response body is
     * discarded.
     */
    override fun onPaymentMethodCollectedForPaymentIntent() {
        val result = CompletableDeferred<OnPaymentMethodCollectedForPaymentIntentResponse>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "ON_PAYMENT_INTENT_UPDATED",
            request = jackRabbitApiRequestFactory.onPaymentMethodCollectedForPaymentIntent(),
            listener = OnPaymentMethodCollectedForPaymentIntentListener(
                result,
                OnPaymentMethodCollectedForPaymentIntentResponse.ADAPTER,
                loggerFactory
            )
        )

        runBlocking { result.await() }
    }

    /**
     * Answered locally from TerminalStatusManager rather than by querying the handoff service.
     */
    override fun getActiveReader(): Reader {
        return terminalStatusManager.activeReader
    }

    /**
     * Input collection is unavailable in handoff mode, so both this method and its cancel throw
     * UNSUPPORTED_OPERATION immediately.
     */
    override fun collectInputs(
        kmpCollectInputsParameters: KmpCollectInputsParameters
    ): KmpCollectInputsResult {
        throw TerminalException(
            TerminalErrorCode.UNSUPPORTED_OPERATION,
            "Collect inputs not supported in handoff mode"
        )
    }

    override fun cancelCollectInputs() {
        throw TerminalException(
            TerminalErrorCode.UNSUPPORTED_OPERATION,
            "Collect inputs not supported in handoff mode"
        )
    }

    /**
     * Non-blocking. Unlike most calls here, the request is built directly as a CollectDataRequest
     * proto instead of through jackRabbitApiRequestFactory, and results arrive via onDataCollected
     * or onFailure.
     */
    override fun collectData(
        type: CollectDataRequest.CollectDataType,
        enableCustomerCancellation: Boolean,
        onDataCollected: (RemoteReaderController.CollectedDataResult) -> Unit,
        onFailure: (TerminalException) -> Unit
    ) {
        logger.i(
            "collectData",
            "type" to type,
            "enableCustomerCancellation" to enableCustomerCancellation
        )
        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "COLLECT_DATA",
            request = CollectDataRequest(
                type = type,
                enable_customer_cancellation = enableCustomerCancellation
            ),
            listener = CollectDataListener(
                onDataCollected = onDataCollected,
                onFailure = onFailure,
                responseAdapter = QueryCollectDataResponse.ADAPTER,
                loggerFactory = loggerFactory
            )
        )
    }

    override fun cancelCollectData() {
        logger.i("cancelCollectData")
        // Blocks until the cancel is acknowledged. The earlier collectData caller hears about the
        // cancellation through its own callbacks, not through this return.
        val result = CompletableDeferred<CancelCollectDataResponse>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "CANCEL_COLLECT_DATA",
            request = CancelCollectDataRequest(),
            listener = CancelCollectDataListener(
                remoteReaderCompletionStep = result,
                responseAdapter = CancelCollectDataResponse.ADAPTER,
                loggerFactory = loggerFactory
            )
        )
        runBlocking { result.await() }
    }

    /**
     * The caller's proto request is sent as is, with no factory step, and the listener's response
     * is returned after blocking.
     */
    override fun printToEmbeddedPrinter(request: PrintToEmbeddedPrinterRequest): PrintToEmbeddedPrinterResponse {
        logger.i("printToEmbeddedPrinter")
        val result = CompletableDeferred<PrintToEmbeddedPrinterResponse>()

        handoffRpcClient.makeRequest(
            serviceName = ReaderService.HandoffService,
            actionName = "PRINT_TO_EMBEDDED_PRINTER",
            request = request,
            listener = PrintToEmbeddedPrinterListener(
                remoteReaderCompletionStep = result,
                responseAdapter = PrintToEmbeddedPrinterResponse.ADAPTER,
                loggerFactory = loggerFactory
            )
        )

        return runBlocking { result.await() }
    }

    /**
     * An internal member extension, so it can only be called with this controller in scope as a
     * dispatch receiver. A missing payment_method becomes an empty PaymentMethod rather than null.
     * For example, an offline response with both fields set yields data with the method and a null
     * intent.
     */
    internal fun QueryPaymentMethodResponse.newIpData(isOffline: Boolean): PaymentMethodData {
        return PaymentMethodDataMaker.newIpData(
            ipPaymentMethod = payment_method ?: PaymentMethod(),
            // If this was collected offline, discard the PI
            paymentIntent = if (isOffline) null else payment_intent
        )
    }
}
