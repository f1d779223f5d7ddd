/*
 * Shows a scrollable list of TV apps and, when one is tapped, passes all of that app's IDs to
 * SamsungTvCommandRouter.launchApp, shows a toast and finishes. The list uses a
 * WearableLinearLayoutManager, and rotary-encoder scroll events move the same RecyclerView that
 * the adapter fills from appList. onStart calls SamsungTvControlHelper.acquireWifi only when the
 * router reports no phone connection. onStop calls releaseWifi only if that acquire happened, so
 * each acquire is paired with one release.
 */
package org.telbenor.samsungtvcontrol

import android.os.Bundle
import android.view.InputDevice
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableLinearLayoutManager
import org.telbenor.samsungtvcontrol.databinding.ActivityAppLauncherBinding
import org.telbenor.samsungtvcontrol.databinding.ItemAppBinding

class AppLauncherActivity : FragmentActivity() {
    private lateinit var binding: ActivityAppLauncherBinding
    /**
     * True only between an acquireWifi made in onStart and the matching release in onStop, so a
     * phone connecting meanwhile cannot cause a missed release.
     */
    private var isLocalWifiAcquired = false

    // The ordered list of granular app data objects
    private val appList: List<TvApp> = listOf(
        TvApp("BBC iPlayer", listOf("3201601007670", "DqEoaplKlw.bbchybrid")),
        TvApp("Prime Video", listOf("3201512006785", "3201910019365", "org.tizen.primevideo")),
        TvApp("Netflix", listOf("3201907018807", "11101200001")),
        TvApp("YouTube", listOf("3201707014489", "111299001912")),
        TvApp("Disney+", listOf("3201901017640", "3202009021709")),
        TvApp("ITVX", listOf("121299000089", "OEvCiupaFR.ITVHub")),
        TvApp("Channel 4", listOf("3201604008741", "111299002148")),
        TvApp("Channel 5", listOf("121299000612")),
        TvApp("NOW TV", listOf("3201603008746")),
        TvApp("Apple TV", listOf("3201807016597")),
        TvApp("Spotify", listOf("3201606009684"))
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppLauncherBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run after binding is assigned, because reading the lateinit binding earlier throws.
        setupRecyclerView()
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, so the choice follows the router's current connection state
        // rather than the state at creation.
        if (!SamsungTvCommandRouter.isPhoneConnected) {
            isLocalWifiAcquired = true
            SamsungTvControlHelper.acquireWifi()
        }
    }

    override fun onStop() {
        super.onStop()
        if (isLocalWifiAcquired) {
            SamsungTvControlHelper.releaseWifi()
            isLocalWifiAcquired = false
        }
    }

    private fun setupRecyclerView() {
        val recycler = binding.recyclerViewApps
        // Lets the first and last rows scroll to the vertical centre instead of stopping at the
        // screen edge.
        recycler.isEdgeItemsCenteringEnabled = true
        recycler.layoutManager = WearableLinearLayoutManager(this)

        recycler.adapter = AppAdapter(appList) { selectedApp ->
            // Pass every known ID for the app to the router
            SamsungTvCommandRouter.launchApp(*selectedApp.appIds.toTypedArray())
            Toast.makeText(this, "Launching ${selectedApp.name}...", Toast.LENGTH_SHORT).show()
            // Closes the launcher right after sending, so one tap launches one app.
            finish()
        }
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_SCROLL &&
            event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {

            val scrollFactor = 60f
            // Negated so that turning the rotary input the other way scrolls the list the other
            // way; for example, an axis value of 1.0 gives delta -1 and a scroll of -60 pixels.
            val delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL)

            binding.recyclerViewApps.scrollBy(0, (delta * scrollFactor).toInt())
            // Consumes the rotary event so it is not also handled by the default handling.
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    private class AppAdapter(
        private val apps: List<TvApp>,
        private val onAppClick: (TvApp) -> Unit
    ) : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {

        class AppViewHolder(val itemBinding: ItemAppBinding) : RecyclerView.ViewHolder(itemBinding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val binding = ItemAppBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return AppViewHolder(binding)
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            val app = apps[position]
            holder.itemBinding.tvAppItem.text = app.name
            // The listener is set again on each bind, so a recycled row calls back with the app at
            // its current position.
            holder.itemBinding.tvAppItem.setOnClickListener { onAppClick(app) }
        }

        override fun getItemCount(): Int = apps.size
    }
}
