package com.stripe.stripeterminal.internal.common.adapter

import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.SetupIntent
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException

/** The id of an intent that exists online; an offline-only intent has none. */
fun PaymentIntent.requireOnlineId(): String = requireOnlineId(id)

fun SetupIntent.requireOnlineId(): String = requireOnlineId(id)

private fun requireOnlineId(id: String?): String =
    id ?: throw TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "The intent has no online id")
