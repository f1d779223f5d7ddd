package org.telbenor.samsungtvcontrol

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.DatagramSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.telbenor.samsungtvcontrol.SamsungTvMessagePaths.PATH_CONNECT
import org.telbenor.samsungtvcontrol.SamsungTvMessagePaths.PATH_DISCONNECT
import org.telbenor.samsungtvcontrol.SamsungTvMessagePaths.PATH_DISCOVER_TV
import org.telbenor.samsungtvcontrol.SamsungTvMessagePaths.PATH_LAUNCH_APP
import org.telbenor.samsungtvcontrol.SamsungTvMessagePaths.PATH_PING
import org.telbenor.samsungtvcontrol.SamsungTvMessagePaths.PATH_SEND_KEY
import stubs.Host
import stubs.StandInTv
import unnamed.TvState

@RunWith(RobolectricTestRunner::class)
class PhoneRelayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var tv: StandInTv
    private lateinit var service: PhoneSamsungTvCommandService

    @Before
    fun setUp() {
        tv = Host.tv(pairingMs = 0)
        // A new Application each test: the service takes it up again.
        TvState.appContext = null
        // commit writes synchronously, so the address is in the prefs before create runs.
        app.getSharedPreferences("samsung_tv_prefs", 0).edit().putString("tv_ip", "127.0.0.1").commit()
        service = Robolectric.buildService(PhoneSamsungTvCommandService::class.java).create().get()
    }

    @After
    fun tearDown() {
        deliver(PATH_DISCONNECT)
        Host.pump(100)
        tv.close()
    }

    private fun deliver(path: String, data: String = "") = service.onMessageReceived(Host.message(path, data))
    /**
     * The searched text doubles as the failure message, naming the log line that never came.
     */
    private fun assertLogged(text: String) = assertTrue(text, Host.await { ShadowLog.getLogs().any { text in it.msg } })

    @Test
    fun pingIsAnsweredWithThePhonesWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Marks the active network as Wi-Fi, so the ping reply reports true.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        deliver(PATH_PING)
        assertLogged("Phone has Wi-Fi: true. Sending Pong")
        // The pong's delivery fails here, with no Google Play services: the host's absence.
        assertLogged("Sending to watch-node failed")
    }

    @Test
    fun connectionChangesAndPairingPromptGoToTheWatch() {
        tv.close()
        // This test relies on a TV made with the default pairing time holding the channel past
        // TvState's pairing-prompt delay, so that the prompt is relayed before the connection.
        tv = Host.tv()
        deliver(PATH_CONNECT)
        assertLogged("Sending pairing prompt to the watch")
        assertLogged("Sending status update: connected=true")
        assertTrue(TvState.connected)
        deliver(PATH_DISCONNECT)
        assertLogged("Sending status update: connected=false")
        assertTrue(Host.await { "close SamsungTvControl" in tv.received })
    }

    @Test
    fun keyReachesTheTv() {
        deliver(PATH_CONNECT)
        // A key sent before a socket exists is only logged, so the test waits for the connection
        // first.
        Host.await { TvState.connected }
        deliver(PATH_SEND_KEY, """{"key":"KEY_MUTE"}""")
        assertTrue(Host.await { "KEY_MUTE" in tv.received })
    }

    @Test
    fun appStartsByItsFirstIdTheTvHas() {
        deliver(PATH_LAUNCH_APP, """{"appIds":["3201707014489","111299001912","3201907018807"]}""")
        Host.await { tv.received.size >= 2 }
        // The pause after two requests leaves time for a third, so the exact list shows the
        // routine stopped at the first accepted id.
        Host.pump(300)
        assertEquals(listOf("no app 3201707014489", "launch 111299001912"), tv.received)
    }

    @Test
    fun discoveryAnswersItsRequest() {
        DatagramSocket().use { silent ->
            System.setProperty("samsungtv.ssdp", "127.0.0.1:${silent.localPort}")
            deliver(PATH_DISCOVER_TV, """{"requestId":"r0","timeoutMs":300}""")
            // Only requestId and success are checked here, not any saved details that follow them.
            assertLogged(""""requestId":"r0","success":false""")
        }
        System.setProperty("samsungtv.ssdp", "127.0.0.1:${tv.ssdp.localPort}")
        deliver(PATH_DISCOVER_TV, """{"requestId":"r1","timeoutMs":2000}""")
        // The whole reply is matched, so this relies on JSONObject keeping its keys in the order
        // they were put.
        assertLogged("""{"requestId":"r1","success":true,"ip":"127.0.0.1","name":"Stand-in TV","mac":"02:00:00:00:00:01"}""")
        assertEquals("Stand-in TV", app.getSharedPreferences("samsung_tv_prefs", 0).getString("tv_name", null))
    }
}
