package com.stripe.stripeterminal.internal.common.extensions

import com.stripe.stripeterminal.external.models.OfflineBehavior

/** The protocol's value for this offline behavior. */
fun OfflineBehavior.toOfflineBehaviorProto(): com.stripe.proto.api.sdk.OfflineBehavior =
    com.stripe.proto.api.sdk.OfflineBehavior.valueOf(name)
