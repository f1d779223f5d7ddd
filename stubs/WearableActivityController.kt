// Stand-in for part of Wear OS's system library (com.google.android.wearable), which the watch
// provides and AmbientModeSupport loads; on the test and start class path only, never in the app.
// The host (a start or a test) drives ambient mode through [last]'s [callback].
package com.google.android.wearable.compat

import android.app.Activity
import android.os.Bundle

open class WearableActivityController(tag: String, activity: Activity, val callback: AmbientCallback) {
    var isAmbient = false
        private set

    init {
        last = this
    }

    abstract class AmbientCallback {
        open fun onEnterAmbient(ambientDetails: Bundle?) {}
        open fun onUpdateAmbient() {}
        open fun onExitAmbient() {}
        open fun onInvalidateAmbientOffload() {}
    }

    open fun onCreate() {}
    open fun onResume() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onDestroy() {}
    /**
     * This does nothing here, so ambient mode changes only when the host calls setAmbient; on a
     * watch, once ambient is enabled, the system enters and leaves it on its own.
     */
    open fun setAmbientEnabled() {}

    /** The host's part: the screen goes into or out of ambient mode. */
    fun setAmbient(ambient: Boolean, details: Bundle? = null) {
        isAmbient = ambient
        if (ambient) callback.onEnterAmbient(details) else callback.onExitAmbient()
    }

    companion object {
        /** The controller of the activity last created. */
        var last: WearableActivityController? = null
    }
}
