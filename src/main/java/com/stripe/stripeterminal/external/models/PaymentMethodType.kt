package com.stripe.stripeterminal.external.models

/** A type of payment method, and whether it is paid with something other than a card. */
enum class PaymentMethodType(val isNonCardPaymentMethod: Boolean) {
    CARD(false),
    CARD_PRESENT(false),
    INTERAC_PRESENT(false),
    WECHAT_PAY(true),
    AFFIRM(true),
    PAYNOW(true)
}
