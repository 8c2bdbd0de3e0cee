/*
 * Hands the fragment the repository's rocket LiveData object itself, so observers watch the same
 * instance the repository holds.
 */
package com.bravafen.rockettel.ui.telemetry

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bravafen.rockettel.RocketData
import com.bravafen.rockettel.RocketDataRepository

class TelemetryViewModel : ViewModel() {

    val MTAG = TelemetryViewModel::class.java.simpleName
    private val repository = RocketDataRepository
    val _rockets : MutableLiveData<ArrayList<RocketData>>

    init {
        _rockets = repository._rocketData
    }
}
