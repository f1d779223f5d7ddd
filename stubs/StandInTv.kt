// Stand-in for the Samsung TV (a device), on this machine's loopback: it answers SSDP discovery, tells
// its name and MAC, accepts the remote-control WebSocket, asks to pair a remote it does not know (the
// viewer accepts after pairingMs), records and prints each key and app launch, and refuses app IDs it
// does not have. okhttp's MockWebServer serves its HTTP and WebSocket. Run alone: StandInTvKt.main.
package stubs

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class StandInTv(
    private val host: String = "127.0.0.1",
    ssdpPort: Int = 1900,
    val name: String = "Stand-in TV",
    val mac: String = "02:00:00:00:00:01",
    private val apps: Set<String> = setOf("3201907018807", "111299001912", "3201606009684", "121299000612"),
    private val pairingMs: Long = 2000
) : Dispatcher(), Closeable {
    /** What the TV received, in order: "connect NAME", "pairing prompt NAME", "KEY_…", "launch ID", "no app ID", "close NAME". */
    val received = CopyOnWriteArrayList<String>()
    private val knownRemotes = ConcurrentHashMap.newKeySet<String>()
    private val server = MockWebServer()
    val ssdp = DatagramSocket(InetSocketAddress(host, ssdpPort))

    init {
        server.dispatcher = this
        server.start(InetAddress.getByName(host), 8001)
        thread(isDaemon = true, name = "stand-in TV SSDP") { answerSearches() }
    }

    private fun record(event: String) {
        received += event
        println("TV received: $event")
    }

    private fun answerSearches() {
        val buffer = ByteArray(2048)
        while (!ssdp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { ssdp.receive(packet) }.onFailure { return }
            val search = String(packet.data, 0, packet.length)
            if (!search.startsWith("M-SEARCH") || !search.contains("urn:samsung.com:device:RemoteControlReceiver:1")) continue
            val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: urn:samsung.com:device:RemoteControlReceiver:1\r\n" +
                "LOCATION: http://$host:8001/api/v2/\r\nUSN: uuid:stand-in-tv::urn:samsung.com:device:RemoteControlReceiver:1\r\n\r\n").toByteArray()
            ssdp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        return when {
            request.method == "GET" && path == "/api/v2/" ->
                MockResponse().setBody(JSONObject().put("device", JSONObject().put("name", name).put("wifiMac", mac)).toString())
            path == "/api/v2/channels/samsung.remote.control" ->
                MockResponse().withWebSocketUpgrade(Remote(String(Base64.getDecoder().decode(request.requestUrl!!.queryParameter("name")))))
            request.method == "POST" && path.startsWith("/api/v2/applications/") -> {
                val appId = path.removePrefix("/api/v2/applications/")
                if (appId in apps) MockResponse().also { record("launch $appId") } else MockResponse().setResponseCode(404).also { record("no app $appId") }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private inner class Remote(private val remoteName: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Any remote that is not known yet is always accepted after pairingMs and then stays
            // known for as long as this object lives; there is no way to deny the prompt or let it
            // time out, as a viewer can on a real TV.
            if (remoteName in knownRemotes) return letIn(webSocket)
            record("pairing prompt $remoteName")
            thread(isDaemon = true) {
                Thread.sleep(pairingMs)
                knownRemotes += remoteName
                letIn(webSocket)
            }
        }

        private fun letIn(webSocket: WebSocket) {
            record("connect $remoteName")
            webSocket.send("""{"event":"ms.channel.connect","data":{"clients":[]}}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Every text message is recorded by its DataOfCmd alone: its method and its Cmd (such
            // as Click, Press or Release) are ignored here, although a real TV acts on them.
            record(JSONObject(text).getJSONObject("params").getString("DataOfCmd"))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            record("close $remoteName")
        }
    }

    override fun close() {
        ssdp.close()
        server.shutdown()
    }
}

fun main() {
    val tv = StandInTv()
    println("Stand-in TV \"${tv.name}\" on 127.0.0.1:8001, SSDP on 127.0.0.1:1900; Ctrl-C stops it.")
    Thread.currentThread().join()
}
