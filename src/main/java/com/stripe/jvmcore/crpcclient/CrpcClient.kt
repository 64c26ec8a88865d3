package com.stripe.jvmcore.crpcclient

/** The client of the SDK's remote procedure calls. */
object CrpcClient {
    /** Gives each request the session token it is sent with. */
    interface CrpcRequestContextProvider {
        fun getToken(): String?
    }
}
