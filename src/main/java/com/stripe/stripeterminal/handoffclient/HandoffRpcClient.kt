/*
 * Sends encoded requests to the handoff service through a Messenger bound with bindService, and
 * routes what comes back on its own handler thread. makeRequest gives each request a fresh id and
 * stores the request's listener under that id. A reply is matched to its listener by that id. The
 * listener is removed on its first outcome, so it gets at most one reply or failure. Requests made
 * while the binding is still pending wait in a queue, which is sent once the service connects. The
 * client's lock guards service, bound and the queue; the listener maps are concurrent because the
 * handler thread reads them without that lock.
 */
package com.stripe.stripeterminal.handoffclient

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import com.squareup.wire.Message as ProtoMessage
import com.stripe.core.aidlrpc.AidlServers
import com.stripe.core.aidlrpc.AidlServices.ReaderService
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Talks to the reader's handoff service over a bound [Messenger]: each request goes as the encoded
 * message with its service and action names, and the service's reply goes to that request's
 * listener. Updates that the service pushes go to the update listener set for their service.
 */
class HandoffRpcClient(private val context: Context) {
    /**
     * Replies and updates are handled on a dedicated HandlerThread, one at a time in arrival
     * order, never on the caller's thread; the lambda returns true to mark each message handled.
     */
    private val replies = Messenger(
        Handler(HandlerThread("handoff-rpc-client").apply { start() }.looper) { onMessage(it); true }
    )
    /**
     * Keyed by request id; whichever of reply or fail removes the entry first wins, and the other
     * then finds nothing to call.
     */
    private val listeners = ConcurrentHashMap<Int, HandoffRpcListener<*>>()
    private val updateListeners = ConcurrentHashMap<String, HandoffRpcCallbackListener>()
    /**
     * Requests made after bindService succeeded but before onServiceConnected; only read or
     * changed under the client lock.
     */
    private val waiting = mutableListOf<Message>()
    private val nextId = AtomicInteger()
    private var service: Messenger? = null
    /**
     * Stays true after onServiceDisconnected, so requests made then are queued instead of failed.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            // Locks the client rather than the connection object, which is what this means here.
            // Holding that lock keeps makeRequest from sending ahead of the queued messages, which
            // go out in the order they were made.
            synchronized(this@HandoffRpcClient) {
                service = Messenger(binder)
                waiting.forEach(::send)
                waiting.clear()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            synchronized(this@HandoffRpcClient) { service = null }
        }
    }

    @Synchronized
    fun bindToService(server: AidlServers.Reader) {
        // A repeat call while bound does nothing; if bindService returns false, bound stays false
        // and every later request fails at once.
        if (bound) return
        val intent = Intent().setComponent(ComponentName(server.packageName, server.className))
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /** Unbinds; requests still waiting fail, and no update is delivered any more. */
    @Synchronized
    fun unbindFromService() {
        if (bound) context.unbindService(connection)
        bound = false
        service = null
        waiting.clear()
        updateListeners.clear()
        // Takes a copy of the ids first, because fail removes entries from the map; each pending
        // listener gets NOT_CONNECTED_TO_READER.
        listeners.keys.toList().forEach { fail(it, "The handoff service was unbound") }
    }

    @Synchronized
    fun makeRequest(
        serviceName: ReaderService,
        actionName: String,
        request: ProtoMessage<*, *>,
        listener: HandoffRpcListener<*>
    ) {
        val id = nextId.incrementAndGet()
        listeners[id] = listener
        val message = Message.obtain(null, REQUEST).apply {
            replyTo = replies
            data = Bundle().apply {
                putInt(KEY_ID, id)
                putString(KEY_SERVICE, serviceName.name)
                putString(KEY_ACTION, actionName)
                putByteArray(KEY_PAYLOAD, request.encode())
            }
        }
        when {
            // With no binding at all, the listener fails synchronously on the caller's thread
            // while the lock is still held.
            service != null -> send(message)
            bound -> waiting += message
            else -> fail(id, "The handoff service isn't bound")
        }
    }

    fun setUpdateListener(serviceName: ReaderService, listener: HandoffRpcCallbackListener) {
        updateListeners[serviceName.name] = listener
    }

    fun clearUpdateListener(serviceName: ReaderService) {
        updateListeners.remove(serviceName.name)
    }

    private fun send(message: Message) {
        try {
            service!!.send(message)
        } catch (e: android.os.RemoteException) {
            // Reads the id back from the message's own bundle, so only this request's listener
            // fails.
            fail(message.data.getInt(KEY_ID), "The handoff service is gone: $e")
        }
    }

    private fun fail(id: Int, reason: String) {
        listeners.remove(id)?.onError(TerminalErrorCode.NOT_CONNECTED_TO_READER, reason)
    }

    private fun onMessage(message: Message) {
        val data = message.data
        when (message.what) {
            REPLY -> {
                // A reply whose id has no listener, because it already failed or was unbound, is
                // dropped.
                val listener = listeners.remove(data.getInt(KEY_ID)) ?: return
                val errorCode = data.getString(KEY_ERROR_CODE)
                if (errorCode == null) {
                    listener.onResponse(data.getByteArray(KEY_PAYLOAD)!!)
                } else {
                    // The error code arrives as a TerminalErrorCode constant's name and valueOf
                    // maps it back; a missing error message becomes an empty string.
                    listener.onError(TerminalErrorCode.valueOf(errorCode), data.getString(KEY_ERROR_MESSAGE).orEmpty())
                }
            }
            // Routed by service name; with no listener set for that service the update is dropped,
            // and other message kinds are ignored.
            UPDATE -> updateListeners[data.getString(KEY_SERVICE)]
                ?.onUpdate(data.getString(KEY_ACTION)!!, data.getByteArray(KEY_PAYLOAD)!!)
        }
    }

    companion object {
        /** Message kinds and data keys that the client and the handoff service share. */
        const val REQUEST = 1
        const val REPLY = 2
        const val UPDATE = 3
        const val KEY_ID = "id"
        const val KEY_SERVICE = "service"
        const val KEY_ACTION = "action"
        const val KEY_PAYLOAD = "payload"
        const val KEY_ERROR_CODE = "error_code"
        const val KEY_ERROR_MESSAGE = "error_message"
    }
}
