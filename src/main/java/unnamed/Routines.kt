/*
 * Holds the coroutine bodies and the callback that do the network work for discovery and app
 * launches. DiscoverDevicesRoutine sends one SSDP search and takes the first matching reply. It
 * then fetches the TV's device info over HTTP and saves it in TvState before answering its
 * callback. DiscoverResultCallback turns that answer into a discovery_response message for the
 * watch. LaunchAppRoutine posts launch requests to the TV's REST port until one app id is
 * accepted.
 */
package unnamed

import android.util.Log
import com.google.android.gms.wearable.Wearable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.telbenor.samsungtvcontrol.PhoneSamsungTvCommandService
import org.telbenor.samsungtvcontrol.SamsungTvMessagePaths

private const val TAG = "SamsungTv_Routines"
private const val SEARCH_TARGET = "urn:samsung.com:device:RemoteControlReceiver:1"

/**
 * Finds the TV by SSDP within [timeoutMs], sending the M-SEARCH to [target] (null: TvState.ssdpTarget),
 * reads its name and MAC from its device info, saves them in TvState and the prefs, then tells
 * [callback] whether a TV was found.
 */
class DiscoverDevicesRoutine(
    private val timeoutMs: Long,
    private val callback: (Boolean) -> Unit,
    private val target: InetSocketAddress?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val found = try {
            discover()
        } catch (e: Exception) {
            Log.w(TAG, "Discovery failed: $e")
            false
        }
        callback(found)
    }

    private fun discover(): Boolean = DatagramSocket().use { socket ->
        val to = target ?: TvState.ssdpTarget
        // Under SSDP, MX 2 lets responders spread their answers over up to 2 s.
        val search = "M-SEARCH * HTTP/1.1\r\nHOST: ${to.hostString}:${to.port}\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $SEARCH_TARGET\r\n\r\n"
            .toByteArray(StandardCharsets.UTF_8)
        socket.send(DatagramPacket(search, search.size, to))
        val deadline = System.currentTimeMillis() + timeoutMs
        val buffer = ByteArray(2048)
        while (deadline > System.currentTimeMillis()) {
            // A socket timeout of 0 would block forever, so the remaining time is clamped to at
            // least 1 ms. For example, a 300 ms timeout with 120 ms gone gives 180.
            socket.soTimeout = (deadline - System.currentTimeMillis()).toInt().coerceAtLeast(1)
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: SocketTimeoutException) {
                break
            }
            val reply = String(packet.data, 0, packet.length, StandardCharsets.UTF_8)
            // The TV's address is the host of the LOCATION URL, not the packet's sender. A reply
            // longer than the 2048-byte buffer is cut off.
            val location = Regex("(?im)^LOCATION:\\s*(\\S+)").find(reply)?.groupValues?.get(1)
            val ip = location?.let { URI(it).host }
            if (!reply.contains(SEARCH_TARGET) || ip == null) continue
            // Only the first matching reply is used. An error while fetching or parsing its device
            // info ends the search through the catch in invoke, with no wait for another reply.
            val info = TvState.httpClient.newCall(Request.Builder().url("http://$ip:${TvState.PORT}/api/v2/").build()).execute()
            val device = info.use { JSONObject(it.body!!.string()).getJSONObject("device") }
            TvState.saveDetails(ip, device.optString("name"), device.optString("wifiMac"))
            Log.d(TAG, "Found TV ${TvState.tvName} at $ip")
            return true
        }
        false
    }
}

/** Sends the watch the discovery_response for [requestId] with the TV's details. */
class DiscoverResultCallback(
    private val service: PhoneSamsungTvCommandService,
    private val nodeId: String,
    private val requestId: String
) : (Boolean) -> Unit {
    override fun invoke(found: Boolean) {
        val response = JSONObject().put("requestId", requestId).put("success", found)
            .put("ip", TvState.tvIp).put("name", TvState.tvName).put("mac", TvState.tvMac)
        Log.d(TAG, "Sending discovery_response to $nodeId: $response")
        Wearable.getMessageClient(service).sendMessage(
            nodeId, SamsungTvMessagePaths.PATH_DISCOVERY_RESPONSE, response.toString().toByteArray(StandardCharsets.UTF_8)
        ).addOnFailureListener(FailureListener(nodeId))
    }
}

/**
 * Starts the first of [appIds], in order, that the TV at [ip] accepts, through [client] (null:
 * TvState's), going over the list at most [attempts] times while the TV cannot be reached.
 */
class LaunchAppRoutine(
    private val appIds: Array<out String>,
    private val ip: String,
    private val client: OkHttpClient?,
    private val attempts: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repeat(attempts) {
            try {
                for (appId in appIds) {
                    val request = Request.Builder().url("http://$ip:${TvState.PORT}/api/v2/applications/$appId")
                        .post(ByteArray(0).toRequestBody("application/json".toMediaType())).build()
                    // Each id is posted in turn: a non-2xx answer moves on to the next id, and the
                    // first success ends the routine.
                    val started = (client ?: TvState.httpClient).newCall(request).execute().use { it.isSuccessful }
                    Log.d(TAG, "Launch of $appId: ${if (started) "started" else "refused"}")
                    if (started) return
                }
                // A pass in which every id is refused also ends here. Only an IOException, such as
                // an unreachable TV, leads to another pass from the first id.
                return
            } catch (e: IOException) {
                Log.w(TAG, "Launching on $ip failed: $e")
            }
        }
    }
}
