package com.stripe.stripeterminal.internal.models

import com.stripe.proto.model.rest.PaymentIntent
import com.stripe.proto.model.sdk.PaymentMethod

/** What a collection gave: the in-person payment method, a non-card one if any, and the intent. */
data class PaymentMethodData(
    val ipPaymentMethod: PaymentMethod,
    val nonCardPaymentMethod: PaymentMethod? = null,
    val paymentIntent: PaymentIntent? = null
)
