package com.bravafen.rockettel

import java.io.OutputStream
import java.io.PrintStream

class FilteringPrintStream(out: OutputStream) : PrintStream(out) {

    // Drops lines mentioning "isSBSettingEnabled"; everything else passes through.
    override fun println(x: String?) {
        // A null string gives null here, so it is printed, not dropped.
        if (x?.contains("isSBSettingEnabled") != true) {
            super.println(x)
        }
    }
}
