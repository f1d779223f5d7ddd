/*
 * Small function and Play services listener objects that carry TV events and message results to
 * PhoneSamsungTvCommandService or into the log. The relay flag chooses between telling the watch
 * and only logging. Each Wearable send is paired with a FailureListener, so an undelivered message
 * shows up in the log under its node id.
 */
package unnamed

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import org.telbenor.samsungtvcontrol.PhoneSamsungTvCommandService
import org.telbenor.samsungtvcontrol.SamsungTvMessagePaths

private const val TAG = "SamsungTv_Listeners"

/**
 * Hears of a connection change or of a delivered message. With [relay] 1, [target] is the service,
 * which tells the watch each connection change; with 0, [target] is the node a message reached, and
 * that is logged.
 */
class ConnectionListener(private val target: Any, private val relay: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        if (relay == 1 && target is PhoneSamsungTvCommandService) {
            Log.d(TAG, "Sending status update: connected=$result")
            // result == true makes null or any non-Boolean value count as disconnected.
            target.sendStatusUpdate(result == true, null)
        } else {
            Log.d(TAG, "Message delivered to $target")
        }
    }
}

/** Hears that the TV shows its pairing prompt; with [relay] 1 the service tells the watch, with 0 it is logged. */
class StateChangeListener(private val service: PhoneSamsungTvCommandService, private val relay: Int) : () -> Unit {
    override fun invoke() {
        Log.d(TAG, if (relay == 1) "Sending pairing prompt to the watch" else "TV shows its pairing prompt")
        // The pairing prompt carries an empty payload; its path alone is the signal.
        if (relay == 1) service.sendToNodes(SamsungTvMessagePaths.PATH_PAIRING_PROMPT, ByteArray(0))
    }
}

/** Hands a task's result to [fn]; [requestCode] names the request in the log. */
class SuccessListenerAdapter<T>(private val fn: (T) -> Unit, private val requestCode: Int) : OnSuccessListener<T> {
    override fun onSuccess(result: T) {
        Log.d(TAG, "Request $requestCode succeeded")
        // The log line comes before fn, so it appears even if fn throws.
        fn(result)
    }
}

/** Logs a message that could not be sent to [nodeId]. */
class FailureListener(private val nodeId: String) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w(TAG, "Sending to $nodeId failed: $e")
    }
}

/** Sends [data] on [path] to each connected node. */
class NodesConnectedCallback(
    private val service: PhoneSamsungTvCommandService,
    private val path: String,
    private val data: ByteArray
) : (List<Node>) -> Unit {
    override fun invoke(nodes: List<Node>) {
        for (node in nodes) {
            // One independent send per node; a failure for one node is logged and does not stop
            // the sends to the others.
            Wearable.getMessageClient(service).sendMessage(node.id, path, data).addOnFailureListener(FailureListener(node.id))
        }
    }
}

/** Carries out one message from the watch off the listener's thread. */
class MessageRunnable(
    private val path: String,
    private val service: PhoneSamsungTvCommandService,
    private val nodeId: String,
    private val data: ByteArray
) : Runnable {
    /**
     * Runs handleMessage with the same node, path and bytes the listener received, on whatever
     * thread executes this Runnable.
     */
    override fun run() = service.handleMessage(nodeId, path, data)
}
