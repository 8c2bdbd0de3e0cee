// Stand-in for the Physicaloid USB-serial library's read listener (the library is not served here).
package com.physicaloid.lib.usb.driver.uart

interface ReadListener {
    /** Called with the count of bytes that have just arrived and can be read. */
    fun onRead(size: Int)
}
