/*
 * Checks that DistributedTracingInterceptor, added to an OkHttp client, puts an X-Stripe-Action-Id
 * header on each request and copies the TraceManager's session id into X-Stripe-Session-Id,
 * leaving that header out when the session id is null.
 */
package com.stripe.terminal.crpc

import com.stripe.jvmcore.logging.terminal.log.TraceManager
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class DistributedTracingInterceptorTest {
    @Test
    fun requestsCarryAnActionIdAndTheSessionIdWhenThereIsOne() {
        MockWebServer().use { server ->
            server.start()
            // Sends the same request once with a session id and once without, and returns the
            // action id seen on each pass so the two can be compared.
            val actionIds = listOf("sess_1", null).map { sessionId ->
                server.enqueue(MockResponse())
                val client = OkHttpClient.Builder()
                    .addInterceptor(DistributedTracingInterceptor(TraceManager(sessionId)))
                    .build()
                client.newCall(Request.Builder().url(server.url("/ping")).build()).execute().close()
                val headers = server.takeRequest().headers
                assertEquals(sessionId, headers["X-Stripe-Session-Id"])
                // The !! fails the test if either request lacks an action id.
                headers["X-Stripe-Action-Id"]!!
            }
            // Two interceptors, each with its own TraceManager, must not hand out the same action
            // id.
            assertNotEquals(actionIds[0], actionIds[1])
        }
    }
}
