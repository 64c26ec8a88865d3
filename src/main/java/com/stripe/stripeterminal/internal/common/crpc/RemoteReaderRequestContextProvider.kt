package com.stripe.stripeterminal.internal.common.crpc

import com.stripe.jvmcore.crpcclient.CrpcClient

/** Gives requests the session token that the reader's activation installed. */
class RemoteReaderRequestContextProvider : CrpcClient.CrpcRequestContextProvider {
    @Volatile
    private var token: String? = null

    fun setToken(token: String) {
        this.token = token
    }

    override fun getToken(): String? = token
}
