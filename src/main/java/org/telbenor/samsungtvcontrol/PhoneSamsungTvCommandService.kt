package org.telbenor.samsungtvcontrol

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.ConnectionListener
import unnamed.DiscoverDevicesRoutine
import unnamed.DiscoverResultCallback
import unnamed.FailureListener
import unnamed.LaunchAppRoutine
import unnamed.MessageRunnable
import unnamed.NodesConnectedCallback
import unnamed.StateChangeListener
import unnamed.SuccessListenerAdapter
import unnamed.TvState

/**
 * A service that runs on the phone (or other handheld device).
 *
 * This service listens for incoming messages from the Wear OS watch app.
 * It receives commands (like connect, disconnect, send key) from the watch and
 * executes them on the phone using the static `TvState` object.
 *
 * This service is the "server" part of the watch-phone communication for TV control.
 */
class PhoneSamsungTvCommandService : WearableListenerService() {

    val executor: ExecutorService = Executors.newCachedThreadPool()
    var lastSourceNodeId: String? = null

    private val TAG = "SamsungTv_PhoneService"

    override fun onCreate() {
        super.onCreate()
        // On creation, ensure the static TvState is initialized.
        // This makes it accessible to the different classes.
        if (TvState.appContext == null) {
            TvState.appContext = applicationContext
            TvState.prefs = applicationContext.getSharedPreferences("samsung_tv_prefs", Context.MODE_PRIVATE)
            TvState.tvIp = TvState.prefs?.getString("tv_ip", null)
            TvState.tvMac = TvState.prefs?.getString("tv_mac", null)
            TvState.tvName = TvState.prefs?.getString("tv_name", null)
        }

        // Assign listeners to the central TvState.
        TvState.connectionListener = ConnectionListener(this, 1)
        TvState.stateChangeListener = StateChangeListener(this, 1)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Already queued tasks still run after shutdown; only new submissions are refused.
        executor.shutdown()
    }

    /**
     * This method is called when a message is sent from the watch to the phone.
     */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        val sourceNodeId = messageEvent.sourceNodeId
        // Messages without a path are dropped before the last sender is recorded.
        val path = messageEvent.path ?: return
        val data = messageEvent.data
        // Only the most recent sender is kept; sendToNodes replies to it instead of querying the
        // connected nodes.
        this.lastSourceNodeId = sourceNodeId

        Log.d(TAG, "Received message from $sourceNodeId: $path")

        // The work is handed to the executor so the listener callback returns without waiting on
        // network calls.
        executor.execute(MessageRunnable(path, this, sourceNodeId, data))
    }

    /**
     * Processes an incoming message, decides what to do with it, and calls the appropriate
     * function in TvState to perform the action.
     */
    fun handleMessage(sourceNodeId: String, path: String, data: ByteArray) {
        try {
            when (path) {
                SamsungTvMessagePaths.PATH_DISCOVER_TV -> {
                    val jsonString = String(data, StandardCharsets.UTF_8)
                    val json = JSONObject(jsonString)
                    val requestId = json.optString("requestId")
                    val timeoutMs = json.optLong("timeoutMs", 4000L)

                    // Discovery runs in its own IO scope that is not tied to this service, so
                    // onDestroy does not stop it. Without a "timeoutMs" field the wait is 4000 ms.
                    CoroutineScope(Dispatchers.IO).launch(block = DiscoverDevicesRoutine(timeoutMs, DiscoverResultCallback(this, sourceNodeId, requestId), null))
                }
                SamsungTvMessagePaths.PATH_CONNECT -> {
                    TvState.connect()
                    // Reply with the current connection state right away.
                    sendStatusUpdate(TvState.connected, sourceNodeId)
                }
                SamsungTvMessagePaths.PATH_SEND_KEY -> {
                    val jsonString = String(data, StandardCharsets.UTF_8)
                    val key = JSONObject(jsonString).optString("key")
                    // A missing or empty "key" sends nothing.
                    if (key.isNotEmpty()) {
                        TvState.sendKey(key)
                    }
                }
                SamsungTvMessagePaths.PATH_LAUNCH_APP -> {
                    val jsonString = String(data, StandardCharsets.UTF_8)
                    val jsonArray = JSONObject(jsonString).optJSONArray("appIds")
                    // A missing or empty "appIds" array launches nothing.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        val appIds = Array(jsonArray.length()) { i -> jsonArray.getString(i) }
                        // A missing saved IP returns from handleMessage entirely, so no launch is
                        // attempted and nothing is logged.
                        CoroutineScope(Dispatchers.IO).launch(block = LaunchAppRoutine(appIds, TvState.tvIp ?: return, null, 1))
                    }
                }
                SamsungTvMessagePaths.PATH_DISCONNECT -> {
                    // Close code 1000 is a normal WebSocket closure. State is cleared before the
                    // listener is told, so it sees the disconnected values.
                    TvState.webSocket?.close(1000, "App closed")
                    TvState.webSocket = null
                    TvState.connected = false
                    // Notify the connection listener.
                    TvState.connectionListener?.invoke(false)
                }
                SamsungTvMessagePaths.PATH_PING -> {
                    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    val activeNetwork: Network? = connectivityManager?.activeNetwork
                    // Reports no Wi-Fi when there is no manager, no active network or no
                    // capabilities.
                    val hasWifi = activeNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
                    Log.d(TAG, "Ping received from $sourceNodeId. Phone has Wi-Fi: $hasWifi. Sending Pong...")

                    val response = JSONObject().apply {
                        put("hasWifi", hasWifi)
                        put("connected", TvState.connected)
                        // org.json drops a key whose value is null, so an unknown IP, name or MAC
                        // is simply absent from the reply.
                        put("ip", TvState.tvIp)
                        put("name", TvState.tvName)
                        put("mac", TvState.tvMac)
                    }
                    Wearable.getMessageClient(this).sendMessage(
                        sourceNodeId,
                        SamsungTvMessagePaths.PATH_PONG,
                        response.toString().toByteArray(StandardCharsets.UTF_8)
                    ).addOnSuccessListener(SuccessListenerAdapter(ConnectionListener(sourceNodeId, 0), 1))
                        .addOnFailureListener(FailureListener(sourceNodeId))
                }
                else -> Log.w(TAG, "Unhandled message path: $path")
            }
        } catch (e: Exception) {
            // Bad JSON or any other failure is only logged, and the watch gets no reply for that
            // request.
            Log.e(TAG, "Failed to process incoming request for path: $path", e)
        }
    }

    /**
     * Helper to construct and send a status update to one or all nodes.
     */
    fun sendStatusUpdate(connected: Boolean, targetNodeId: String?) {
        val statusJson = JSONObject().apply {
            put("connected", connected)
            put("ip", TvState.tvIp)
            put("mac", TvState.tvMac)
            put("name", TvState.tvName)
        }
        val data = statusJson.toString().toByteArray(StandardCharsets.UTF_8)

        // With no target, the update goes to the last sender, or to every connected node if none
        // has written yet.
        if (targetNodeId != null) {
            Wearable.getMessageClient(this).sendMessage(targetNodeId, SamsungTvMessagePaths.PATH_STATUS_UPDATE, data)
        } else {
            sendToNodes(SamsungTvMessagePaths.PATH_STATUS_UPDATE, data)
        }
    }

    /**
     * Helper to send a message to the last source node, or to the connected nodes if none is known.
     */
    fun sendToNodes(path: String, data: ByteArray) {
        val effectiveTarget = lastSourceNodeId
        if (effectiveTarget != null) {
            Wearable.getMessageClient(this).sendMessage(effectiveTarget, path, data)
        } else {
            Wearable.getNodeClient(this).connectedNodes.addOnSuccessListener(
                SuccessListenerAdapter(NodesConnectedCallback(this, path, data), 2)
            )
        }
    }
}
