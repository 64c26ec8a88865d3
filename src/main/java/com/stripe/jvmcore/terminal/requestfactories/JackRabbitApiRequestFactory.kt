/*
 * Turns the arguments of each reader operation into the protocol request message sent for it. Each
 * method is a single constructor call: it keeps no state and calls nothing else. Most methods take
 * more arguments than their request carries; only the fields named in each constructor call reach
 * the reader. Amounts are copied as given, in the currency's smallest unit, with no conversion.
 */
package com.stripe.jvmcore.terminal.requestfactories

import com.stripe.currency.Amount
import com.stripe.proto.api.sdk.*
import com.stripe.proto.model.rest.OfflineDetails
import com.stripe.proto.model.rest.PaymentIntent
import com.stripe.proto.model.rest.PaymentMethodOptions
import com.stripe.proto.model.rest.SetupIntent
import com.stripe.proto.model.sdk.PaymentMethod
import com.stripe.stripeterminal.external.models.CreateConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.ReaderSettingsParameters
import com.stripe.stripeterminal.external.models.RefundParameters
import com.stripe.stripeterminal.external.models.SetupIntentCancellationParameters
import com.stripe.stripeterminal.external.models.SetupIntentParameters

/** Builds the protocol request of each reader operation from the arguments that the reader acts on. */
class JackRabbitApiRequestFactory {
    /**
     * location is passed through as is, null included.
     */
    fun discoverReaders(connectionToken: String, location: String?) =
        DiscoverReadersRequest(connection_token = connectionToken, location = location)

    /**
     * The example calls this path with failIfInUse = false, which is sent as fail_if_in_use =
     * false.
     */
    fun activateTerminal(connectionToken: String, failIfInUse: Boolean) =
        ActivateTerminalRequest(connection_token = connectionToken, fail_if_in_use = failIfInUse)

    /**
     * Only the amount and currency of params are sent: PaymentIntentParameters(1250, "usd") gives
     * amount = 1250 and currency = "usd"; createConfiguration adds nothing.
     */
    fun createPaymentIntent(params: PaymentIntentParameters, createConfiguration: CreateConfiguration) =
        CreatePaymentIntentRequest(amount = params.amount, currency = params.currency)

    /**
     * The request is built with no fields taken from either argument.
     */
    fun createSetupIntent(params: SetupIntentParameters, createConfiguration: CreateConfiguration) =
        CreateSetupIntentRequest()

    /**
     * Of these fifteen arguments, only three are sent: Amount(1250, "usd") with intent id "pi_1"
     * gives amount = 1250, currency = "usd" and payment_intent_id = "pi_1". A null intent id is
     * sent as null.
     */
    fun collectPaymentMethod(
        amount: Amount,
        skipTipping: Boolean,
        manualEntry: Boolean,
        updatePaymentIntent: Boolean,
        paymentIntentId: String?,
        tipEligibleAmount: Amount?,
        computedPriorities: List<PaymentMethodOptions.RoutingPriority>?,
        stripeAccount: String?,
        offlineDetails: OfflineDetails?,
        enableCustomerCancellation: Boolean,
        paymentIntent: PaymentIntent?,
        requestDynamicCurrencyConversion: Boolean,
        offlineBehavior: OfflineBehavior?,
        surchargeNotice: String?,
        allowRedisplay: AllowRedisplay?
    ) = CollectPaymentMethodRequest(amount = amount.value, currency = amount.currency, payment_intent_id = paymentIntentId)

    /**
     * Only the intent id is sent; offlineDetails is not.
     */
    fun resumeCollectPaymentMethod(paymentIntentId: String, offlineDetails: OfflineDetails?) =
        ResumeCollectPaymentMethodRequest(payment_intent_id = paymentIntentId)

    /**
     * This and the other methods without arguments build an empty request, in which the message
     * type alone says what the reader should do.
     */
    fun cancelCollectPaymentMethod() = CancelCollectPaymentMethodRequest()

    fun onPaymentMethodCollectedForPaymentIntent() = OnPaymentMethodCollectedForPaymentIntentRequest()

    /**
     * returnUrl is not sent; the other four arguments map one to one, nulls included.
     */
    fun confirmPayment(
        clientSecret: String?,
        paymentMethod: PaymentMethod?,
        amountSurcharge: Long?,
        returnUrl: String?,
        offlineDetails: OfflineDetails?
    ) = ConfirmPaymentRequest(
        client_secret = clientSecret,
        payment_method = paymentMethod,
        amount_surcharge = amountSurcharge,
        offline_details = offlineDetails
    )

    fun cancelConfirmPaymentIntent() = CancelConfirmPaymentIntentRequest()

    fun cancelPaymentIntent(paymentIntentId: String) = CancelPaymentIntentRequest(payment_intent_id = paymentIntentId)

    /**
     * intentId may be null and is sent as setup_intent_id; the setupIntent object and the other
     * options are not sent.
     */
    fun collectSetupIntentPaymentMethod(
        intentId: String?,
        enableCustomerCancellation: Boolean,
        manualEntry: Boolean,
        offlineDetails: OfflineDetails?,
        offlineBehavior: OfflineBehavior?,
        allowRedisplay: AllowRedisplay?,
        setupIntent: SetupIntent
    ) = CollectSetupIntentPaymentMethodRequest(setup_intent_id = intentId)

    fun cancelSetupIntentPaymentMethod() = CancelCollectSetupIntentPaymentMethodRequest()

    fun confirmSetupIntent(clientSecret: String?, offlineDetails: OfflineDetails?) =
        ConfirmSetupIntentRequest(client_secret = clientSecret, offline_details = offlineDetails)

    fun cancelConfirmSetupIntent() = CancelConfirmSetupIntentRequest()

    /**
     * Only the setup intent id is sent; params is not.
     */
    fun cancelSetupIntent(setupIntentId: String, params: SetupIntentCancellationParameters) =
        CancelSetupIntentRequest(setup_intent_id = setupIntentId)

    /**
     * The request carries only the two ids, either of which may be null; the amount is not sent.
     */
    fun collectInteracRefundMethod(
        amount: Amount,
        paymentIntentId: String?,
        chargeId: String?,
        enableCustomerCancellation: Boolean
    ) = CollectInteracRefundMethodRequest(payment_intent_id = paymentIntentId, charge_id = chargeId)

    /**
     * The charge, amount and currency come from refundParams and the method from paymentMethod;
     * reason is not sent.
     */
    fun confirmInteracRefund(refundParams: RefundParameters, paymentMethod: PaymentMethod, reason: String) =
        ConfirmInteracRefundRequest(
            charge_id = refundParams.chargeId,
            amount = refundParams.amount,
            currency = refundParams.currency,
            payment_method = paymentMethod
        )

    fun cancelConfirmInteracRefund() = CancelConfirmInteracRefundRequest()

    fun getReaderSettings() = GetReaderSettingsRequest()

    /**
     * Only the text-to-speech flag is wrapped into the request's reader settings.
     */
    fun setReaderSettings(params: ReaderSettingsParameters) =
        SetReaderSettingsRequest(reader_settings = ReaderSettings(text_to_speech_via_speakers = params.textToSpeechViaSpeakers))
}
