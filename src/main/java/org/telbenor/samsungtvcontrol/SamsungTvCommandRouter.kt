/*
 * Decides for each TV action whether to forward it to a paired phone over the Wearable message
 * layer or to run it on the watch through SamsungTvControlHelper. checkPhoneConnection finds a
 * reachable node that advertises CAPABILITY_PHONE_APP, pings it and waits for a pong. The result
 * sets isPhoneConnected and cachedPhoneNodeId, which the send methods read to pick a route. A
 * failed send to the phone clears both fields and repeats the action locally, so the next command
 * goes straight to the watch path. init must run first, because every phone route returns early
 * while appContext is null.
 */
package org.telbenor.samsungtvcontrol

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.telbenor.samsungtvcontrol.SamsungTvControlHelper.DiscoveryCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * Routes TV commands through the phone if it's available, falling back to local
 * direct Wi-Fi connection on the watch if the phone is unavailable.
 */
object SamsungTvCommandRouter : MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {
    private const val TAG = "SamsungTv_CommandRouter"
    const val CAPABILITY_PHONE_APP = "samsung_tv_phone_control"
    /**
     * How long a ping waits for a pong before the phone is treated as unreachable.
     */
    private const val PING_TIMEOUT_MS = 3000L
    /**
     * Added to the caller's discovery timeout, so with the default 4000 ms the phone has 7500 ms
     * to answer before local discovery takes over.
     */
    private const val REQUEST_TIMEOUT_MS = 3500L

    /**
     * Written from Task callbacks, message listeners and the timeout runnable. Volatile makes each
     * write visible to threads that read it in sendKey, launchApp or endSession.
     */
    @Volatile var isPhoneConnected: Boolean = false
        private set
    /**
     * Set from the pong and status-update payloads; routing decisions in this object read
     * isPhoneConnected, not this flag.
     */
    internal var phoneReportedTvConnected: Boolean = false
    
    /**
     * Node id of the last phone that answered a ping, or null when the phone is considered
     * unreachable. Sends go to the phone only when this is non-null and isPhoneConnected is true.
     */
    internal var cachedPhoneNodeId: String? = null
    private var appContext: Context? = null
    
    /**
     * Fires with status updates from the phone, or with helper status while the phone route is
     * inactive.
     */
    var onStatusChanged: ((Boolean) -> Unit)? = null
    var onPairingPrompt: (() -> Unit)? = null
    /**
     * Guards against overlapping pings: while one check runs, further callers only queue their
     * callback in pendingConnectionCallbacks. Both are accessed under synchronized(this).
     */
    private var isCheckingConnection = false
    internal val handler = Handler(Looper.getMainLooper())
    private val pendingConnectionCallbacks = mutableListOf<(Boolean) -> Unit>()
    
    /**
     * Keyed by the random request id sent to the phone. The response, the timeout and a send
     * failure each remove the entry atomically, so only one of them gets the callback and it runs
     * at most once.
     */
    private val pendingDiscoveryCallbacks = ConcurrentHashMap<String, DiscoveryCallback>()
    private val pendingDiscoveryTimeouts = ConcurrentHashMap<String, Runnable>()

    fun init(context: Context) {
        // Repeated calls return here, so the listeners are registered only once.
        if (appContext != null) return
        appContext = context.applicationContext
        
        // Initialize the generic helper so it knows about its context
        SamsungTvControlHelper.init(appContext!!)
        // Helper events are forwarded only while the phone route is inactive, so the watch's own
        // connection state does not override what the phone reports.
        SamsungTvControlHelper.onStatusChanged = { connected ->
            if (!isPhoneConnected) onStatusChanged?.invoke(connected)
        }
        SamsungTvControlHelper.onPairingPrompt = {
            if (!isPhoneConnected) onPairingPrompt?.invoke()
        }
        
        // Registers this object for messages from the phone and for changes to the phone-app
        // capability; a capability change triggers a fresh connection check.
        Wearable.getMessageClient(appContext!!).addListener(this)
        Wearable.getCapabilityClient(appContext!!).addListener(this, CAPABILITY_PHONE_APP)
    }

    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        checkPhoneConnection { connected ->
            Log.d(TAG, "Capability changed. Phone connected & has Wi-Fi: $connected")
        }
    }

    /**
     * Coalesces concurrent checks: the first caller starts one capability lookup and one ping, and
     * every callback queued before it finishes receives the same result.
     */
    fun checkPhoneConnection(callback: ((Boolean) -> Unit)?) {
        // Before init, a callback gets false at once; the trailing Unit covers the case with no
        // callback.
        val context = appContext ?: return callback?.invoke(false) ?: Unit
        synchronized(this) {
            callback?.let { pendingConnectionCallbacks.add(it) }
            if (isCheckingConnection) return
            isCheckingConnection = true
        }
        
        // Clears the in-progress flag and drains the queue under the lock, then runs the callbacks
        // outside it, so a callback can start a new check without finding the flag still set.
        fun notifyAll(connected: Boolean) {
            val callbacks = synchronized(this) {
                isCheckingConnection = false
                val list = ArrayList(pendingConnectionCallbacks)
                pendingConnectionCallbacks.clear()
                list
            }
            callbacks.forEach { it(connected) }
        }

        Wearable.getCapabilityClient(context)
            .getCapability(CAPABILITY_PHONE_APP, CapabilityClient.FILTER_REACHABLE)
            .addOnSuccessListener { capabilityInfo ->
                val node = capabilityInfo.nodes.firstOrNull { it.isNearby } ?: capabilityInfo.nodes.firstOrNull()
                if (node == null) {
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    notifyAll(false)
                    return@addOnSuccessListener
                }

                cachedPhoneNodeId = node.id
                
                // Declared before the listener so the listener can cancel it; it is assigned
                // below, before the listener is registered.
                var timeoutRunnable: Runnable? = null
                val listener = object : MessageClient.OnMessageReceivedListener {
                    override fun onMessageReceived(messageEvent: MessageEvent) {
                        // Filters the shared message stream down to a pong from the node that was
                        // pinged; other messages are ignored here.
                        if (messageEvent.path == SamsungTvMessagePaths.PATH_PONG && messageEvent.sourceNodeId == node.id) {
                            Wearable.getMessageClient(context).removeListener(this)
                            timeoutRunnable?.let { handler.removeCallbacks(it) }
                            
                            // A JSON pong yields hasWifi as the result and may carry TV details to
                            // save. If parsing throws, a raw payload counts as connected only when
                            // its first byte is 1, and an empty payload gives false.
                            val connected = try {
                                val json = JSONObject(String(messageEvent.data, StandardCharsets.UTF_8))
                                val hasWifi = json.optBoolean("hasWifi", false)
                                phoneReportedTvConnected = json.optBoolean("connected", false)
                                
                                val ip = json.optString("ip", null)
                                val name = json.optString("name", null)
                                val mac = json.optString("mac", null)
                                if (!ip.isNullOrEmpty()) {
                                    SamsungTvControlHelper.saveTvDetails(ip, name, mac)
                                }
                                hasWifi
                            } catch (e: Exception) {
                                messageEvent.data.isNotEmpty() && messageEvent.data[0] == 1.toByte()
                            }
                            
                            isPhoneConnected = connected
                            // A phone that answers but reports no Wi-Fi is treated as unavailable,
                            // so commands stay on the watch.
                            if (!connected) {
                                cachedPhoneNodeId = null
                            }
                            notifyAll(connected)
                        }
                    }
                }

                // Runs if no pong arrives within PING_TIMEOUT_MS. It removes the listener so that
                // a late pong does not change the state again.
                timeoutRunnable = Runnable {
                    Wearable.getMessageClient(context).removeListener(listener)
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    Log.w(TAG, "Ping to phone timed out.")
                    notifyAll(false)
                }

                Wearable.getMessageClient(context).addListener(listener)
                handler.postDelayed(timeoutRunnable!!, PING_TIMEOUT_MS)

                // The empty ping goes out only after the listener and timeout are in place, so a
                // fast pong cannot be missed. If sending fails, the timeout is cancelled and the
                // check ends as not connected.
                Wearable.getMessageClient(context).sendMessage(node.id, SamsungTvMessagePaths.PATH_PING, ByteArray(0))
                    .addOnFailureListener {
                        Wearable.getMessageClient(context).removeListener(listener)
                        handler.removeCallbacks(timeoutRunnable!!)
                        isPhoneConnected = false
                        cachedPhoneNodeId = null
                        notifyAll(false)
                    }
            }
            .addOnFailureListener {
                isPhoneConnected = false
                cachedPhoneNodeId = null
                notifyAll(false)
            }
    }

    /**
     * Opens a TV session on whichever side a fresh check picks. On the phone path onReady runs
     * right after the connect message is sent, not after it is delivered. On the watch path it
     * runs after Wi-Fi is acquired and connect is called; if Wi-Fi cannot be acquired, listeners
     * get false and onReady is not called.
     */
    fun startSession(onReady: () -> Unit = {}) {
        checkPhoneConnection { connected ->
            val nodeId = cachedPhoneNodeId
            if (connected && nodeId != null) {
                Log.d(TAG, "Routing session through phone (node: $nodeId)")
                sendConnectToPhone(nodeId)
                onReady()
            } else {
                Log.d(TAG, "Phone unavailable. Falling back to watch Wi-Fi.")
                SamsungTvControlHelper.acquireWifi(
                    { SamsungTvControlHelper.connect(); onReady() },
                    { onStatusChanged?.invoke(false) }
                )
            }
        }
    }

    /**
     * Uses the current routing state without a new check; watch Wi-Fi is force-released on both
     * paths.
     */
    fun endSession() {
        val nodeId = cachedPhoneNodeId
        if (isPhoneConnected && nodeId != null) {
            sendDisconnectToPhone(nodeId)
        } else {
            SamsungTvControlHelper.disconnect()
        }
        SamsungTvControlHelper.forceReleaseWifi()
    }

    /**
     * Runs discovery on the phone when a fresh check finds it reachable; otherwise it acquires
     * watch Wi-Fi and discovers locally with the same timeout.
     */
    fun discoverTv(timeoutMs: Long = 4000L, callback: DiscoveryCallback) {
        checkPhoneConnection { connected ->
            val nodeId = cachedPhoneNodeId
            if (connected && nodeId != null) {
                sendDiscoverTvToPhone(nodeId, timeoutMs, callback)
            } else {
                Log.d(TAG, "Phone unreachable, discovering TV locally over watch Wi-Fi.")
                SamsungTvControlHelper.acquireWifi(
                    { SamsungTvControlHelper.discoverTv(timeoutMs, callback) }
                )
            }
        }
    }

    /**
     * Reads the helper's stored value, which phone responses also update through saveTvDetails.
     */
    val tvIp: String? get() = SamsungTvControlHelper.getTvIp()

    val tvName: String? get() = SamsungTvControlHelper.getTvName()

    /**
     * Sends a discovery request tagged with a new UUID. The callback is answered by the phone's
     * response, by local discovery after REQUEST_TIMEOUT_MS plus timeoutMs, or by local discovery
     * at once when sending fails.
     */
    private fun sendDiscoverTvToPhone(nodeId: String, timeoutMs: Long, callback: DiscoveryCallback) {
        val context = appContext ?: return
        val requestId = UUID.randomUUID().toString()
        
        pendingDiscoveryCallbacks[requestId] = callback
        
        val timeoutRunnable = Runnable {
            pendingDiscoveryTimeouts.remove(requestId)
            val cb = pendingDiscoveryCallbacks.remove(requestId)
            if (cb != null) {
                Log.w(TAG, "Phone discovery timed out. Falling back to local Wi-Fi discovery.")
                SamsungTvControlHelper.acquireWifi(
                    { SamsungTvControlHelper.discoverTv(timeoutMs, cb) }
                )
            }
        }
        pendingDiscoveryTimeouts[requestId] = timeoutRunnable
        handler.postDelayed(timeoutRunnable, REQUEST_TIMEOUT_MS + timeoutMs)

        // Cancels the timeout and, if the callback is still pending, starts local discovery at
        // once.
        val handleFailure = {
            pendingDiscoveryTimeouts.remove(requestId)?.let { handler.removeCallbacks(it) }
            pendingDiscoveryCallbacks.remove(requestId)?.let {
                SamsungTvControlHelper.acquireWifi({ SamsungTvControlHelper.discoverTv(timeoutMs, it) })
            }
        }

        try {
            val json = JSONObject()
            json.put("requestId", requestId)
            json.put("timeoutMs", timeoutMs)
            val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
            Wearable.getMessageClient(context).sendMessage(nodeId, SamsungTvMessagePaths.PATH_DISCOVER_TV, bytes)
                .addOnFailureListener {
                    // A send failure or JSON error marks the phone unreachable, so later commands
                    // go local.
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    handleFailure()
                }
        } catch (e: Exception) {
            isPhoneConnected = false
            cachedPhoneNodeId = null
            handleFailure()
        }
    }

    /**
     * Uses the cached routing state without a ping, so a key press never waits on a connection
     * check.
     */
    fun sendKey(key: String) {
        val nodeId = cachedPhoneNodeId
        if (isPhoneConnected && nodeId != null) {
            sendKeyToPhone(nodeId, key)
        } else {
            SamsungTvControlHelper.sendKey(key)
        }
    }

    /**
     * A failed send marks the phone unreachable and sends the same key through the helper instead.
     */
    private fun sendKeyToPhone(nodeId: String, key: String) {
        val context = appContext ?: return
        try {
            val json = JSONObject()
            json.put("key", key)
            val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
            Wearable.getMessageClient(context).sendMessage(nodeId, SamsungTvMessagePaths.PATH_SEND_KEY, bytes)
                .addOnFailureListener {
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    Log.w(TAG, "Failed sending key to phone, executing locally.")
                    SamsungTvControlHelper.sendKey(key)
                }
        } catch (e: Exception) {
            isPhoneConnected = false
            cachedPhoneNodeId = null
            SamsungTvControlHelper.sendKey(key)
        }
    }

    /**
     * Same routing as sendKey; all app ids are passed on together.
     */
    fun launchApp(vararg appIds: String) {
        val nodeId = cachedPhoneNodeId
        if (isPhoneConnected && nodeId != null) {
            sendLaunchAppToPhone(nodeId, appIds)
        } else {
            SamsungTvControlHelper.launchApp(*appIds)
        }
    }

    /**
     * Packs the ids into a JSON array under "appIds", so launchApp("a", "b") sends
     * {"appIds":["a","b"]}. A failure repeats the launch locally.
     */
    private fun sendLaunchAppToPhone(nodeId: String, appIds: Array<out String>) {
        val context = appContext ?: return
        try {
            val json = JSONObject()
            val array = JSONArray()
            for (appId in appIds) {
                array.put(appId)
            }
            json.put("appIds", array)
            val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
            Wearable.getMessageClient(context).sendMessage(nodeId, SamsungTvMessagePaths.PATH_LAUNCH_APP, bytes)
                .addOnFailureListener {
                    isPhoneConnected = false
                    cachedPhoneNodeId = null
                    SamsungTvControlHelper.launchApp(*appIds)
                }
        } catch (e: Exception) {
            isPhoneConnected = false
            cachedPhoneNodeId = null
            SamsungTvControlHelper.launchApp(*appIds)
        }
    }

    /**
     * On failure it acquires watch Wi-Fi and connects locally; by then startSession has already
     * called onReady.
     */
    private fun sendConnectToPhone(nodeId: String) {
        val context = appContext ?: return
        Wearable.getMessageClient(context).sendMessage(nodeId, SamsungTvMessagePaths.PATH_CONNECT, ByteArray(0))
            .addOnFailureListener {
                isPhoneConnected = false
                cachedPhoneNodeId = null
                SamsungTvControlHelper.acquireWifi({ SamsungTvControlHelper.connect() })
            }
    }

    /**
     * Sent without a failure listener, so endSession neither waits for it nor reacts to its
     * outcome.
     */
    private fun sendDisconnectToPhone(nodeId: String) {
        val context = appContext ?: return
        Wearable.getMessageClient(context).sendMessage(nodeId, SamsungTvMessagePaths.PATH_DISCONNECT, ByteArray(0))
    }

    /**
     * Listener for messages that the phone starts. Pongs are handled by the per-check listener in
     * checkPhoneConnection, and paths not listed here are ignored.
     */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        when (messageEvent.path) {
            SamsungTvMessagePaths.PATH_DISCOVERY_RESPONSE -> {
                try {
                    val json = JSONObject(String(messageEvent.data, StandardCharsets.UTF_8))
                    val requestId = json.optString("requestId")
                    val success = json.optBoolean("success", false)
                    
                    // Cancels the fallback timeout first, so local discovery does not start after
                    // the phone has answered.
                    pendingDiscoveryTimeouts.remove(requestId)?.let { handler.removeCallbacks(it) }
                    
                    if (success) {
                        val ip = json.optString("ip", null)
                        val mac = json.optString("mac", null)
                        val name = json.optString("name", null)
                        if (!ip.isNullOrEmpty()) {
                            SamsungTvControlHelper.saveTvDetails(ip, name, mac)
                        }
                    }
                    
                    // If the timeout already fired, the entry is gone and the posted call does
                    // nothing, because local discovery now owns the callback.
                    val callback = pendingDiscoveryCallbacks.remove(requestId)
                    // Posted to the main looper, the same thread the timeout path runs on.
                    handler.post { callback?.onResult(success) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error handling discovery response from phone", e)
                }
            }
            SamsungTvMessagePaths.PATH_STATUS_UPDATE -> {
                try {
                    val json = JSONObject(String(messageEvent.data, StandardCharsets.UTF_8))
                    val connected = json.optBoolean("connected", false)
                    phoneReportedTvConnected = connected
                    
                    val ip = json.optString("ip", null)
                    val mac = json.optString("mac", null)
                    val name = json.optString("name", null)
                    if (!ip.isNullOrEmpty()) {
                        SamsungTvControlHelper.saveTvDetails(ip, name, mac)
                    }
                    
                    // Delivered whatever isPhoneConnected says, unlike helper status events, which
                    // are dropped while the phone route is active.
                    handler.post { onStatusChanged?.invoke(connected) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error handling status update from phone", e)
                }
            }
            SamsungTvMessagePaths.PATH_PAIRING_PROMPT -> {
                handler.post { onPairingPrompt?.invoke() }
            }
        }
    }
}
