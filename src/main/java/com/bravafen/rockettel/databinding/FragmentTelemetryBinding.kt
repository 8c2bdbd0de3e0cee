/*
 * Inflates fragment_telemetry into the given parent, attaching it only when attachToParent is
 * true, and finds the map, toggle button and map-top guideline once; each !! throws
 * NullPointerException at construction if that id is missing.
 */
package com.bravafen.rockettel.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.constraintlayout.widget.Guideline
import com.bravafen.rockettel.R
import org.osmdroid.views.MapView

/**
 * The view binding of fragment_telemetry.xml, written by hand since no binding generator runs in this
 * build.
 */
class FragmentTelemetryBinding private constructor(val root: View) {
    val map: MapView = root.findViewById(R.id.map)!!
    val button: ImageButton = root.findViewById(R.id.button)!!
    val guidelineMaptop: Guideline = root.findViewById(R.id.guideline_maptop)!!

    companion object {
        /**
         * With attachToParent true, LayoutInflater returns the parent instead of the inflated
         * layout, so the lookups then search the parent's whole tree.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentTelemetryBinding(inflater.inflate(R.layout.fragment_telemetry, parent, attachToParent))
    }
}
