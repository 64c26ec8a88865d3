package com.stripe.stripeterminal.internal.common.enum_

/** Why a reader disconnected. */
enum class InternalDisconnectReason
