/*
 * Serializable per-rocket telemetry record whose non-null incoming fields overwrite the stored
 * ones on update.
 */
package com.bravafen.rockettel

import kotlinx.serialization.Serializable

@Serializable
class RocketData {

    var batteryLevel: Float? = null

    @Serializable
    data class Gps(
        val lat: Double,
        val lon: Double,
        val alt: Double? = null
    )
    var gps: Gps? = null

    var groupId: Int = 0
    var rocketId: Int = 0

    /**
     * Ids are not copied, and a null gps or battery in newData keeps the stored value.
     */
    fun updateData(newData: RocketData) {
        newData.gps?.let {
            this.gps = newData.gps
        }
        newData.batteryLevel?.let {
            this.batteryLevel = newData.batteryLevel
        }
    }
}
