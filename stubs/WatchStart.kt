// Start of the watch app: MainActivity under Robolectric (the host) against a stand-in TV on this
// machine, with no phone reachable. The host's part is done here: launching, taps, the crown, ambient
// mode and granting Wi-Fi. -Dpress lists the steps, comma-separated: a view id (btnUp, btnPlayPause,
// ...), crown-up, crown-down, longpress-statusDot, ambient, ambient-exit, apps:<app name>. It prints
// the dot's colour, each toast and what the TV received.
package stubs

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.wearable.compat.WearableActivityController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.telbenor.samsungtvcontrol.AppLauncherActivity
import org.telbenor.samsungtvcontrol.MainActivity
import org.telbenor.samsungtvcontrol.R

@RunWith(RobolectricTestRunner::class)
class WatchStart {
    private val colours = mapOf(0xFF00FF00.toInt() to "green", 0xFFFF0000.toInt() to "red", 0xFFFFFF00.toInt() to "yellow")

    @Test
    fun run() = Host.tv().use { tv ->
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dot = activity.findViewById<View>(R.id.statusDot)
        var colour = ""
        var toasts = 0
        Host.observer = {
            val now = if (dot.visibility != View.VISIBLE) "hidden" else colours[(dot.background as ColorDrawable).color] ?: "other"
            if (now != colour) println("Watch dot: $now".also { colour = now })
            if (ShadowToast.shownToastCount() != toasts) println("Watch toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
        }
        Host.await { tv.received.any { it.startsWith("connect") } }
        Host.pump(1000)
        for (step in System.getProperty("press", "").split(',').filter { it.isNotBlank() }) {
            println("Watch: $step")
            when {
                step == "crown-up" -> activity.onGenericMotionEvent(Host.crown(-1f))
                step == "crown-down" -> activity.onGenericMotionEvent(Host.crown(1f))
                step == "longpress-statusDot" -> dot.performLongClick()
                step == "ambient" -> WearableActivityController.last!!.setAmbient(true)
                step == "ambient-exit" -> WearableActivityController.last!!.setAmbient(false)
                step.startsWith("apps:") -> pickApp(activity, step.removePrefix("apps:"))
                else -> activity.findViewById<View>(activity.resources.getIdentifier(step, "id", activity.packageName)).performClick()
            }
            Host.pump(if (step == "longpress-statusDot") 6000 else 1500)
        }
        controller.pause().stop().destroy()
        Host.pump(1000)
        println("Watch: stopped; last toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    private fun pickApp(activity: MainActivity, name: String) {
        activity.findViewById<View>(R.id.btnApps).performClick()
        val intent = shadowOf(activity).nextStartedActivity ?: return
        val picker = Robolectric.buildActivity(AppLauncherActivity::class.java, intent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.recyclerViewApps)
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            Host.pump(100)
            val item = list.findViewHolderForAdapterPosition(position)?.itemView as TextView
            if (item.text == name) return item.performClick().let { println("Watch: picker finished: ${picker.isFinishing}") }
        }
    }
}
