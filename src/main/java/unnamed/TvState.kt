/*
 * Keeps the one shared record of the TV and its remote-control WebSocket. saveDetails updates
 * memory and prefs, and connect opens the channel. RemoteChannel's events pass through
 * changeConnection, which ignores any socket but the current one and reports changes to
 * connectionListener. sendKey writes to whichever socket is current. A channel still not let in
 * after PAIRING_PROMPT_DELAY_MS is reported to stateChangeListener.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The TV and the one client of its remote-control protocol, shared by the phone's
 * PhoneSamsungTvCommandService and the watch's SamsungTvControlHelper: the saved details, the
 * remote-control WebSocket and the keys sent over it. Discovery and app launches are
 * DiscoverDevicesRoutine and LaunchAppRoutine.
 */
object TvState {
    private const val TAG = "SamsungTv_TvState"
    const val PORT = 8001
    private const val REMOTE_NAME = "SamsungTvControl"
    /** An opened channel that the TV has not yet let in by then is waiting on its pairing prompt. */
    private const val PAIRING_PROMPT_DELAY_MS = 1000L

    var appContext: Context? = null
    var prefs: SharedPreferences? = null
    /**
     * Volatile because OkHttp's threads, IO coroutines and the main thread all read and write
     * these.
     */
    @Volatile var tvIp: String? = null
    @Volatile var tvMac: String? = null
    @Volatile var tvName: String? = null
    @Volatile var connected = false
    @Volatile var webSocket: WebSocket? = null
    /** Told each connection change. */
    var connectionListener: ((Boolean) -> Unit)? = null
    /** Told when the TV shows its pairing prompt. */
    var stateChangeListener: (() -> Unit)? = null
    val httpClient = OkHttpClient()

    /** Where discovery's M-SEARCH goes: the SSDP group, unless the system property samsungtv.ssdp (host:port) says otherwise. */
    val ssdpTarget: InetSocketAddress
        get() = System.getProperty("samsungtv.ssdp", "239.255.255.250:1900").split(":").let { InetSocketAddress(it[0], it[1].toInt()) }

    fun saveDetails(ip: String, name: String?, mac: String?) {
        tvIp = ip
        tvName = name
        tvMac = mac
        // Memory is set first. With no prefs only memory changes, and apply writes to disk in the
        // background.
        prefs?.edit()?.putString("tv_ip", ip)?.putString("tv_name", name)?.putString("tv_mac", mac)?.apply()
    }

    /** Opens the remote-control channel to the saved address; an open one is told again to the listener. */
    fun connect() {
        val ip = tvIp
        if (ip == null) {
            Log.w(TAG, "No TV address known, not connecting.")
            return
        }
        if (webSocket != null) {
            // A socket that exists but is not yet connected is left to finish, and nothing is
            // reported until the TV answers.
            if (connected) connectionListener?.invoke(true)
            return
        }
        // The remote's name reaches the TV Base64-encoded in the name query parameter.
        val name = Base64.getEncoder().encodeToString(REMOTE_NAME.toByteArray())
        val request = Request.Builder().url("ws://$ip:$PORT/api/v2/channels/samsung.remote.control?name=$name").build()
        // Stored at once so that changeConnection recognises this socket's events, which arrive
        // later on OkHttp's threads.
        webSocket = httpClient.newWebSocket(request, RemoteChannel())
    }

    fun sendKey(key: String) {
        val socket = webSocket ?: return Unit.also { Log.w(TAG, "Not connected to the TV, $key not sent.") }
        // Sent as one ms.remote.control message. A key is still written to a channel that exists
        // but is not yet let in.
        val params = JSONObject().put("Cmd", "Click").put("DataOfCmd", key).put("Option", "false").put("TypeOfRemote", "SendRemoteKey")
        socket.send(JSONObject().put("method", "ms.remote.control").put("params", params).toString())
    }

    /** Events of a socket that has since been let go of change nothing. */
    private fun changeConnection(socket: WebSocket, isConnected: Boolean) {
        if (webSocket !== socket) return
        // Clearing the socket on disconnect lets the next connect open a fresh channel.
        if (!isConnected) webSocket = null
        connected = isConnected
        Log.d(TAG, "TV connected: $isConnected")
        connectionListener?.invoke(isConnected)
    }

    private class RemoteChannel : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            CoroutineScope(Dispatchers.IO).launch {
                delay(PAIRING_PROMPT_DELAY_MS)
                // A prompt is reported only if the same socket is still not let in after the
                // delay; a TV that answers quickly produces none.
                if (TvState.webSocket === webSocket && !connected) stateChangeListener?.invoke()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Events other than these two are ignored.
            when (JSONObject(text).optString("event")) {
                "ms.channel.connect" -> changeConnection(webSocket, true)
                "ms.channel.unauthorized" -> {
                    webSocket.close(1000, null)
                    changeConnection(webSocket, false)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the TV's close with a normal close of its own before marking the channel
            // down.
            webSocket.close(1000, null)
            changeConnection(webSocket, false)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "Remote-control channel failed: $t")
            changeConnection(webSocket, false)
        }
    }
}
