/*
 * An osmdroid OverlayItem with a title, snippet and point, adding nothing.
 */
package com.bravafen.rockettel.ui.telemetry

import org.osmdroid.api.IGeoPoint
import org.osmdroid.views.overlay.OverlayItem

class RocketOverlayItem(title: String, snippet: String, point: IGeoPoint) : OverlayItem(title, snippet, point)
