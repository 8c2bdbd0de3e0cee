/*
 * Keeps one in-memory rocket list exposed as LiveData, merging each report into the entry with the
 * same group and rocket id.
 */
package com.bravafen.rockettel

import android.util.Log
import androidx.lifecycle.MutableLiveData

object RocketDataRepository {
    private var MTAG = "RocketDataRepository"

    var _rocketData = MutableLiveData<ArrayList<RocketData>>()

    init {
        _rocketData.value = arrayListOf()
    }

    fun updateRocketData(newData: RocketData) {
        // A new id pair appends the passed object itself.
        val existingData = _rocketData.value?.find { it.groupId == newData.groupId && it.rocketId == newData.rocketId }
        if (existingData == null) {
            Log.d(MTAG, "Adding New Data")
            _rocketData.value?.add(newData)
        }
        else {
            Log.d(MTAG, "Updating Data")
            existingData.updateData(newData)
        }
        // Re-posting the mutated list instance is what notifies observers.
        _rocketData.postValue(_rocketData.value)
    }
}
