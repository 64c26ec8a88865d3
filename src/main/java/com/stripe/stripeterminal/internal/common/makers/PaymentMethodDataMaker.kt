/*
 * Builds the PaymentMethodData of an in-person collection from the reader's payment method and,
 * when given, the intent; the non-card method is left null.
 */
package com.stripe.stripeterminal.internal.common.makers

import com.stripe.proto.model.rest.PaymentIntent
import com.stripe.proto.model.sdk.PaymentMethod
import com.stripe.stripeterminal.internal.models.PaymentMethodData

/** Makes the [PaymentMethodData] of a collection. */
object PaymentMethodDataMaker {
    fun newIpData(ipPaymentMethod: PaymentMethod, paymentIntent: PaymentIntent?): PaymentMethodData =
        PaymentMethodData(ipPaymentMethod = ipPaymentMethod, paymentIntent = paymentIntent)
}
