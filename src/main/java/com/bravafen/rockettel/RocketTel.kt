/*
 * Application subclass that only logs once when the app process is created.
 */
package com.bravafen.rockettel

import android.app.Application
import android.util.Log

class RocketTel : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.d("USBSHIT", "onCreate App")
    }
}
