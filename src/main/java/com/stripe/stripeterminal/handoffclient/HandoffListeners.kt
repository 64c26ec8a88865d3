package com.stripe.stripeterminal.handoffclient

import com.squareup.wire.ProtoAdapter
import com.stripe.jvmcore.logging.terminal.log.LoggerFactory
import com.stripe.proto.api.sdk.*
import com.stripe.stripeterminal.external.models.*
import com.stripe.stripeterminal.external.models.OfflineBehavior
import com.stripe.stripeterminal.external.models.ReaderSettings
import com.stripe.stripeterminal.internal.common.remotereadercontrollers.RemoteReaderController
import com.stripe.stripeterminal.internal.models.PaymentMethodData
import kotlinx.coroutines.CompletableDeferred

private typealias Step<T> = CompletableDeferred<T>

/** The intent that [base] became on the reader, keeping what the reader doesn't know of it. */
private fun com.stripe.proto.model.rest.PaymentIntent.toModel(base: PaymentIntent? = null) = PaymentIntent(
    id = id,
    amount = amount,
    currency = currency,
    status = status,
    paymentMethodId = payment_method.ifEmpty { null },
    paymentMethodData = base?.paymentMethodData,
    offlineDetails = offline_details?.let { OfflineDetails(it.stored_at_ms, it.requires_upload) }
)

private fun com.stripe.proto.model.rest.SetupIntent.toModel() = SetupIntent(
    id = id,
    status = status,
    paymentMethodId = payment_method.ifEmpty { null },
    offlineDetails = offline_details?.let { SetupIntentOfflineDetails(it.stored_at_ms, it.requires_upload) }
)

/** Reads the settings that the reader answered with, as those of the controller's active reader. */
private fun settingsOf(
    remoteReaderController: RemoteReaderController,
    readerSettings: com.stripe.proto.api.sdk.ReaderSettings?
) = ReaderSettings(
    serialNumber = remoteReaderController.getActiveReader().serialNumber,
    textToSpeechViaSpeakers = required(readerSettings, "reader settings").text_to_speech_via_speakers
)

/** Completes with the activation reply, which carries the session token. */
typealias ActivateTerminalListener = ReplyListener<ActivateTerminalResponse>

/** Completes with the readers that discovery found. */
typealias DiscoverReadersListener = ReplyListener<DiscoverReadersResponse>

/** Completes with the payment intent that the reader created. */
class CreatePaymentIntentListener(
    remoteReaderCompletionStep: Step<PaymentIntent>,
    responseAdapter: ProtoAdapter<CreatePaymentIntentResponse>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<CreatePaymentIntentResponse, PaymentIntent>(
    remoteReaderCompletionStep,
    responseAdapter,
    loggerFactory,
    { required(it.payment_intent, "payment intent").toModel() }
)

/** Completes with the setup intent that the reader created. */
class CreateSetupIntentListener(
    remoteReaderCompletionStep: Step<SetupIntent>,
    responseAdapter: ProtoAdapter<CreateSetupIntentResponse>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<CreateSetupIntentResponse, SetupIntent>(
    remoteReaderCompletionStep,
    responseAdapter,
    loggerFactory,
    { required(it.setup_intent, "setup intent").toModel() }
)

/** Completes with the confirmed [paymentIntent], then lets the controller finish the confirmation. */
class ConfirmPaymentListener(
    private val remoteReaderController: RemoteReaderController,
    paymentIntent: PaymentIntent,
    remoteReaderCompletionStep: Step<PaymentIntent>,
    responseAdapter: ProtoAdapter<ConfirmPaymentResponse>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<ConfirmPaymentResponse, PaymentIntent>(
    remoteReaderCompletionStep,
    responseAdapter,
    loggerFactory,
    { required(it.payment_intent, "payment intent").toModel(paymentIntent) }
) {
    override fun deliver(response: ConfirmPaymentResponse) {
        super.deliver(response)
        remoteReaderController.finishConfirmPayment()
    }
}

/** Completes with the cancelled payment intent. */
class CancelPaymentIntentListener(
    remoteReaderCompletionStep: Step<PaymentIntent>,
    responseAdapter: ProtoAdapter<CancelPaymentIntentResponse>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<CancelPaymentIntentResponse, PaymentIntent>(
    remoteReaderCompletionStep,
    responseAdapter,
    loggerFactory,
    { required(it.payment_intent, "payment intent").toModel() }
)

/** Completes with the confirmed setup intent. */
class ConfirmSetupIntentListener(
    remoteReaderCompletionStep: Step<SetupIntent>,
    responseAdapter: ProtoAdapter<ConfirmSetupIntentResponse>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<ConfirmSetupIntentResponse, SetupIntent>(
    remoteReaderCompletionStep,
    responseAdapter,
    loggerFactory,
    { required(it.setup_intent, "setup intent").toModel() }
)

/** Completes with the cancelled setup intent. */
class CancelSetupIntentListener(
    remoteReaderCompletionStep: Step<SetupIntent>,
    responseAdapter: ProtoAdapter<CancelSetupIntentResponse>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<CancelSetupIntentResponse, SetupIntent>(
    remoteReaderCompletionStep,
    responseAdapter,
    loggerFactory,
    { required(it.setup_intent, "setup intent").toModel() }
)

/** Completes with the refund that the reader confirmed. */
class ConfirmInteracRefundListener(
    remoteReaderCompletionStep: Step<Refund>,
    responseAdapter: ProtoAdapter<ConfirmInteracRefundResponse>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<ConfirmInteracRefundResponse, Refund>(
    remoteReaderCompletionStep,
    responseAdapter,
    loggerFactory,
    { Refund(id = it.refund_id, amount = it.amount, currency = it.currency, status = it.status) }
)

/** Completes with the reader's settings. */
class GetReaderSettingsListener(
    remoteReaderCompletionStep: Step<ReaderSettings>,
    remoteReaderController: RemoteReaderController,
    responseAdapter: ProtoAdapter<GetReaderSettingsResponse>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<GetReaderSettingsResponse, ReaderSettings>(
    remoteReaderCompletionStep,
    responseAdapter,
    loggerFactory,
    { settingsOf(remoteReaderController, it.reader_settings) }
)

/** Completes with the reader's settings as they are after the change. */
class SetReaderSettingsListener(
    remoteReaderCompletionStep: Step<ReaderSettings>,
    remoteReaderController: RemoteReaderController,
    responseAdapter: ProtoAdapter<SetReaderSettingsResponse>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<SetReaderSettingsResponse, ReaderSettings>(
    remoteReaderCompletionStep,
    responseAdapter,
    loggerFactory,
    { settingsOf(remoteReaderController, it.reader_settings) }
)

/** Completes once the reader has heard that the payment method is on the intent. */
typealias OnPaymentMethodCollectedForPaymentIntentListener = ReplyListener<OnPaymentMethodCollectedForPaymentIntentResponse>

/** Completes once the payment collection is cancelled. */
typealias CancelCollectPaymentMethodListener = ReplyListener<CancelCollectPaymentMethodResponse>

/** Completes once the refund collection is cancelled. */
typealias CancelCollectInteracRefundMethodListener = ReplyListener<CancelCollectPaymentMethodResponse>

/** Completes once the setup intent's collection is cancelled. */
typealias CancelCollectSetupIntentPaymentMethodListener = ReplyListener<CancelCollectPaymentMethodResponse>

/** Completes once the payment confirmation is cancelled. */
typealias CancelConfirmPaymentIntentListener = ReplyListener<CancelConfirmPaymentIntentResponse>

/** Completes once the setup intent's confirmation is cancelled. */
typealias CancelConfirmSetupIntentListener = ReplyListener<CancelConfirmSetupIntentResponse>

/** Completes once the refund confirmation is cancelled. */
typealias CancelConfirmInteracRefundListener = ReplyListener<CancelConfirmInteracRefundResponse>

/** Completes once the data collection is cancelled. */
typealias CancelCollectDataListener = ReplyListener<CancelCollectDataResponse>

/** Completes with what the embedded printer answered. */
typealias PrintToEmbeddedPrinterListener = ReplyListener<PrintToEmbeddedPrinterResponse>

/** Hands the collected data to [onDataCollected], or the failure to [onFailure]. */
class CollectDataListener(
    private val onDataCollected: (RemoteReaderController.CollectedDataResult) -> Unit,
    private val onFailure: (TerminalException) -> Unit,
    responseAdapter: ProtoAdapter<QueryCollectDataResponse>,
    loggerFactory: LoggerFactory
) : HandoffRpcListener<QueryCollectDataResponse>(responseAdapter, loggerFactory) {
    override fun deliver(response: QueryCollectDataResponse) {
        onDataCollected(RemoteReaderController.CollectedDataResult(stripeId = response.stripe_id))
    }

    override fun fail(e: TerminalException) = onFailure(e)
}

/**
 * Hands the collected payment method to [onPaymentCollected], made by the controller's newIpData,
 * or the failure to [onFailure]. The intent of a collection made offline is left out.
 */
internal open class PaymentMethodCollectionListener(
    private val remoteReaderController: HandoffReaderController,
    private val onPaymentCollected: (PaymentMethodData) -> Unit,
    private val onFailure: (TerminalException) -> Unit,
    responseAdapter: ProtoAdapter<QueryPaymentMethodResponse>,
    loggerFactory: LoggerFactory,
    private val isOffline: Boolean
) : HandoffRpcListener<QueryPaymentMethodResponse>(responseAdapter, loggerFactory) {
    override fun deliver(response: QueryPaymentMethodResponse) {
        onPaymentCollected(with(remoteReaderController) { response.newIpData(isOffline) })
    }

    override fun fail(e: TerminalException) = onFailure(e)
}

/**
 * Collects for a payment: offline when [offlineDetails] are given or offline is forced; when the
 * intent is to be updated, the reply must be for [expectedIntentId].
 */
internal class StartPaymentCollectionListener(
    remoteReaderController: HandoffReaderController,
    private val updatePaymentIntent: Boolean,
    offlineDetails: OfflineDetails?,
    expectedPaymentIntentOfflineBehavior: OfflineBehavior?,
    onPaymentCollected: (PaymentMethodData) -> Unit,
    onFailure: (TerminalException) -> Unit,
    responseAdapter: ProtoAdapter<QueryPaymentMethodResponse>,
    loggerFactory: LoggerFactory,
    private val expectedIntentId: String?
) : PaymentMethodCollectionListener(
    remoteReaderController,
    onPaymentCollected,
    onFailure,
    responseAdapter,
    loggerFactory,
    isOffline = offlineDetails != null || expectedPaymentIntentOfflineBehavior == OfflineBehavior.FORCE_OFFLINE
) {
    override fun deliver(response: QueryPaymentMethodResponse) {
        val intentId = response.payment_intent?.id
        if (updatePaymentIntent && expectedIntentId != null && intentId != expectedIntentId) {
            fail(
                TerminalException(
                    TerminalErrorCode.UNEXPECTED_SDK_ERROR,
                    "Collected for intent $intentId instead of $expectedIntentId"
                )
            )
        } else {
            super.deliver(response)
        }
    }
}

/** Resumes a collection; it was made offline when [expectedOfflineDetails] are given. */
internal class ResumeCollectPaymentMethodListener(
    onPaymentCollected: (PaymentMethodData) -> Unit,
    remoteReaderController: HandoffReaderController,
    expectedOfflineDetails: OfflineDetails?,
    onFailure: (TerminalException) -> Unit,
    responseAdapter: ProtoAdapter<QueryPaymentMethodResponse>,
    loggerFactory: LoggerFactory
) : PaymentMethodCollectionListener(
    remoteReaderController,
    onPaymentCollected,
    onFailure,
    responseAdapter,
    loggerFactory,
    isOffline = expectedOfflineDetails != null
)

/** Collects the payment method of a refund, always online. */
internal class StartInteracRefundListener(
    onPaymentCollected: (PaymentMethodData) -> Unit,
    remoteReaderController: HandoffReaderController,
    onFailure: (TerminalException) -> Unit,
    responseAdapter: ProtoAdapter<QueryPaymentMethodResponse>,
    loggerFactory: LoggerFactory
) : PaymentMethodCollectionListener(
    remoteReaderController,
    onPaymentCollected,
    onFailure,
    responseAdapter,
    loggerFactory,
    isOffline = false
)

/** Collects the payment method of a setup intent. */
internal class StartSetupIntentPaymentCollectionListener(
    onPaymentCollected: (PaymentMethodData) -> Unit,
    remoteReaderController: HandoffReaderController,
    onFailure: (TerminalException) -> Unit,
    responseAdapter: ProtoAdapter<QueryPaymentMethodResponse>,
    loggerFactory: LoggerFactory
) : PaymentMethodCollectionListener(
    remoteReaderController,
    onPaymentCollected,
    onFailure,
    responseAdapter,
    loggerFactory,
    isOffline = false
)
