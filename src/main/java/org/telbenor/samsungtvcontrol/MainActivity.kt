/*
 * Remote-control screen for a watch that sends TV key codes through SamsungTvCommandRouter when
 * buttons are tapped or the rotary input is turned. onCreate registers the router's status and
 * pairing callbacks and the button listeners, onStart opens a session and starts a scan if no TV
 * address is known afterwards, and onStop ends the session. The isDiscovering flag is shared by
 * the scan flow and the status callback so that the yellow scanning dot is not replaced mid-scan.
 * The ambient callbacks grey out or restore the controls and keep the clock text current.
 */
package org.telbenor.samsungtvcontrol

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.wear.ambient.AmbientModeSupport
import org.telbenor.samsungtvcontrol.databinding.ActivityMainBinding

class MainActivity : FragmentActivity(), AmbientModeSupport.AmbientCallbackProvider {
    private lateinit var binding: ActivityMainBinding
    /**
     * Local guess of playback state that is never read back from the TV; it starts true and only
     * the play/pause button changes it, so the first press sends a pause.
     */
    private var isPlaying = true
    /**
     * Set while a scan runs; it stops overlapping scans and makes the status callback leave the
     * dot's colour alone.
     */
    private var isDiscovering = false
    private lateinit var ambientController: AmbientModeSupport.AmbientController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ambientController = AmbientModeSupport.attach(this)

        SamsungTvCommandRouter.init(this)

        // Router callbacks are wrapped in runOnUiThread so that view updates run on the main
        // thread whichever thread the router calls from.
        SamsungTvCommandRouter.onStatusChanged = { isConnected ->
            runOnUiThread {
                if (!isDiscovering) { // don't overwrite "scanning" state
                    binding.statusDot.setBackgroundColor(if (isConnected) Color.GREEN else Color.RED)
                }
            }
        }

        SamsungTvCommandRouter.onPairingPrompt = {
            runOnUiThread {
                Toast.makeText(this, "Accept pairing prompt on TV", Toast.LENGTH_LONG).show()
            }
        }

        setupButtons()
    }

    override fun onStart() {
        super.onStart()
        // The lambda runs once the session attempt finishes; a null tvIp at that point means no TV
        // is known yet, so a scan starts automatically.
        SamsungTvCommandRouter.startSession {
            runOnUiThread {
                if (SamsungTvCommandRouter.tvIp == null) {
                    startTvDiscovery()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with startSession in onStart, so the session is open only while the activity is
        // visible.
        SamsungTvCommandRouter.endSession()
    }

    private fun startTvDiscovery() {
        // A long-press during a running scan does nothing here, so only one discovery runs at a
        // time.
        if (isDiscovering) return
        isDiscovering = true
        binding.statusDot.setBackgroundColor(Color.YELLOW)
        Toast.makeText(this, "Scanning for Samsung TV...", Toast.LENGTH_SHORT).show()

        // The flag is cleared before the result is handled so that status updates and later
        // long-presses take effect again; a missing name falls back to a generic label.
        SamsungTvCommandRouter.discoverTv(4000) { found ->
            isDiscovering = false
            if (found) {
                val name = SamsungTvCommandRouter.tvName ?: "Samsung TV"
                Toast.makeText(this, "Found TV: $name", Toast.LENGTH_SHORT).show()
                // Called without a callback, so this path never starts another scan even if the
                // connection fails.
                SamsungTvCommandRouter.startSession() // now connect
            } else {
                binding.statusDot.setBackgroundColor(Color.RED)
                Toast.makeText(this, "No TV found.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupButtons() {
        binding.btnUp.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_UP") }
        binding.btnDown.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_DOWN") }
        binding.btnLeft.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_LEFT") }
        binding.btnRight.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_RIGHT") }
        binding.btnSelect.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_ENTER") }
        binding.btnBack.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_RETURN") }
        binding.btnHome.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_HOME") }

        binding.btnRewind.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_REWIND") }
        // The button toggles rather than sending one key, e.g. with isPlaying true it sends
        // KEY_PAUSE and shows the play icon, and the next tap sends KEY_PLAY and shows the pause
        // icon.
        binding.btnPlayPause.setOnClickListener {
            if (isPlaying) {
                SamsungTvCommandRouter.sendKey("KEY_PAUSE")
                isPlaying = false
                binding.btnPlayPause.setImageResource(R.drawable.ic_play)
            } else {
                SamsungTvCommandRouter.sendKey("KEY_PLAY")
                isPlaying = true
                binding.btnPlayPause.setImageResource(R.drawable.ic_pause)
            }
        }
        binding.btnFastForward.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_FF") }

        binding.btnVolUp.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_VOLUP") }
        binding.btnVolDown.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_VOLDOWN") }
        binding.btnMute.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_MUTE") }

        // Power — red tinted
        binding.btnPower.setOnClickListener { SamsungTvCommandRouter.sendKey("KEY_POWER") }
        // The same red tint is put back in onExitAmbient, because ambient mode replaces it with
        // grey.
        binding.btnPower.setColorFilter(Color.parseColor("#FF4444"))

        // Long-press status dot to re-scan
        binding.statusDot.setOnLongClickListener {
            startTvDiscovery()
            true
        }

        binding.btnApps.setOnClickListener {
            // Opening the launcher needs a known TV address, so the tap is refused with a toast
            // until discovery or pairing has set tvIp.
            if (SamsungTvCommandRouter.tvIp == null) {
                Toast.makeText(this, "Please discover/pair a TV first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(Intent(this, AppLauncherActivity::class.java))
        }
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_SCROLL && event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
            // The axis value is negated, so a scroll reading of -1.0 gives delta 1.0 and sends
            // KEY_VOLUP, while +1.0 sends KEY_VOLDOWN.
            val delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL)
            if (delta > 0) {
                SamsungTvCommandRouter.sendKey("KEY_VOLUP")
            } else if (delta < 0) {
                SamsungTvCommandRouter.sendKey("KEY_VOLDOWN")
            }
            // Rotary scroll events are consumed even when delta is zero and no key is sent.
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    override fun getAmbientCallback(): AmbientModeSupport.AmbientCallback {
        // A new callback object is returned on each call; every override reaches the views through
        // binding.
        return object : AmbientModeSupport.AmbientCallback() {
            override fun onEnterAmbient(ambientDetails: Bundle?) {
                super.onEnterAmbient(ambientDetails)
                binding.root.setBackgroundColor(Color.BLACK)
                binding.rootLayout.setBackgroundColor(Color.BLACK)
                // The dot is hidden instead of recoloured, so status callbacks that arrive during
                // ambient mode change an invisible view.
                binding.statusDot.visibility = View.INVISIBLE

                binding.btnUp.setColorFilter(Color.GRAY)
                binding.btnDown.setColorFilter(Color.GRAY)
                binding.btnLeft.setColorFilter(Color.GRAY)
                binding.btnRight.setColorFilter(Color.GRAY)
                binding.btnSelect.setColorFilter(Color.GRAY)
                binding.btnBack.setColorFilter(Color.GRAY)
                binding.btnHome.setColorFilter(Color.GRAY)
                binding.btnRewind.setColorFilter(Color.GRAY)
                binding.btnPlayPause.setColorFilter(Color.GRAY)
                binding.btnFastForward.setColorFilter(Color.GRAY)
                binding.btnVolUp.setColorFilter(Color.GRAY)
                binding.btnVolDown.setColorFilter(Color.GRAY)
                binding.btnMute.setColorFilter(Color.GRAY)
                binding.btnApps.setColorFilter(Color.GRAY)
                binding.btnPower.setColorFilter(Color.GRAY)

                // On low-bit ambient displays, anti-aliasing is switched off for the clock text;
                // onExitAmbient switches it back on in every case.
                if (ambientDetails != null && ambientDetails.getBoolean(AmbientModeSupport.EXTRA_LOWBIT_AMBIENT, false)) {
                    binding.textClock.paint.isAntiAlias = false
                }
                refreshClock()
            }

            override fun onExitAmbient() {
                super.onExitAmbient()
                // The background stays black in both modes; only the tints, the dot and the clock
                // change.
                binding.root.setBackgroundColor(Color.BLACK)
                binding.rootLayout.setBackgroundColor(Color.BLACK)
                binding.statusDot.visibility = View.VISIBLE

                binding.btnUp.setColorFilter(Color.WHITE)
                binding.btnDown.setColorFilter(Color.WHITE)
                binding.btnLeft.setColorFilter(Color.WHITE)
                binding.btnRight.setColorFilter(Color.WHITE)
                binding.btnSelect.setColorFilter(Color.WHITE)
                binding.btnBack.setColorFilter(Color.WHITE)
                binding.btnHome.setColorFilter(Color.WHITE)
                binding.btnRewind.setColorFilter(Color.WHITE)
                binding.btnPlayPause.setColorFilter(Color.WHITE)
                binding.btnFastForward.setColorFilter(Color.WHITE)
                binding.btnVolUp.setColorFilter(Color.WHITE)
                binding.btnVolDown.setColorFilter(Color.WHITE)
                binding.btnMute.setColorFilter(Color.WHITE)
                binding.btnApps.setColorFilter(Color.WHITE)
                binding.btnPower.setColorFilter(Color.parseColor("#FF4444"))

                binding.textClock.paint.isAntiAlias = true
                refreshClock()
            }

            /**
             * Ambient mode calls this periodically, and refreshing here keeps the clock from
             * showing a stale minute.
             */
            override fun onUpdateAmbient() {
                super.onUpdateAmbient()
                refreshClock()
            }
        }
    }

    private fun refreshClock() {
        // On API level R and later TextClock has refreshTime; on older versions, setting the same
        // format strings again makes the clock re-apply its format and show the current time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            binding.textClock.refreshTime()
        } else {
            binding.textClock.format12Hour = binding.textClock.format12Hour
            binding.textClock.format24Hour = binding.textClock.format24Hour
        }
    }
}
