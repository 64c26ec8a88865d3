/*
 * Declares every operation that a reader driven through a remote service must support, plus a
 * guard shared by the settings calls. Blocking operations return their result or throw
 * TerminalException. Collections that wait on the customer return nothing and report through
 * success and failure callbacks instead. Payments, setup intents and Interac refunds each have
 * their own collect, confirm and cancel calls.
 */
package com.stripe.stripeterminal.internal.common.remotereadercontrollers

import com.stripe.currency.Amount
import com.stripe.jvmcore.logging.terminal.log.SimpleLogger
import com.stripe.kmpcore.jackrabbitclient.models.KmpCollectInputsParameters
import com.stripe.kmpcore.jackrabbitclient.models.KmpCollectInputsResult
import com.stripe.loggingmodels.ApplicationTrace
import com.stripe.loggingmodels.ApplicationTraceResult
import com.stripe.proto.api.sdk.ActivateTerminalResponse
import com.stripe.proto.api.sdk.CollectDataRequest
import com.stripe.proto.api.sdk.PrintToEmbeddedPrinterRequest
import com.stripe.proto.api.sdk.PrintToEmbeddedPrinterResponse
import com.stripe.proto.model.rest.PaymentMethodOptions
import com.stripe.proto.model.sdk.PaymentMethod
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.models.*
import com.stripe.stripeterminal.internal.common.enum_.InternalDisconnectReason
import com.stripe.stripeterminal.internal.models.PaymentMethodData

/** A reader that the SDK drives from afar: every reader operation that a controller must carry out. */
abstract class RemoteReaderController(
    protected val logger: SimpleLogger<ApplicationTrace, ApplicationTraceResult>
) {
    /** What a data collection read from the customer. */
    data class CollectedDataResult(val stripeId: String)

    /** Runs [block] only when the active reader supports reader settings. */
    protected fun <T> assertReaderSettingsIsSupported(block: () -> T): T {
        /**
         * The reader comes from getActiveReader, so each implementation decides what is active;
         * anything getActiveReader throws, such as with no reader connected, reaches the caller
         * unchanged.
         */
        if (!getActiveReader().supportsReaderSettings) {
            // Thrown before block runs, so the operation is never attempted on a reader without
            // settings support.
            throw TerminalException(
                TerminalErrorCode.UNSUPPORTED_OPERATION,
                "Reader settings aren't supported by this reader"
            )
        }
        /**
         * block's result or exception passes straight through; the guard adds no handling of its
         * own.
         */
        return block()
    }

    abstract fun discoverReaders(connectionToken: String, location: String?, timeoutInSeconds: Int): List<Reader>
    /**
     * A disconnect's reason reaches disconnectCallback as an InternalDisconnectReason rather than
     * through a return value.
     */
    abstract fun connectReader(reader: Reader, disconnectCallback: (reason: InternalDisconnectReason) -> Unit)
    /**
     * connectionConfiguration carries the caller's connection options, such as failIfInUse, and
     * the service's ActivateTerminalResponse is returned as is.
     */
    abstract fun onActivateReader(
        reader: Reader,
        connectionToken: String,
        connectionConfiguration: ConnectionConfiguration
    ): ActivateTerminalResponse
    abstract fun getActiveReader(): Reader
    abstract fun disconnectReader()

    abstract fun onCreatePaymentIntent(
        paymentIntentParameters: PaymentIntentParameters,
        createConfiguration: CreateConfiguration
    ): PaymentIntent
    /**
     * The outcome arrives only through onPaymentCollected or onFailure. Both intentId and
     * paymentIntent are nullable. tipEligibleAmount, computedPriorities, offlineBehavior,
     * surchargeNotice and allowRedisplay are optional as well.
     */
    abstract fun startPaymentCollection(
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
    )
    /**
     * Unlike startPaymentCollection, this call needs a non-null intent id.
     */
    abstract fun resumeCollectPaymentMethod(
        intentId: String,
        offlineDetails: OfflineDetails?,
        onPaymentCollected: (PaymentMethodData) -> Unit,
        onFailure: (TerminalException) -> Unit
    )
    abstract fun cancelCollectPaymentMethod()
    abstract fun onPaymentMethodCollectedForPaymentIntent()
    /**
     * amountSurcharge and returnUrl are optional; the confirmed intent is returned as a separate
     * PaymentIntent.
     */
    abstract fun confirmPayment(paymentIntent: PaymentIntent, amountSurcharge: Long?, returnUrl: String?): PaymentIntent
    abstract fun finishConfirmPayment()
    /**
     * Cancelling a confirm reports through a Callback, while cancelling a collection returns
     * nothing and takes no callback.
     */
    abstract fun cancelConfirmPaymentIntent(callback: Callback)
    abstract fun cancelPaymentIntent(paymentIntent: PaymentIntent): PaymentIntent

    abstract fun createSetupIntent(
        setupIntentParameters: SetupIntentParameters,
        createConfiguration: CreateConfiguration
    ): SetupIntent
    /**
     * setupIntent is a required proto model even though intentId may be null.
     */
    abstract fun startSetupIntentPaymentCollection(
        intentId: String?,
        enableCustomerCancellation: Boolean,
        manualEntry: Boolean,
        offlineDetails: SetupIntentOfflineDetails?,
        offlineBehavior: OfflineBehavior?,
        allowRedisplay: AllowRedisplay?,
        setupIntent: com.stripe.proto.model.rest.SetupIntent,
        onPaymentCollected: (PaymentMethodData) -> Unit,
        onFailure: (TerminalException) -> Unit
    )
    abstract fun cancelCollectSetupIntentPaymentMethod()
    abstract fun confirmSetupIntent(setupIntent: SetupIntent): SetupIntent
    abstract fun cancelConfirmSetupIntent(callback: Callback)
    abstract fun cancelSetupIntent(intent: SetupIntent, params: SetupIntentCancellationParameters): SetupIntent

    abstract fun startInteracRefund(
        amount: Amount,
        chargeId: String?,
        paymentIntentId: String?,
        enableCustomerCancellation: Boolean,
        onPaymentCollected: (PaymentMethodData) -> Unit,
        onFailure: (TerminalException) -> Unit
    )
    abstract fun cancelCollectInteracRefundMethod()
    /**
     * paymentMethod is the proto PaymentMethod type that PaymentMethodData carries as
     * ipPaymentMethod.
     */
    abstract fun confirmInteracRefund(refundParams: RefundParameters, paymentMethod: PaymentMethod, reason: String): Refund
    abstract fun cancelConfirmInteracRefund(callback: Callback)

    abstract fun getReaderSettings(): ReaderSettings
    abstract fun setReaderSettings(params: ReaderSettingsParameters): ReaderSettings
    abstract fun setReaderDisplay(cart: Cart)
    abstract fun clearReaderDisplay()
    abstract fun collectInputs(kmpCollectInputsParameters: KmpCollectInputsParameters): KmpCollectInputsResult
    abstract fun cancelCollectInputs()
    /**
     * Success hands over a CollectedDataResult, which holds only a stripeId.
     */
    abstract fun collectData(
        type: CollectDataRequest.CollectDataType,
        enableCustomerCancellation: Boolean,
        onDataCollected: (CollectedDataResult) -> Unit,
        onFailure: (TerminalException) -> Unit
    )
    abstract fun cancelCollectData()
    /**
     * Takes and returns the protocol messages themselves rather than SDK models.
     */
    abstract fun printToEmbeddedPrinter(request: PrintToEmbeddedPrinterRequest): PrintToEmbeddedPrinterResponse
}
