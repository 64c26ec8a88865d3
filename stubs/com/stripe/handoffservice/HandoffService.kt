/*
 * Plain stand-in for the reader-side handoff service, which lives on the reader and is not part of
 * this project. It binds like the real one, answers every action that the handoff controller sends,
 * computing each reply from the request and what it holds, and reports a failure for a request that
 * it cannot serve.
 */
package com.stripe.handoffservice

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import com.stripe.proto.api.sdk.*
import com.stripe.proto.model.rest.PaymentIntent
import com.stripe.proto.model.rest.SetupIntent
import com.stripe.proto.model.sdk.PaymentMethod
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.handoffclient.HandoffRpcClient.Companion.KEY_ACTION
import com.stripe.stripeterminal.handoffclient.HandoffRpcClient.Companion.KEY_ERROR_CODE
import com.stripe.stripeterminal.handoffclient.HandoffRpcClient.Companion.KEY_ERROR_MESSAGE
import com.stripe.stripeterminal.handoffclient.HandoffRpcClient.Companion.KEY_ID
import com.stripe.stripeterminal.handoffclient.HandoffRpcClient.Companion.KEY_PAYLOAD
import com.stripe.stripeterminal.handoffclient.HandoffRpcClient.Companion.KEY_SERVICE
import com.stripe.stripeterminal.handoffclient.HandoffRpcClient.Companion.REPLY
import com.stripe.stripeterminal.handoffclient.HandoffRpcClient.Companion.UPDATE

/** Stand-in for the reader's handoff service. */
class HandoffService : Service() {
    private val messenger = Messenger(Handler(HandlerThread("handoff-service").apply { start() }.looper) { serve(it); true })
    private val paymentIntents = mutableMapOf<String, PaymentIntent>()
    private val setupIntents = mutableMapOf<String, SetupIntent>()
    private var sessionToken: String? = null
    private var settings = ReaderSettings()
    private var count = 0

    override fun onBind(intent: Intent): IBinder = messenger.binder

    private fun serve(message: Message) {
        val request = message.data
        val reply = Bundle().apply { putInt(KEY_ID, request.getInt(KEY_ID)) }
        try {
            reply.putByteArray(KEY_PAYLOAD, answer(request.getString(KEY_ACTION)!!, request.getByteArray(KEY_PAYLOAD)!!, message.replyTo))
        } catch (e: TerminalException) {
            reply.putString(KEY_ERROR_CODE, e.errorCode.name)
            reply.putString(KEY_ERROR_MESSAGE, e.message)
        }
        message.replyTo.send(Message.obtain(null, REPLY).apply { data = reply })
    }

    private fun answer(action: String, payload: ByteArray, client: Messenger): ByteArray = when (action) {
        "DISCOVER_READERS" -> DiscoverReadersRequest.ADAPTER.decode(payload).let { request ->
            if (request.connection_token.isBlank()) refuse("A connection token is required")
            DiscoverReadersResponse(discoveredReaders = readers.filter { request.location == null || it.location_id == request.location })
        }
        "ACTIVATE_TERMINAL" -> ActivateTerminalRequest.ADAPTER.decode(payload).let { request ->
            if (request.fail_if_in_use && sessionToken != null) {
                throw TerminalException(TerminalErrorCode.DECLINED_BY_READER, "The reader is in use")
            }
            ActivateTerminalResponse(session_token = "sess_${request.connection_token}".also { sessionToken = it })
        }
        "CREATE_JACK_RABBIT_PAYMENT_INTENT" -> CreatePaymentIntentRequest.ADAPTER.decode(payload).let { request ->
            CreatePaymentIntentResponse(
                payment_intent = save(
                    PaymentIntent(id = "pi_${++count}", amount = request.amount, currency = request.currency, status = "requires_payment_method")
                )
            )
        }
        "COLLECT_PAYMENT_METHOD" -> CollectPaymentMethodRequest.ADAPTER.decode(payload).let { request ->
            client.send(Message.obtain(null, UPDATE).apply {
                data = Bundle().apply {
                    putString(KEY_SERVICE, "HandoffService")
                    putString(KEY_ACTION, action)
                    putByteArray(KEY_PAYLOAD, payload)
                }
            })
            collected(request.payment_intent_id)
        }
        "RESUME_COLLECT_PAYMENT_METHOD" -> collected(ResumeCollectPaymentMethodRequest.ADAPTER.decode(payload).payment_intent_id)
        "CONFIRM_PAYMENT" -> ConfirmPaymentRequest.ADAPTER.decode(payload).let { request ->
            val intent = paymentIntent(request.client_secret)
            val paymentMethod = request.payment_method ?: refuse("No payment method to confirm ${intent.id} with")
            ConfirmPaymentResponse(
                payment_intent = save(
                    intent.copy(
                        amount = intent.amount + (request.amount_surcharge ?: 0),
                        status = "succeeded",
                        payment_method = paymentMethod.id,
                        offline_details = request.offline_details
                    )
                )
            )
        }
        "CANCEL_PAYMENT_INTENT" -> CancelPaymentIntentResponse(
            payment_intent = save(paymentIntent(CancelPaymentIntentRequest.ADAPTER.decode(payload).payment_intent_id).copy(status = "canceled"))
        )
        "CREATE_JACK_RABBIT_SETUP_INTENT" -> CreateSetupIntentResponse(
            setup_intent = save(SetupIntent(id = "seti_${++count}", status = "requires_payment_method"))
        )
        "COLLECT_SETUP_INTENT_PAYMENT_METHOD" -> CollectSetupIntentPaymentMethodRequest.ADAPTER.decode(payload).let { request ->
            val method = newPaymentMethod("card_present")
            save(setupIntent(request.setup_intent_id).copy(status = "requires_confirmation", payment_method = method.id))
            QueryPaymentMethodResponse(payment_method = method)
        }
        "CONFIRM_SETUP_INTENT" -> ConfirmSetupIntentRequest.ADAPTER.decode(payload).let { request ->
            ConfirmSetupIntentResponse(
                setup_intent = save(setupIntent(request.client_secret).copy(status = "succeeded", offline_details = request.offline_details))
            )
        }
        "CANCEL_SETUP_INTENT" -> CancelSetupIntentResponse(
            setup_intent = save(setupIntent(CancelSetupIntentRequest.ADAPTER.decode(payload).setup_intent_id).copy(status = "canceled"))
        )
        "COLLECT_REFUND_PAYMENT_METHOD" -> CollectInteracRefundMethodRequest.ADAPTER.decode(payload).let { request ->
            if (request.charge_id == null && request.payment_intent_id == null) refuse("A charge or payment intent to refund is required")
            QueryPaymentMethodResponse(payment_method = newPaymentMethod("interac_present"))
        }
        "CONFIRM_REFUND" -> ConfirmInteracRefundRequest.ADAPTER.decode(payload).let { request ->
            if (request.payment_method == null) refuse("No payment method to refund to")
            ConfirmInteracRefundResponse(refund_id = "re_${++count}", amount = request.amount, currency = request.currency, status = "succeeded")
        }
        "GET_READER_SETTINGS" -> GetReaderSettingsResponse(reader_settings = settings)
        "SET_READER_SETTINGS" -> SetReaderSettingsRequest.ADAPTER.decode(payload).let { request ->
            settings = request.reader_settings ?: refuse("No settings to set")
            SetReaderSettingsResponse(reader_settings = settings)
        }
        "COLLECT_DATA" -> QueryCollectDataResponse(
            stripe_id = "${CollectDataRequest.ADAPTER.decode(payload).type.name.lowercase()}_${++count}"
        )
        "PRINT_TO_EMBEDDED_PRINTER" -> PrintToEmbeddedPrinterRequest.ADAPTER.decode(payload).let { request ->
            if (request.content.size == 0) refuse("Nothing to print")
            PrintToEmbeddedPrinterResponse(printed_bytes = request.content.size)
        }
        "ON_PAYMENT_INTENT_UPDATED" -> OnPaymentMethodCollectedForPaymentIntentResponse()
        "CANCEL_COLLECT", "CANCEL_SETUP_INTENT_COLLECT", "CANCEL_REFUND_COLLECT" -> CancelCollectPaymentMethodResponse()
        "CANCEL_CONFIRM_PAYMENT_INTENT" -> CancelConfirmPaymentIntentResponse()
        "CANCEL_CONFIRM_SETUP_INTENT" -> CancelConfirmSetupIntentResponse()
        "CANCEL_CONFIRM_REFUND" -> CancelConfirmInteracRefundResponse()
        "CANCEL_COLLECT_DATA" -> CancelCollectDataResponse()
        else -> throw TerminalException(TerminalErrorCode.UNSUPPORTED_OPERATION, "Unknown action $action")
    }.encode()

    /** A card read for the intent [intentId], which then waits for confirmation. */
    private fun collected(intentId: String?): QueryPaymentMethodResponse {
        val method = newPaymentMethod("card_present")
        val intent = intentId?.let { save(paymentIntent(it).copy(status = "requires_confirmation")) }
        return QueryPaymentMethodResponse(payment_method = method, payment_intent = intent)
    }

    private fun newPaymentMethod(type: String) = PaymentMethod(id = "pm_${++count}", type = type)

    private fun paymentIntent(id: String?) = paymentIntents[id] ?: refuse("No such payment intent: $id")

    private fun setupIntent(id: String?) = setupIntents[id] ?: refuse("No such setup intent: $id")

    private fun save(intent: PaymentIntent) = intent.also { paymentIntents[it.id] = it }

    private fun save(intent: SetupIntent) = intent.also { setupIntents[it.id] = it }

    private fun refuse(reason: String): Nothing = throw TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, reason)

    companion object {
        /** The readers that this service hands off to, by location. */
        val readers = mutableListOf(
            DiscoveredReader(serial_number = "HANDOFF-0001", location_id = "tml_main", supports_reader_settings = true)
        )
    }
}
