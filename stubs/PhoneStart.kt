// Start of the phone side: PhoneSamsungTvCommandService under Robolectric (the host) against a stand-in
// TV on this machine. The host's part is done here: it delivers each message of -Dmessages, separated
// by '|', each "path JSON", as Google Play services would, and prints the service's log and what the
// TV received. With no Google Play services here, the replies' delivery fails: that is the host's absence.
package stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telbenor.samsungtvcontrol.PhoneSamsungTvCommandService

@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    @Test
    fun run() = Host.tv().use { tv ->
        val service = Robolectric.buildService(PhoneSamsungTvCommandService::class.java).create().get()
        Host.observer = { Host.printLogs() }
        for (message in System.getProperty("messages", "").split('|').filter { it.isNotBlank() }) {
            val path = message.trim().substringBefore(' ')
            println("Phone receives: ${message.trim()}")
            service.onMessageReceived(Host.message(path, message.trim().substringAfter(' ', "")))
            Host.pump(3000)
        }
    }
}
