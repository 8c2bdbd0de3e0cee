/*
 * Serializable holder for an optional major and minor version, null by default.
 */
package com.bravafen.rockettel

import kotlinx.serialization.Serializable

@Serializable
class BaseStationData {
    @Serializable
    data class Version(
        val major: Int,
        val minor: Int,
    )

    val version: Version? = null
}
