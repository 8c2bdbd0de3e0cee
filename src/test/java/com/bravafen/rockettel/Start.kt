/*
 * Asserts nothing: its result is the printed title, rocket entries and marker positions, and it
 * fails only when something throws.
 */
package com.bravafen.rockettel

import android.os.Looper
import com.bravafen.rockettel.ui.telemetry.RocketMarker
import com.physicaloid.lib.Physicaloid
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric, sends the telemetry file named by -Dtelemetry through the base
 * station's side of the serial stand-in, line by line in small chunks, and prints what the app
 * then shows.
 * Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The base station sends one line at a time; each arrives split over several reads.
        for (line in File(System.getProperty("telemetry")).readLines()) {
            // A 40-byte line with its newline goes as 16, 16 and 8 bytes; the looper is idled
            // after each, so the newline arrives only in the last read.
            for (chunk in "$line\n".toByteArray().toList().chunked(16)) {
                Physicaloid.send(chunk.toByteArray())
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        println("Title: ${activity.supportActionBar!!.title}")
        for (r in RocketDataRepository._rocketData.value!!) {
            println("Rocket ${r.groupId}/${r.rocketId}: gps ${r.gps}, battery ${r.batteryLevel}")
        }
        for (m in activity.findViewById<MapView>(R.id.map)!!.overlays.filterIsInstance<RocketMarker>()) {
            println("Marker ${m.groupId}/${m.rocketId} at ${m.position.latitude}, ${m.position.longitude}")
        }
    }
}
