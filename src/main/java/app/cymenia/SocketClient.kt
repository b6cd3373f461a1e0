/*
 * Runs a Socket.IO client so that its state is touched on one dedicated HandlerThread. Every
 * public operation except isConnected posts its work there through runOnThread, and socket events
 * are re-posted there from the library's threads. The flags reconnecting and ready track the
 * connection. Ready becomes true only when the server acknowledges "init", and a conversion set
 * before then waits in pendingConversion until that acknowledgement flushes it. Disconnecting
 * pairs the socket thread with the disconnect event through lock and disconnectCondition, waiting
 * up to a second. Callers are expected to connect, then init, then send behaviors or conversions.
 */
package app.cymenia

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import app.log.Logger
import model.InitData
import java.util.Arrays
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

class SocketClient(apikey: String, socketHost: String) {
    /**
     * The single thread that owns the socket state; handler posts work onto its looper, so posted
     * tasks run one at a time in the order they were posted.
     */
    private val thread = HandlerThread(SocketClient::class.java.simpleName).apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * Shared between onDisconnect, which runs on a library thread, and doDisconnect, which waits
     * on the socket thread.
     */
    val lock: ReentrantLock = ReentrantLock()
    val disconnectCondition: Condition = lock.newCondition()

    /**
     * True only between a reconnect_attempt event and the next reconnect, reconnect error or
     * failure, connect, connect error or disconnect event. It is written only on the socket
     * thread.
     */
    var reconnecting = false
    private val socket: Socket

    init {
        val opts = IO.Options()
        // Turning off multiplexing gives this socket its own manager, so the socket.io() reconnect
        // events registered below concern this socket alone.
        opts.multiplex = false
        opts.transports = transports

        // The api key forms the namespace path appended to socketHost.
        socket = IO.socket("$socketHost/$apikey", opts)

        registerListeners()
    }

    fun disconnect() {
        runOnThread { doDisconnect() }
    }

    private fun logMessage(args: Array<out Any>) {
        Logger.debug("message: %s", Arrays.toString(args))
    }

    private fun onMessage(args: Array<out Any>) {
        runOnThread { logMessage(args) }
    }

    private fun onReconnect(args: Array<out Any>) {
        runOnThread { handleReconnect(args) }
    }

    private fun onReconnectAttempt(args: Array<out Any>) {
        runOnThread { handleReconnectAttempt(args) }
    }

    private fun onReconnectError(args: Array<out Any>) {
        runOnThread { handleReconnectError(args) }
    }

    private fun onReconnectFailed(args: Array<out Any>) {
        runOnThread { handleReconnectFailed(args) }
    }

    private fun onConnect(args: Array<out Any>) {
        runOnThread { handleConnect(args) }
    }

    private fun onConnectError(args: Array<out Any>) {
        runOnThread { handleConnectError(args) }
    }

    private fun onDisconnect(args: Array<out Any>) {
        // The signal is sent directly rather than posted. doDisconnect blocks the socket thread
        // while it waits, so a posted signal would queue behind that wait until the one-second
        // timeout.
        lock.lock()
        try {
            disconnectCondition.signalAll()
        } finally {
            lock.unlock()
        }

        runOnThread { handleDisconnect(args) }
    }

    private fun onExternalCampaign(args: Array<out Any>) {
        runOnThread { handleExternalCampaign(args) }
    }

    private fun handleReconnect(args: Array<out Any>) {
        Logger.debug("reconnect: %s", Arrays.toString(args))
        reconnecting = false
    }

    private fun handleReconnectAttempt(args: Array<out Any>) {
        Logger.debug("reconnecting: %s", Arrays.toString(args))
        reconnecting = true
    }

    private fun handleReconnectError(args: Array<out Any>) {
        Logger.debug("reconnect error: %s", Arrays.toString(args))
        reconnecting = false
    }

    private fun handleReconnectFailed(args: Array<out Any>) {
        Logger.debug("reconnect failed: %s", Arrays.toString(args))
        reconnecting = false
    }

    private fun handleConnect(args: Array<out Any>) {
        Logger.debug("connected: %s", Arrays.toString(args))
        reconnecting = false

        listener?.onConnected()
    }

    private fun handleConnectError(args: Array<out Any>) {
        Logger.debug("connect error: %s", Arrays.toString(args))
        reconnecting = false
    }

    private fun handleDisconnect(args: Array<out Any>) {
        Logger.debug("disconnected: %s", Arrays.toString(args))
        reconnecting = false
    }

    private fun handleExternalCampaign(args: Array<out Any>) {
        Logger.debug("receive external campaign: %s", Arrays.toString(args))
        // The first argument must be a JSONObject, or the cast throws on the socket thread.
        val data = args[0] as JSONObject
        listener?.onExternalCampaign(data)
    }

    private fun registerListeners() {
        // Reconnect events come from the manager, while connect, disconnect and custom events are
        // registered on the namespace socket.
        socket.io().on("reconnect") { args -> onReconnect(args) }
        socket.io().on("reconnect_attempt") { args -> onReconnectAttempt(args) }
        socket.io().on("reconnect_error") { args -> onReconnectError(args) }
        socket.io().on("reconnect_failed") { args -> onReconnectFailed(args) }
        socket.on("connect") { args -> onConnect(args) }
        socket.on("connect_error") { args -> onConnectError(args) }
        socket.on("disconnect") { args -> onDisconnect(args) }
        socket.on("external_campaign") { args -> onExternalCampaign(args) }
        socket.on("message") { args -> onMessage(args) }
    }

    private fun doDisconnect() {
        // There are three cases: a live connection waits for its disconnect event, a pending
        // reconnect is simply stopped, and anything else is only logged.
        if (isConnected()) {
            Logger.debug("disconnect")
            ready = false
            socket.disconnect()

            // Wait briefly for the disconnect event to arrive
            lock.lock()
            try {
                // Returns as soon as onDisconnect signals, or after one second, in which case
                // disconnect proceeds without the event.
                disconnectCondition.await(1L, TimeUnit.SECONDS)
            } finally {
                lock.unlock()
            }
        } else if (reconnecting) {
            Logger.debug("disconnect (connecting)")
            reconnecting = false
            socket.disconnect()
            ready = false
        } else {
            Logger.debug("disconnect but already disconnected: %b, %b", reconnecting, isConnected())
        }
    }

    fun isConnected(): Boolean {
        return socket.connected()
    }

    private fun doConnect(listener: SocketListener) {
        this.listener = listener

        // While a reconnect is in progress, only the listener is replaced. The next connect event
        // then calls onConnected on this new listener.
        if (reconnecting) {
            Logger.debug("connect but is connecting: %s", listener)
        } else {
            Logger.debug("connect: %s", listener)
            socket.connect()
        }
    }

    private fun doInit(data: InitData, listener: SocketListener) {
        // Cleared before emitting so that conversions set while the acknowledgement is outstanding
        // stay queued.
        ready = false

        // The acknowledgement arrives through ThreadedAck on the socket thread, so ready, onInit
        // and the flush all run there in that order.
        emit("init", data.toPayload()) { args ->
            ready = true
            listener.onInit(args[0] as JSONObject)
            flushConversion()
        }
    }

    private fun doSendBehaviors(data: JSONArray) {
        emit("user_behavior", data)
    }

    private fun doSetConversion(data: JSONObject) {
        // Only the latest conversion is kept. Two calls before the init acknowledgement send only
        // the second.
        pendingConversion = data
        flushConversion()
    }

    private fun doEmit(event: String, data: Any?, reply: Ack?) {
        Logger.debug("send emit: %s, %s, %s", event, data, reply)
        // With a reply, the data is passed as a one-element argument array, and the reply is
        // wrapped so it runs on the socket thread.
        when (reply) {
            null -> socket.emit(event, data)
            else -> socket.emit(event, arrayOf(data), ThreadedAck(this, reply))
        }
    }

    // Conversions are only sent once init has been acknowledged
    private fun flushConversion() {
        if (ready) {
            pendingConversion?.let { c ->
                emit("conversion", c)
                pendingConversion = null
            }
        }
    }

    fun connect(listener: SocketListener) {
        runOnThread { doConnect(listener) }
    }

    fun init(data: InitData, listener: SocketListener) {
        runOnThread { doInit(data, listener) }
    }

    fun sendBehaviors(data: JSONArray) {
        runOnThread { doSendBehaviors(data) }
    }

    fun setConversion(data: JSONObject) {
        runOnThread { doSetConversion(data) }
    }

    fun emit(event: String, data: Any?, reply: Ack? = null) {
        runOnThread { doEmit(event, data, reply) }
    }

    fun runOnThread(runnable: Runnable) {
        // Code already on the socket thread runs inline. For example, emit called from
        // flushConversion inside the init acknowledgement sends at once rather than queueing
        // behind later posts.
        when (Looper.myLooper()) {
            thread.looper -> runnable.run()
            else -> handler.post(runnable)
        }
    }

    // Delivers acknowledgements on the socket thread
    private class ThreadedAck(private val socket: SocketClient, private val reply: Ack) : Ack {
        override fun call(vararg args: Any) {
            socket.runOnThread { callWithCopy(this.reply, args) }
        }

        private fun callWithCopy(reply: Ack, args: Array<out Any>) {
            // The reply receives a copy of the arguments, not the library's array.
            val copy = args.copyOf()
            reply.call(*copy)
        }
    }

    /**
     * All callbacks run on the socket thread.
     */
    interface SocketListener {
        fun onInit(data: JSONObject)
        fun onConnected()
        fun onExternalCampaign(data: JSONObject)
    }

    private var listener: SocketListener? = null

    private var pendingConversion: JSONObject? = null

    /**
     * Volatile so that threads other than the socket thread see the latest value of this public
     * flag.
     */
    @Volatile
    var ready = false

    companion object {
        /**
         * Websocket is listed first and polling second.
         */
        val transports = arrayOf("websocket", "polling")
    }
}
