/*
 * Robolectric tests start MainActivity and feed it serial bytes through the Physicaloid stub's
 * device side, and USB broadcasts. They then check RocketDataRepository's shared rocket list, the
 * map's overlays and the navigation. Every test begins from an empty list and a freshly set-up
 * activity. Helpers that deliver input idle the main looper afterwards, so work posted there runs
 * before the assertions. Telemetry lines are JSON objects built by line, each ending in a newline.
 */
package com.bravafen.rockettel

import android.Manifest
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.bravafen.rockettel.ui.telemetry.RocketMarker
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.physicaloid.lib.Physicaloid
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller on each use, so after recreate it gives the new activity; map
     * likewise finds the current MapView rather than a stale one.
     */
    private val activity get() = controller.get()
    private val map get() = activity.findViewById<MapView>(R.id.map)!!
    /**
     * Throws if the value is null; start sets it to an empty list first.
     */
    private val rockets get() = RocketDataRepository._rocketData.value!!

    @Before
    fun start() {
        // The list is reached without an instance, so it would carry rockets from one test into
        // the next; it is emptied before the activity is set up.
        RocketDataRepository._rocketData.value = arrayListOf()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Runs only tasks already due on the paused main looper; delayed ones need idleFor, as in the
     * toggle test.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun send(text: String) {
        // Uses the stub's default 57600 baud; with no open port, or a port at another rate, the
        // bytes are silently dropped, which the destroy and detach tests rely on.
        Physicaloid.send(text.toByteArray())
        idle()
    }

    /**
     * For example line(1, battery = 3.5f) gives
     * {"basestation":{"version":{"major":1,"minor":0}},"rocket":{"groupId":1,"rocketId":1,"batteryLevel":3.5}}
     * and a newline; gps and batteryLevel are left out when null.
     */
    private fun line(rocketId: Int, gps: String? = null, battery: Float? = null, groupId: Int = 1) =
        """{"basestation":{"version":{"major":1,"minor":0}},"rocket":{"groupId":$groupId,"rocketId":$rocketId""" +
            (gps?.let { ""","gps":$it""" } ?: "") + (battery?.let { ""","batteryLevel":$it""" } ?: "") + "}}\n"

    /**
     * Robolectric delivers broadcasts through the main looper, so idling lets the receiver run
     * before the caller asserts.
     */
    private fun broadcast(action: String, extra: Intent.() -> Unit = {}) {
        activity.sendBroadcast(Intent(action).apply(extra))
        idle()
    }

    /**
     * Other overlays, such as location, compass and the itemized one, are left out.
     */
    private fun markers() = map.overlays.filterIsInstance<RocketMarker>()

    @Test
    fun startShowsTelemetryAndOpensTheSerialPort() {
        assertTrue(activity.application is RocketTel)
        assertEquals("Telemetry", activity.supportActionBar!!.title.toString())
        assertTrue(activity.findViewById<ImageButton>(R.id.button) != null)
        assertEquals(14.0, map.zoomLevelDouble, 0.0)
        assertTrue(System.out is FilteringPrintStream)
        // Only each registration's first action is read, so the expected set holds only when the
        // three actions head separate registrations.
        val actions = shadowOf(activity.application).registeredReceivers
            .filter { it.broadcastReceiver === activity.usbReceiver }.map { it.intentFilter.getAction(0) }
        assertEquals(
            setOf("com.android.example.USB_PERMISSION", UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED),
            actions.toSet()
        )
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        send(line(1, battery = 3.5f))
        assertEquals(3.5f, rockets.single().batteryLevel)
        // Once the activity is destroyed its receiver must be gone, and a further line must leave
        // the list at one rocket.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(activity.application).registeredReceivers.none { it.broadcastReceiver === activity.usbReceiver })
        send(line(2))
        assertEquals(1, rockets.size)
    }

    @Test
    fun serialLinesAreParsedOnceWholeAndOthersChangeNothing() {
        val text = line(7, """{"lat":1.5,"lon":2.5}""")
        // The first 20 characters end inside the word version and hold no newline, so nothing may
        // be parsed yet.
        send(text.substring(0, 20))
        assertTrue(rockets.isEmpty())
        send(text.substring(20))
        assertEquals(7, rockets.single().rocketId)
        // A message without a rocket, and then an empty read, must leave rocket 7 and its fix
        // untouched.
        send("""{"basestation":{}}""" + "\n")
        Physicaloid.send(ByteArray(0))
        assertEquals(1.5, rockets.single().gps!!.lat, 0.0)
        // One read carries a garbled line, a rocketless line with an extra field and two whole
        // rocket lines; only rockets 8 and 9 are added, after 7 and in order.
        send("{garbled\n" + """{"basestation":{},"extra":1}""" + "\n" + line(8) + line(9))
        assertEquals(listOf(7, 8, 9), rockets.map { it.rocketId })
    }

    @Test
    fun rocketsAreKeyedByGroupAndRocketIdAndMergedWithoutNulls() {
        // Entries are keyed by the pair: (group 1, rocket 1), (2, 1) and (1, 2) make three, while
        // the fourth line updates the first, replacing battery 4.0 with 3.0 and keeping the fix it
        // omits.
        send(line(1, """{"lat":1.0,"lon":2.0}""", 4.0f))
        send(line(1, groupId = 2))
        send(line(2))
        send(line(1, battery = 3.0f))
        assertEquals(3, rockets.size)
        assertEquals(RocketData.Gps(1.0, 2.0), rockets[0].gps)
        assertEquals(3.0f, rockets[0].batteryLevel)
        // A fix with alt replaces the whole gps while the missing battery leaves 3.0; group 2's
        // rocket never sent a fix and stays without one.
        send(line(1, """{"lat":5.0,"lon":6.0,"alt":7.0}"""))
        assertEquals(RocketData.Gps(5.0, 6.0, 7.0), rockets[0].gps)
        assertEquals(3.0f, rockets[0].batteryLevel)
        assertNull(rockets[1].gps)
    }

    @Test
    fun aRocketGetsAMarkerAtItsFixThatFollowsLaterFixes() {
        // A rocket heard without a fix gets no marker.
        send(line(3, groupId = 2))
        assertTrue(markers().isEmpty())
        send(line(3, """{"lat":48.1,"lon":11.5}""", groupId = 2))
        val marker = markers().single()
        assertEquals(listOf(2, 3), listOf(marker.groupId, marker.rocketId))
        assertEquals(48.1, marker.position.latitude, 0.0)
        assertEquals(R.drawable.ic_rocket_marker, shadowOf(marker.icon).createdFromResId)
        // A newer fix moves the same single marker, and a following line without gps leaves it at
        // 48.2, 11.6.
        send(line(3, """{"lat":48.2,"lon":11.6}""", groupId = 2))
        send(line(3, groupId = 2))
        assertEquals(48.2, markers().single().position.latitude, 0.0)
        assertEquals(11.6, markers().single().position.longitude, 0.0)
    }

    @Test
    fun toggleMovesTheMapPanelAndFlipsTheArrow() {
        val button = activity.findViewById<ImageButton>(R.id.button)!!
        val guideline = activity.findViewById<Guideline>(R.id.guideline_maptop)!!
        // The first click opens the panel to a guideline at 0.5 with an up arrow, the second
        // returns it to 0 with a down arrow; 300 ms of looper time lets delayed steps finish.
        for ((percent, arrow) in listOf(0.5f to android.R.drawable.arrow_up_float, 0f to android.R.drawable.arrow_down_float)) {
            button.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(percent, (guideline.layoutParams as ConstraintLayout.LayoutParams).guidePercent)
            assertEquals(arrow, shadowOf(button.drawable).createdFromResId)
        }
        // No assertion follows: a third click, then leaving for the settings screen before the
        // looper advances, passes as long as nothing throws.
        button.performClick()
        activity.findViewById<BottomNavigationView>(R.id.nav_view)!!.selectedItemId = R.id.navigation_rocket_settings
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun zoomIsKeptAcrossTheBackStackAndRecreation() {
        // The zoom set here must survive a trip to settings and back, and a later one must survive
        // recreating the activity; the start zoom is 14.
        map.controller.setZoom(10.0)
        activity.findViewById<BottomNavigationView>(R.id.nav_view)!!.selectedItemId = R.id.navigation_rocket_settings
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(10.0, map.zoomLevelDouble, 0.0)
        map.controller.setZoom(8.0)
        controller.recreate()
        assertEquals(8.0, map.zoomLevelDouble, 0.0)
    }

    @Test
    fun usbDetachClosesAttachReopensAndDenialIsLogged() {
        // Shadow.newInstanceOf builds a UsbDevice with no real device behind it, enough to ride as
        // the intent's extra.
        val device = Shadow.newInstanceOf(UsbDevice::class.java)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED) { putExtra(UsbManager.EXTRA_DEVICE, device) }
        // After a detach a line must be dropped, and after an attach of the same device it must
        // arrive again.
        send(line(1))
        assertTrue(rockets.isEmpty())
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED) { putExtra(UsbManager.EXTRA_DEVICE, device) }
        send(line(1))
        assertEquals(1, rockets.size)
        // The test expects a permission broadcast with no extras to be logged as denied under the
        // tag USBCRAP.
        broadcast("com.android.example.USB_PERMISSION")
        assertTrue(ShadowLog.getLogsForTag("USBCRAP").single().msg.startsWith("permission denied"))
    }

    @Test
    fun bottomNavigationSwitchesDestinationsAndTitle() {
        val navView = activity.findViewById<BottomNavigationView>(R.id.nav_view)!!
        navView.selectedItemId = R.id.navigation_rocket_settings
        idle()
        assertEquals("Rocket Settings", activity.supportActionBar!!.title.toString())
        // Switching back must restore the telemetry title and show a map again.
        navView.selectedItemId = R.id.navigation_telemetry
        idle()
        assertEquals("Telemetry", activity.supportActionBar!!.title.toString())
        assertTrue(activity.findViewById<MapView>(R.id.map) != null)
    }

    @Test
    fun outputFilterDropsOnlySbSettingLines() {
        val out = ByteArrayOutputStream()
        FilteringPrintStream(out).apply {
            // The settings line is dropped while other lines pass, and println of a null String
            // writes null as on any PrintStream.
            println("isSBSettingEnabled: false")
            println("kept")
            println(null as String?)
        }
        assertEquals("kept\nnull\n", out.toString())
    }

    @Test
    fun mapCarriesCompassFollowingGpsLocationAndRocketOverlays() {
        // Exactly one location overlay, following the location with the gps provider, one compass
        // and one itemized overlay are expected, and osmdroid's user agent must be the package
        // name.
        val location = map.overlays.filterIsInstance<MyLocationNewOverlay>().single()
        assertTrue(location.isFollowLocationEnabled)
        assertTrue("gps" in (location.myLocationProvider as GpsMyLocationProvider).locationSources)
        assertEquals(1, map.overlays.filterIsInstance<CompassOverlay>().size)
        assertEquals(1, map.overlays.filterIsInstance<ItemizedIconOverlay<*>>().size)
        assertEquals("com.bravafen.rockettel", Configuration.getInstance().userAgentValue)
    }
}
