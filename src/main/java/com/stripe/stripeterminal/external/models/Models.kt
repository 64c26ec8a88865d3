package com.stripe.stripeterminal.external.models

import com.stripe.stripeterminal.internal.models.PaymentMethodData

/** A reader that the handoff service offers for connection. */
data class Reader(val serialNumber: String, val locationId: String?, val supportsReaderSettings: Boolean)

/** A payment intent; [id] is null while the intent exists only offline. */
data class PaymentIntent(
    val id: String?,
    val amount: Long,
    val currency: String,
    val status: String,
    val paymentMethodId: String? = null,
    val paymentMethodData: PaymentMethodData? = null,
    val offlineDetails: OfflineDetails? = null
)

/** A setup intent; [id] is null while the intent exists only offline. */
data class SetupIntent(
    val id: String?,
    val status: String,
    val paymentMethodId: String? = null,
    val offlineDetails: SetupIntentOfflineDetails? = null
)

/** How a payment intent was stored while offline. */
data class OfflineDetails(val storedAtMs: Long, val requiresUpload: Boolean)

/** How a setup intent was stored while offline. */
data class SetupIntentOfflineDetails(val storedAtMs: Long, val requiresUpload: Boolean)

/** How to connect to a reader. */
data class ConnectionConfiguration(val failIfInUse: Boolean)

/** What a new payment intent is for. */
data class PaymentIntentParameters(val amount: Long, val currency: String)

/** How a new intent is created. */
class CreateConfiguration

/** What a new setup intent is for. */
class SetupIntentParameters

/** How a setup intent is cancelled. */
class SetupIntentCancellationParameters

/** The charge to refund, with the amount. */
data class RefundParameters(val chargeId: String, val amount: Long, val currency: String)

/** A refund that the reader confirmed. */
data class Refund(val id: String, val amount: Long, val currency: String, val status: String)

/** The reader settings to change. */
data class ReaderSettingsParameters(val textToSpeechViaSpeakers: Boolean)

/** The settings of the reader [serialNumber]. */
data class ReaderSettings(val serialNumber: String, val textToSpeechViaSpeakers: Boolean)

/** What a reader display shows. */
class Cart

/** Whether a saved payment method may be shown again. */
enum class AllowRedisplay { UNSPECIFIED, LIMITED, ALWAYS }

/** Whether an intent may be processed offline. */
enum class OfflineBehavior { PREFER_ONLINE, REQUIRE_ONLINE, FORCE_OFFLINE }

/** Why an operation failed. */
enum class TerminalErrorCode {
    UNSUPPORTED_OPERATION,
    INVALID_REQUIRED_PARAMETER,
    NOT_CONNECTED_TO_READER,
    DECLINED_BY_READER,
    UNEXPECTED_SDK_ERROR
}

/** A failed operation, with its [errorCode]. */
class TerminalException(val errorCode: TerminalErrorCode, message: String) : Exception(message)
