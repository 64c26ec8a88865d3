/*
 * Maps SDK models onto protocol messages. Both kinds of offline details copy the same two fields
 * into the one proto OfflineDetails, and redisplay consent maps constant by constant.
 */
package com.stripe.stripeterminal.internal.common.proto

import com.stripe.stripeterminal.external.models.AllowRedisplay
import com.stripe.stripeterminal.external.models.OfflineDetails
import com.stripe.stripeterminal.external.models.SetupIntentOfflineDetails

/** Turns models into their protocol messages. */
object ProtoConverter {
    fun toProtoOfflineDetails(offlineDetails: OfflineDetails) = com.stripe.proto.model.rest.OfflineDetails(
        stored_at_ms = offlineDetails.storedAtMs,
        requires_upload = offlineDetails.requiresUpload
    )

    fun toProtoOfflineDetails(offlineDetails: SetupIntentOfflineDetails) = com.stripe.proto.model.rest.OfflineDetails(
        stored_at_ms = offlineDetails.storedAtMs,
        requires_upload = offlineDetails.requiresUpload
    )

    fun toProtoAllowRedisplay(allowRedisplay: AllowRedisplay): com.stripe.proto.api.sdk.AllowRedisplay =
        when (allowRedisplay) {
            // The when is an exhaustive expression, so a new AllowRedisplay constant fails to
            // compile until it is mapped here.
            AllowRedisplay.UNSPECIFIED -> com.stripe.proto.api.sdk.AllowRedisplay.ALLOW_REDISPLAY_UNSPECIFIED
            AllowRedisplay.LIMITED -> com.stripe.proto.api.sdk.AllowRedisplay.LIMITED
            AllowRedisplay.ALWAYS -> com.stripe.proto.api.sdk.AllowRedisplay.ALWAYS
        }
}
