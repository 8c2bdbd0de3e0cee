// Stand-in for the Physicaloid USB-serial library (not served here) and for the base station on USB
// (a device these machines lack): the members that MainActivity calls, and Physicaloid.send, the
// device's side, through which the base station's bytes arrive.
package com.physicaloid.lib

import android.content.Context
import com.physicaloid.lib.usb.driver.uart.ReadListener

class Physicaloid(context: Context) {
    private val received = ArrayDeque<Byte>()
    private val listeners = ArrayList<ReadListener>()
    private var baudrate = 9600

    /** Opens the port on the attached base station; a later open takes the device over. */
    fun open() {
        // Open always succeeds here, with no device or permission check, unlike the library.
        port = this
    }

    /** A closed port receives nothing, and its unread bytes and listeners are dropped. */
    fun close() {
        if (port == this) port = null
        received.clear()
        listeners.clear()
    }

    fun setBaudrate(baudrate: Int) {
        this.baudrate = baudrate
    }

    fun addReadListener(listener: ReadListener) {
        listeners.add(listener)
    }

    /** Moves the bytes received and not yet read, at most size, into buf and returns their count. */
    fun read(buf: ByteArray, size: Int): Int {
        val count = minOf(size, received.size)
        for (i in 0 until count) buf[i] = received.removeFirst()
        return count
    }

    companion object {
        private var port: Physicaloid? = null

        /**
         * The base station sends bytes at its baud rate. They reach the open port, which then calls
         * its read listeners as its read thread would; a port set to another rate reads no frames.
         */
        fun send(bytes: ByteArray, baudrate: Int = 57600) {
            val open = port ?: return
            if (open.baudrate != baudrate) return
            bytes.forEach { open.received.addLast(it) }
            // Listeners run on the thread calling send, not on a library read thread.
            open.listeners.forEach { it.onRead(bytes.size) }
        }
    }
}
