/*
 * Shows an osmdroid map with a compass, a location overlay that follows the device's GPS position,
 * and one marker per rocket, driven by the view model's rocket LiveData. A button animates a
 * layout guideline between 0 and 0.5 of the height to reveal or hide the area above the map. Zoom
 * level survives view recreation through `_savedState`, which is filled from the instance-state
 * bundle or in `onDestroyView` and read back in `onCreateView`. The map's resume and pause calls
 * are forwarded from the fragment's own lifecycle.
 */
package com.bravafen.rockettel.ui.telemetry

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.bravafen.rockettel.R
import com.bravafen.rockettel.RocketData
import com.bravafen.rockettel.databinding.FragmentTelemetryBinding
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

const val SAVED_STATE = "SAVED_STATE"
const val ZOOM_LEVEL = "ZOOM_LEVEL"
const val DEFAULT_ZOOM_LEVEL = 14.0

class TelemetryFragment : Fragment() {
    /**
     * Throws if read after `onDestroyView` clears `_binding`, so it is only usable between
     * `onCreateView` and `onDestroyView`.
     */
    private val binding get() = _binding!!
    private val _viewModel: TelemetryViewModel by viewModels()
    private var _binding: FragmentTelemetryBinding? = null
    var hasInitializedRootView = false
    private var rootView: View? = null
    private var _mapView : MapView? = null
    private var _locationOverlay : MyLocationNewOverlay? = null
    private var _compassOverlay : CompassOverlay? = null
    /**
     * Holds the zoom across view recreation; when `savedInstanceState` is null, the value kept
     * from the last `onDestroyView` of this instance is still used.
     */
    private var _savedState: Bundle? = null
    private var _rocketOverlay: ItemizedIconOverlay<RocketOverlayItem>? = null
    private var _rocketOverlayItems = ArrayList<RocketOverlayItem>()

    var MTAG = "TelemetryFragment"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        Log.v(javaClass.canonicalName, "onCreateView()")
        if (savedInstanceState != null)
            // Only the nested bundle stored under `SAVED_STATE` by `onSaveInstanceState` is read.
            _savedState = savedInstanceState.getBundle(SAVED_STATE)
        _binding = FragmentTelemetryBinding.inflate(inflater, container, false)
        val root: View = binding.root
        _mapView = binding.map
        _mapView?.setTileSource(TileSourceFactory.MAPNIK)
        _mapView?.setMultiTouchControls(true)
        _mapView?.setUseDataConnection(true)
        val prov = GpsMyLocationProvider(context)
        prov.addLocationSource(LocationManager.GPS_PROVIDER)
        _compassOverlay = CompassOverlay(context, InternalCompassOrientationProvider(context), _mapView)
           .also { compassOverlay ->
                compassOverlay.enableCompass()
           }
        _mapView?.overlayManager?.add(_compassOverlay)
        _locationOverlay = MyLocationNewOverlay(prov, _mapView).also { location ->
                location.enableMyLocation()
            }
        // The map recenters on the device each time a new location arrives.
        _locationOverlay?.enableFollowLocation()
        _mapView?.overlayManager?.add(_locationOverlay)
        binding.button.setOnClickListener { view ->
            val guideline = binding.guidelineMaptop
            val button = binding.button

            val layoutParams = guideline.layoutParams as ConstraintLayout.LayoutParams
            // Toggles by the current position: at 0 it opens to 0.5, otherwise it animates from
            // 0.5 back to 0, e.g. guidePercent 0.5 runs 0.5 to 0.0 over 300 ms.
            val animator = if (layoutParams.guidePercent == 0.0f) {
                ValueAnimator.ofFloat(0.0f, 0.5f)
            } else {
                ValueAnimator.ofFloat(0.5f, 0.0f)
            }

            animator.duration = 300
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addUpdateListener { animation ->
                val params = guideline.layoutParams as ConstraintLayout.LayoutParams
                // Reassigning `layoutParams` on each frame makes the constraint layout re-measure,
                // so the map resizes as the guideline moves.
                params.guidePercent = animation.animatedValue as Float
                guideline.layoutParams = params
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // Do nothing
                }

                override fun onAnimationEnd(animation: Animator) {
                    val params = guideline.layoutParams as ConstraintLayout.LayoutParams
                    // The arrow points the way the next tap will move the guideline: up when
                    // opened to 0.5, down when closed.
                    if (params.guidePercent == 0.5f) {
                        button.setImageResource(android.R.drawable.arrow_up_float)
                    } else {
                        button.setImageResource(android.R.drawable.arrow_down_float)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    // Do nothing
                }

                override fun onAnimationRepeat(animation: Animator) {
                    // Do nothing
                }
            })
            animator.start()
        }
        // The backing list starts empty; rocket markers built by the observer below are added
        // straight to the overlay manager instead.
        _rocketOverlay = ItemizedIconOverlay<RocketOverlayItem>( context,
            _rocketOverlayItems, object : ItemizedIconOverlay.OnItemGestureListener<RocketOverlayItem> {
                override fun onItemSingleTapUp(index: Int, item: RocketOverlayItem): Boolean {
                    Log.d(MTAG, "Tapped an icon!")
                    // Returning true consumes the tap so it does not reach other overlays.
                    return true
                }

                override fun onItemLongPress(
                    index: Int,
                    item: RocketOverlayItem
                ): Boolean {
                    return false
                }
            })
        _mapView?.overlayManager?.add(_rocketOverlay)

        if (_savedState != null) {
            // Falls back to `DEFAULT_ZOOM_LEVEL` (14.0) when the bundle has no zoom key.
            _mapView?.controller?.setZoom(_savedState!!.getDouble(ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL))
            Log.v(javaClass.canonicalName, "ZL: "+ _savedState!!.getDouble(ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL))
        }
        else {
            _mapView?.controller?.setZoom(DEFAULT_ZOOM_LEVEL)
            Log.v(javaClass.canonicalName, "No Saved Instance State")
        }
        Configuration.getInstance().setUserAgentValue("com.bravafen.rockettel")

        // Markers are keyed by the pair (groupId, rocketId): an unknown rocket with a GPS fix gets
        // a new marker, a known one is moved, and a rocket without GPS is skipped, leaving any
        // existing marker at its last position.
        val rocketObserver = Observer<ArrayList<RocketData>> { it ->
            for (r in it) {
                //test if rocket is in list
                var marker: Overlay? = _mapView?.overlays?.find {
                    it is RocketMarker &&
                            it.groupId == r.groupId &&
                            it.rocketId == r.rocketId
                }

                //if not, add
                if (marker == null) {
                    if (r.gps != null) {
                        val rocketIcon =
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_rocket_marker)
                        rocketIcon?.setTint(Color.RED)
                        val m = RocketMarker(
                            _mapView!!,
                            r.groupId,
                            r.rocketId
                        )
                        // Anchors the icon at bottom centre so its tip sits on the rocket's
                        // coordinates.
                        m.setAnchor(0.5f, 1.0f)
                        m.position = GeoPoint(r.gps!!.lat, r.gps!!.lon)
                        m.icon = rocketIcon
                        _mapView?.overlayManager?.add(m)
                    }
                } else if (r.gps != null) {
                    (marker as RocketMarker).position = GeoPoint(r.gps!!.lat, r.gps!!.lon)
                }
            }
            // One redraw after the whole list is processed instead of one per rocket.
            _mapView?.invalidate()
        }

        // Tied to the view lifecycle, so the observer is removed when the view is destroyed and
        // registered again on the next `onCreateView`.
        _viewModel._rockets.observe(viewLifecycleOwner, rocketObserver)

        return root
    }

    /**
     * The bundle holds only the zoom level and is empty when there is no map view, in which case
     * readers fall back to the default.
     */
    fun saveState(): Bundle {
        val b = Bundle()
        _mapView?.zoomLevelDouble?.let {
            b.putDouble(ZOOM_LEVEL, it)
        }
        return b
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Captured before the binding is cleared so a later `onCreateView` on this same instance
        // can restore the zoom.
        _savedState = saveState()
        Log.v(javaClass.canonicalName, "onDestroyView()")
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val b = saveState()
        // Nested under `SAVED_STATE` to match the key read in `onCreateView`.
        outState.putBundle(SAVED_STATE, b)
        Log.v(javaClass.canonicalName, "ZLS: "+b.getDouble(ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL))
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        Log.v(javaClass.canonicalName, "onResume()")
        // The osmdroid `MapView` must receive resume and pause from its host to start and stop its
        // own work.
        _mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        Log.v(javaClass.canonicalName, "onPause()")
        _mapView?.onPause()
    }
}
