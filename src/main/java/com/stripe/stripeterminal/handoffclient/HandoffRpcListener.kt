package com.stripe.stripeterminal.handoffclient

import com.squareup.wire.ProtoAdapter
import com.stripe.jvmcore.logging.terminal.log.LoggerFactory
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import java.io.IOException

/** Waits for the reply to one handoff request: decodes it with [responseAdapter] and hands it on, or the failure. */
abstract class HandoffRpcListener<R>(
    private val responseAdapter: ProtoAdapter<R>,
    loggerFactory: LoggerFactory
) {
    protected val logger = loggerFactory.create(javaClass.simpleName)

    fun onResponse(payload: ByteArray) {
        try {
            val response = try {
                responseAdapter.decode(payload)
            } catch (e: IOException) {
                throw TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR, "Unreadable reply: $e")
            }
            logger.i("onResponse", "response" to response)
            deliver(response)
        } catch (e: TerminalException) {
            logger.w(e, "onResponse")
            fail(e)
        }
    }

    fun onError(errorCode: TerminalErrorCode, message: String) {
        logger.i("onError", "errorCode" to errorCode, "message" to message)
        fail(TerminalException(errorCode, message))
    }

    protected abstract fun deliver(response: R)

    protected abstract fun fail(e: TerminalException)
}

/** Completes [remoteReaderCompletionStep] with what [convert] makes of the reply, or with the failure. */
open class CompletionStepListener<R, T>(
    private val remoteReaderCompletionStep: kotlinx.coroutines.CompletableDeferred<T>,
    responseAdapter: ProtoAdapter<R>,
    loggerFactory: LoggerFactory,
    private val convert: (R) -> T
) : HandoffRpcListener<R>(responseAdapter, loggerFactory) {
    override fun deliver(response: R) {
        remoteReaderCompletionStep.complete(convert(response))
    }

    override fun fail(e: TerminalException) {
        remoteReaderCompletionStep.completeExceptionally(e)
    }
}

/** Gives back the reply as it came. */
open class ReplyListener<R>(
    remoteReaderCompletionStep: kotlinx.coroutines.CompletableDeferred<R>,
    responseAdapter: ProtoAdapter<R>,
    loggerFactory: LoggerFactory
) : CompletionStepListener<R, R>(remoteReaderCompletionStep, responseAdapter, loggerFactory, { it })

/** Required part of a reply: its absence is a failure of the service. */
internal fun <T : Any> required(value: T?, name: String): T =
    value ?: throw TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR, "The reply has no $name")
