/*
 * Lets the watch reach the TV over its own Wi-Fi. init loads the saved TV details into the shared
 * TvState and routes TvState's two listener slots to onStatusChanged and onPairingPrompt. The
 * other calls pass connecting, keys, discovery and app launches on to TvState and its routines.
 * Wi-Fi is held by count: each acquireWifi adds a hold and either runs its callback at once or
 * queues it until one shared network request answers. releaseWifi drops a hold and gives up the
 * network and the process binding when the last one goes. init must come first, because without a
 * ConnectivityManager every acquireWifi fails at once.
 */
package org.telbenor.samsungtvcontrol

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.DiscoverDevicesRoutine
import unnamed.LaunchAppRoutine
import unnamed.TvState

/**
 * The watch's own route to the TV over the watch's Wi-Fi, through the same TV client (TvState and
 * its routines) that the phone's service uses.
 */
object SamsungTvControlHelper {
    private const val TAG = "SamsungTv_ControlHelper"
    /**
     * Passed to requestNetwork; if no Wi-Fi is granted within 10 s, onUnavailable fails every
     * queued waiter.
     */
    private const val WIFI_TIMEOUT_MS = 10000

    fun interface DiscoveryCallback {
        fun onResult(found: Boolean)
    }

    /**
     * The lambdas that init puts into TvState read these at call time, so they can be set or
     * replaced after init.
     */
    var onStatusChanged: ((Boolean) -> Unit)? = null
    var onPairingPrompt: (() -> Unit)? = null

    /**
     * Main-thread handler, used only to answer discoverTv callers on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var connectivityManager: ConnectivityManager? = null
    private var wifiNetwork: Network? = null
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null
    /** acquireWifi() calls not yet undone by releaseWifi(). */
    private var wifiHolds = 0
    /** The onAcquired and onFailed of each acquireWifi() that waits for the network. */
    private val wifiWaiters = mutableListOf<Pair<() -> Unit, () -> Unit>>()

    fun init(context: Context) {
        connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val prefs = context.getSharedPreferences("samsung_tv_prefs", Context.MODE_PRIVATE)
        TvState.appContext = context
        TvState.prefs = prefs
        TvState.tvIp = prefs.getString("tv_ip", null)
        TvState.tvMac = prefs.getString("tv_mac", null)
        TvState.tvName = prefs.getString("tv_name", null)
        TvState.connectionListener = { onStatusChanged?.invoke(it) }
        TvState.stateChangeListener = { onPairingPrompt?.invoke() }
    }

    /** Asks for a Wi-Fi network and binds the process to it; onAcquired runs once it is there. */
    fun acquireWifi(onAcquired: () -> Unit = {}, onFailed: () -> Unit = {}) {
        val cm = connectivityManager ?: return onFailed()
        synchronized(this) {
            wifiHolds++
            if (wifiNetwork == null) {
                wifiWaiters += onAcquired to onFailed
                // Only the first waiter starts a request; later ones join the queue and are
                // answered by the same callback.
                if (wifiCallback == null) requestWifi(cm)
                return
            }
        }
        onAcquired()
    }

    private fun requestWifi(cm: ConnectivityManager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Binding routes the process's new sockets over this Wi-Fi network, so the TV is
                // reached on it even when another network is the default.
                cm.bindProcessToNetwork(network)
                wifiNetwork = network
                takeWaiters().forEach { it.first() }
            }

            override fun onUnavailable() {
                Log.w(TAG, "No Wi-Fi network was granted.")
                // Clearing the callback lets the next acquireWifi make a fresh request.
                synchronized(this@SamsungTvControlHelper) { wifiCallback = null }
                takeWaiters().forEach { it.second() }
            }

            override fun onLost(network: Network) {
                if (network == wifiNetwork) {
                    wifiNetwork = null
                    cm.bindProcessToNetwork(null)
                }
            }
        }
        wifiCallback = callback
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        cm.requestNetwork(request, callback, WIFI_TIMEOUT_MS)
    }

    private fun takeWaiters() = synchronized(this) { wifiWaiters.toList().also { wifiWaiters.clear() } }

    fun releaseWifi() {
        synchronized(this) {
            // Example: after two acquires, the first release leaves 1 and returns, and the second
            // reaches 0 and gives the network up. A release with no holds also falls through to
            // forceReleaseWifi.
            if (wifiHolds > 0) wifiHolds--
            if (wifiHolds > 0) return
        }
        forceReleaseWifi()
    }

    fun forceReleaseWifi() {
        val callback = synchronized(this) {
            wifiHolds = 0
            wifiNetwork = null
            wifiWaiters.clear()
            // The callback is taken out under the lock, so only one caller unregisters it; with
            // none registered, the method returns without touching the ConnectivityManager.
            wifiCallback.also { wifiCallback = null }
        } ?: return
        connectivityManager?.unregisterNetworkCallback(callback)
        connectivityManager?.bindProcessToNetwork(null)
    }

    fun connect() = TvState.connect()

    fun disconnect() {
        // Once webSocket is null, TvState's changeConnection ignores this socket's later close
        // events, so the listener hears false once, from here.
        TvState.webSocket?.close(1000, "App closed")
        TvState.webSocket = null
        TvState.connected = false
        TvState.connectionListener?.invoke(false)
    }

    /** Finds the TV and saves its details; [callback] is answered on the main thread. */
    fun discoverTv(timeoutMs: Long, callback: DiscoveryCallback) {
        val answer: (Boolean) -> Unit = { found -> handler.post { callback.onResult(found) } }
        CoroutineScope(Dispatchers.IO).launch(block = DiscoverDevicesRoutine(timeoutMs, answer, null))
    }

    fun getTvIp(): String? = TvState.tvIp

    fun getTvName(): String? = TvState.tvName

    fun saveTvDetails(ip: String, name: String?, mac: String?) = TvState.saveDetails(ip, name, mac)

    fun sendKey(key: String) = TvState.sendKey(key)

    /** Starts the first of appIds, in order, that the TV at the saved address accepts. */
    fun launchApp(vararg appIds: String) {
        val ip = TvState.tvIp ?: return Unit.also { Log.w(TAG, "No TV address known, no app launched.") }
        // Makes one attempt through TvState's client, with the address read now, so a later
        // saveTvDetails does not change this launch.
        CoroutineScope(Dispatchers.IO).launch(block = LaunchAppRoutine(appIds, ip, null, 1))
    }
}
