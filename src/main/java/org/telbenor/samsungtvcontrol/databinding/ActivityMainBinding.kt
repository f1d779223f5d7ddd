/*
 * Inflates the remote's grid and looks up each control once, so callers reach the status dot, the
 * clock and the buttons as typed fields. Every lookup runs in the constructor. Because the fields
 * are declared non-null, an id missing from the layout makes inflate throw instead of failing
 * later on use.
 */
package org.telbenor.samsungtvcontrol.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextClock
import org.telbenor.samsungtvcontrol.R

/**
 * View binding for layout activity_main, written by hand as no plugin generates it here.
 */
class ActivityMainBinding private constructor(val root: GridLayout) {
    val rootLayout: GridLayout = root
    val statusDot: View = root.findViewById(R.id.statusDot)
    val textClock: TextClock = root.findViewById(R.id.textClock)
    val btnUp: ImageButton = root.findViewById(R.id.btnUp)
    val btnDown: ImageButton = root.findViewById(R.id.btnDown)
    val btnLeft: ImageButton = root.findViewById(R.id.btnLeft)
    val btnRight: ImageButton = root.findViewById(R.id.btnRight)
    val btnSelect: ImageButton = root.findViewById(R.id.btnSelect)
    val btnBack: ImageButton = root.findViewById(R.id.btnBack)
    val btnHome: ImageButton = root.findViewById(R.id.btnHome)
    val btnRewind: ImageButton = root.findViewById(R.id.btnRewind)
    val btnPlayPause: ImageButton = root.findViewById(R.id.btnPlayPause)
    val btnFastForward: ImageButton = root.findViewById(R.id.btnFastForward)
    val btnVolUp: ImageButton = root.findViewById(R.id.btnVolUp)
    val btnVolDown: ImageButton = root.findViewById(R.id.btnVolDown)
    val btnMute: ImageButton = root.findViewById(R.id.btnMute)
    val btnApps: ImageButton = root.findViewById(R.id.btnApps)
    val btnPower: ImageButton = root.findViewById(R.id.btnPower)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as GridLayout)
    }
}
