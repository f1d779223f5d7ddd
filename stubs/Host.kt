// Stand-in for the host's part, as Wear OS and Google Play services would do it, for the starts and
// the tests under Robolectric: time passing on the main looper, granting the Wi-Fi network the app
// asked for, the crown, delivering a phone message, and printing the app's log.
package stubs

import android.net.ConnectivityManager
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import com.google.android.gms.wearable.MessageEvent
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

object Host {
    /** Runs on the main thread after each step of time. */
    var observer: () -> Unit = {}
    private var logsPrinted = 0

    /** Lets [ms] of real time pass while the main looper runs what is due, granting Wi-Fi as asked. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    /** Pumps until [done] holds, for at most [ms]; answers whether it holds. */
    fun await(ms: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) step()
        return done()
    }

    private fun step() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The host tells every registered network callback that the network is available on each
        // 20 ms step, over and over, and always hands over the same [wifi] network whatever was
        // requested; Android's ConnectivityManager reports onAvailable once, when a matching
        // network comes up.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(wifi) }
        observer()
    }

    /** Starts a stand-in TV and points discovery's setting at it. */
    fun tv(pairingMs: Long = 2000) =
        StandInTv(ssdpPort = 0, pairingMs = pairingMs).also { System.setProperty("samsungtv.ssdp", "127.0.0.1:${it.ssdp.localPort}") }

    /** The Wi-Fi network that the host grants. */
    val wifi = ShadowNetwork.newInstance(1)

    /** A turn of the crown: a negative [scroll] turns the volume up. */
    fun crown(scroll: Float): MotionEvent {
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_SCROLL, scroll) }
        val properties = MotionEvent.PointerProperties().apply { id = 0 }
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, arrayOf(properties), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0)
    }

    /** A message from [node] on [path], as Google Play services delivers it. */
    fun message(path: String, data: String = "", node: String = "watch-node") = object : MessageEvent {
        override fun getRequestId() = 0
        override fun getPath() = path
        override fun getSourceNodeId() = node
        override fun getData() = data.toByteArray()
    }

    /** Prints the app's own log lines (tags SamsungTv_*) not printed yet. */
    fun printLogs() {
        val logs = ShadowLog.getLogs()
        logs.drop(logsPrinted).filter { it.tag.startsWith("SamsungTv") }.forEach { println("Log ${it.tag}: ${it.msg}") }
        logsPrinted = logs.size
    }
}
