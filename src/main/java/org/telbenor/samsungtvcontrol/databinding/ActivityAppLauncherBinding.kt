/*
 * Wraps the inflated launcher list. The layout's root is the WearableRecyclerView itself, so root
 * and recyclerViewApps are one object. inflate throws a ClassCastException if the root is any
 * other view type.
 */
package org.telbenor.samsungtvcontrol.databinding

import android.view.LayoutInflater
import androidx.wear.widget.WearableRecyclerView
import org.telbenor.samsungtvcontrol.R

/**
 * View binding for layout activity_app_launcher, written by hand as no plugin generates it here.
 */
class ActivityAppLauncherBinding private constructor(val root: WearableRecyclerView) {
    val recyclerViewApps: WearableRecyclerView = root

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityAppLauncherBinding =
            ActivityAppLauncherBinding(inflater.inflate(R.layout.activity_app_launcher, null) as WearableRecyclerView)
    }
}
