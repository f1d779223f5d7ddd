/*
 * Drives the watch app under Robolectric, building MainActivity and AppLauncherActivity with a
 * StandInTv on the loopback address. The tests check the status dot's colour, toasts, the keys and
 * launches the TV receives, ambient styling, and SamsungTvControlHelper's Wi-Fi hold count. Phone
 * replies are fed to SamsungTvCommandRouter directly. The router is an object that outlives each
 * test, so setUp clears its context and pending checks by reflection. tearDown ends its session
 * and closes the TV.
 */
package org.telbenor.samsungtvcontrol

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.wearable.compat.WearableActivityController
import java.net.DatagramSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.StandInTv

@RunWith(RobolectricTestRunner::class)
class WatchRemoteTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var tv: StandInTv
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // A new Application each test: the router takes it up again, with no check left from the last test.
        fun field(name: String) = SamsungTvCommandRouter::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("appContext").set(null, null)
        field("isCheckingConnection").set(null, false)
        (field("pendingConnectionCallbacks").get(null) as MutableList<*>).clear()
        tv = Host.tv(pairingMs = 0)
    }

    @After
    fun tearDown() {
        SamsungTvCommandRouter.endSession()
        tv.close()
    }

    private fun openRemote(tvKnown: Boolean = true): ActivityController<MainActivity> {
        // commit, not apply, so the address is saved before the activity's setup reads it.
        if (tvKnown) app.getSharedPreferences("samsung_tv_prefs", 0).edit().putString("tv_ip", "127.0.0.1").commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it.get() }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun dotColour() = (view<View>(R.id.statusDot).background as ColorDrawable).color
    private fun awaitToast(text: String) = assertTrue(text, Host.await { ShadowToast.showedToast(text) })
    private fun awaitKeys(vararg keys: String) {
        // Only entries starting with KEY_ are counted and compared, so connect and close entries
        // do not disturb the order check.
        Host.await { tv.received.count { it.startsWith("KEY_") } >= keys.size }
        assertEquals(keys.toList(), tv.received.filter { it.startsWith("KEY_") })
    }

    @Test
    fun sessionConnectsOverWatchWifiAndStoppingEndsIt() {
        val remote = openRemote()
        assertTrue(Host.await { dotColour() == 0xFF00FF00.toInt() })
        assertTrue("connect SamsungTvControl" in tv.received)
        remote.pause().stop()
        assertTrue(Host.await { "close SamsungTvControl" in tv.received })
        // With no network callbacks registered after stop, the watch's Wi-Fi request has been
        // given up.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test
    fun remoteKeysReachTheTv() {
        openRemote()
        Host.await { SamsungTvCommandRouter.tvIp != null && "connect SamsungTvControl" in tv.received }
        Host.pump(300)
        // The expected keys pair with these buttons by position: btnSelect gives KEY_ENTER and
        // btnBack gives KEY_RETURN. btnPlayPause and btnApps are left out because one toggles and
        // the other opens the picker.
        val buttons = listOf(R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight, R.id.btnSelect, R.id.btnBack, R.id.btnHome,
            R.id.btnRewind, R.id.btnFastForward, R.id.btnVolUp, R.id.btnVolDown, R.id.btnMute, R.id.btnPower)
        buttons.forEach { view<View>(it).performClick() }
        awaitKeys("KEY_UP", "KEY_DOWN", "KEY_LEFT", "KEY_RIGHT", "KEY_ENTER", "KEY_RETURN", "KEY_HOME",
            "KEY_REWIND", "KEY_FF", "KEY_VOLUP", "KEY_VOLDOWN", "KEY_MUTE", "KEY_POWER")
    }

    @Test
    fun playPauseAlternatesKeyAndIcon() {
        openRemote()
        Host.await { "connect SamsungTvControl" in tv.received }
        Host.pump(300)
        val button = view<ImageButton>(R.id.btnPlayPause)
        button.performClick()
        // Each click flips both the icon and the key. The first click shows ic_play and sends
        // KEY_PAUSE; the second shows ic_pause and sends KEY_PLAY.
        assertEquals(R.drawable.ic_play, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        assertEquals(R.drawable.ic_pause, shadowOf(button.drawable).createdFromResId)
        awaitKeys("KEY_PAUSE", "KEY_PLAY")
    }

    @Test
    fun crownTurnsTheVolume() {
        openRemote()
        Host.await { "connect SamsungTvControl" in tv.received }
        Host.pump(300)
        // A crown value of -1 turns the volume up and 1 turns it down, and the event is reported
        // as handled.
        assertTrue(activity.onGenericMotionEvent(Host.crown(-1f)))
        activity.onGenericMotionEvent(Host.crown(1f))
        awaitKeys("KEY_VOLUP", "KEY_VOLDOWN")
    }

    @Test
    fun unknownTvIsFoundSavedAndConnected() {
        openRemote(tvKnown = false)
        // With no saved address, the remote searches, announces the TV by name, connects, and
        // saves the TV's ip and mac.
        awaitToast("Found TV: Stand-in TV")
        assertTrue(Host.await { dotColour() == 0xFF00FF00.toInt() })
        assertEquals("127.0.0.1", app.getSharedPreferences("samsung_tv_prefs", 0).getString("tv_ip", null))
        assertEquals("02:00:00:00:00:01", app.getSharedPreferences("samsung_tv_prefs", 0).getString("tv_mac", null))
    }

    @Test
    fun longPressOnTheDotScansAgain() {
        openRemote()
        Host.await { dotColour() == 0xFF00FF00.toInt() }
        DatagramSocket().use { silent ->
            System.setProperty("samsungtv.ssdp", "127.0.0.1:${silent.localPort}")
            view<View>(R.id.statusDot).performLongClick()
            // Checked with no wait: the long click itself sets the scanning colour, before any
            // search result arrives.
            assertEquals(0xFFFFFF00.toInt(), dotColour())
            awaitToast("No TV found.")
        }
        // After a failed scan, the dot shows the same colour as a disconnect, even though a TV had
        // been connected.
        assertEquals(0xFFFF0000.toInt(), dotColour())
        System.setProperty("samsungtv.ssdp", "127.0.0.1:${tv.ssdp.localPort}")
        view<View>(R.id.statusDot).performLongClick()
        awaitToast("Found TV: Stand-in TV")
        assertTrue(Host.await { dotColour() == 0xFF00FF00.toInt() })
    }

    @Test
    fun pairingPromptIsShown() {
        tv.close()
        // With the default pairing time the channel waits long enough for the prompt toast before
        // the TV lets it in.
        tv = Host.tv()
        openRemote()
        awaitToast("Accept pairing prompt on TV")
        assertTrue(Host.await { dotColour() == 0xFF00FF00.toInt() })
    }

    @Test
    fun appsAreRefusedWhileNoTvIsKnown() {
        DatagramSocket().use { silent ->
            System.setProperty("samsungtv.ssdp", "127.0.0.1:${silent.localPort}")
            // The silent SSDP target keeps discovery from supplying an address before the tap.
            openRemote(tvKnown = false)
            view<View>(R.id.btnApps).performClick()
            awaitToast("Please discover/pair a TV first")
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun pickedAppStartsByItsFirstIdTheTvHas() {
        openRemote()
        view<View>(R.id.btnApps).performClick()
        // The picker is built from the intent that MainActivity started.
        val picker = Robolectric.buildActivity(AppLauncherActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.recyclerViewApps)
        Host.pump(100)
        picker.onGenericMotionEvent(Host.crown(-1f))
        assertTrue(list.computeVerticalScrollOffset() > 0)
        list.scrollToPosition(3)
        Host.pump(100)
        val youTube = list.findViewHolderForAdapterPosition(3)!!.itemView as TextView
        assertEquals("YouTube", youTube.text)
        youTube.performClick()
        // Picking an app finishes the picker at once; the launch goes on in the background and is
        // judged by the TV's record.
        assertTrue(picker.isFinishing)
        awaitToast("Launching YouTube...")
        assertTrue(Host.await { "launch 111299001912" in tv.received })
        // Same order as the phone's test: the first id is refused, the second is launched and the
        // third is never tried.
        assertEquals(listOf("no app 3201707014489", "launch 111299001912"), tv.received.filter { "app" in it || "launch" in it })
    }

    @Test
    fun ambientModeGreysAndRestores() {
        openRemote()
        val controller = WearableActivityController.last!!
        // Ambient mode hides the dot and tints every button grey; leaving it restores white and
        // the power button's own tint.
        controller.setAmbient(true)
        assertEquals(View.INVISIBLE, view<View>(R.id.statusDot).visibility)
        assertEquals(PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP), view<ImageButton>(R.id.btnUp).colorFilter)
        controller.setAmbient(false)
        assertEquals(View.VISIBLE, view<View>(R.id.statusDot).visibility)
        assertEquals(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), view<ImageButton>(R.id.btnUp).colorFilter)
        assertEquals(PorterDuffColorFilter(Color.parseColor("#FF4444"), PorterDuff.Mode.SRC_ATOP), view<ImageButton>(R.id.btnPower).colorFilter)
    }

    @Test
    fun wifiIsHeldUntilEachAcquireIsReleased() {
        SamsungTvControlHelper.init(app)
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        var acquired = 0
        // The first acquire registers a request and queues its callback, which has run by the time
        // the pump ends. The second acquire then runs its callback at once, so acquired is 2.
        SamsungTvControlHelper.acquireWifi({ acquired++ })
        Host.pump(50)
        SamsungTvControlHelper.acquireWifi({ acquired++ })
        assertEquals(2, acquired)
        // There are two holds: the first release keeps the request registered, and the second
        // unregisters it.
        SamsungTvControlHelper.releaseWifi()
        assertEquals(1, callbacks.size)
        SamsungTvControlHelper.releaseWifi()
        assertTrue(callbacks.isEmpty())
    }

    @Test
    fun phoneRepliesBecomeDetailsDotAndToast() {
        openRemote()
        assertTrue(Host.await { dotColour() == 0xFF00FF00.toInt() })
        // Messages from the phone go to the router directly. A discovery_response replaces the
        // TV's name and saved address, a status update turns the dot to the disconnected colour,
        // and a pairing prompt brings up the toast.
        SamsungTvCommandRouter.onMessageReceived(Host.message(SamsungTvMessagePaths.PATH_DISCOVERY_RESPONSE,
            """{"requestId":"r0","success":true,"ip":"127.0.0.2","name":"Phone's TV","mac":"02:00:00:00:00:02"}"""))
        assertEquals("Phone's TV", SamsungTvCommandRouter.tvName)
        assertEquals("127.0.0.2", app.getSharedPreferences("samsung_tv_prefs", 0).getString("tv_ip", null))
        SamsungTvCommandRouter.onMessageReceived(Host.message(SamsungTvMessagePaths.PATH_STATUS_UPDATE, """{"connected":false}"""))
        assertTrue(Host.await { dotColour() == 0xFFFF0000.toInt() })
        SamsungTvCommandRouter.onMessageReceived(Host.message(SamsungTvMessagePaths.PATH_PAIRING_PROMPT))
        awaitToast("Accept pairing prompt on TV")
    }
}
