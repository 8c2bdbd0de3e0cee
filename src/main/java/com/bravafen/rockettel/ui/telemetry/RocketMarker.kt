package com.bravafen.rockettel.ui.telemetry

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * A rocket's marker on the map, known by the rocket's groupId and rocketId.
 */
class RocketMarker(mapView: MapView, val groupId: Int, val rocketId: Int) : Marker(mapView)
