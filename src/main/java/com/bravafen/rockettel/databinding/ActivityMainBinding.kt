/*
 * Inflates activity_main with no parent and finds its bottom navigation view once at construction;
 * the !! makes construction throw NullPointerException if the layout lacks nav_view.
 */
package com.bravafen.rockettel.databinding

import android.view.LayoutInflater
import android.view.View
import com.bravafen.rockettel.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The view binding of activity_main.xml, written by hand since no binding generator runs in this build.
 */
class ActivityMainBinding private constructor(val root: View) {
    val navView: BottomNavigationView = root.findViewById(R.id.nav_view)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
