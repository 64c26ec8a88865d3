package com.stripe.terminal.crpc

import com.stripe.jvmcore.logging.terminal.log.TraceManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An OkHttp interceptor that attaches Terminal SDK tracing information
 * to every request for distributed tracing purposes.
 */
class DistributedTracingInterceptor(private val traceManager: TraceManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // addHeader appends, so any existing header of the same name is kept too.
        val requestBuilder = original.newBuilder()
            .addHeader("X-Stripe-Action-Id", traceManager.getTraceId())
        // The session header is omitted when no session id exists.
        traceManager.getSessionId()?.let { requestBuilder.addHeader("X-Stripe-Session-Id", it) }
        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
