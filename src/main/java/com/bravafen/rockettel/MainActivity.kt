/*
 * Hosts the app's bottom-navigation screens and reads newline-terminated JSON telemetry from a USB
 * serial device through Physicaloid at 57600 baud. Incoming bytes collect in the read listener's
 * buffer until the buffered text ends with a newline. Each non-blank line is then decoded as a
 * Project, and any rocket part goes to RocketDataRepository. A broadcast receiver repeats the
 * open, baud and listener sequence from onCreate when a device is attached, and closes the link on
 * detach. onDestroy unregisters that receiver and closes the link.
 */
package com.bravafen.rockettel

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.bravafen.rockettel.databinding.ActivityMainBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.physicaloid.lib.Physicaloid
import com.physicaloid.lib.usb.driver.uart.ReadListener
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private var _navController: NavController? = null
    private var _physicaloid: Physicaloid? = null
    /**
     * Action of the USB permission broadcast; the receiver only logs when EXTRA_PERMISSION_GRANTED
     * is false.
     */
    private val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"

    /**
     * Launched at the end of onCreate for fine and coarse location; fine is checked first, so
     * granting both takes the first branch, and every branch is empty.
     */
    val locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        when {
            permissions.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false) -> {
                // Precise location access granted
            }
            permissions.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false) -> {
                // Only approximate location access granted
            } else -> {
                // No location access granted
            }
        }
    }

    /**
     * Shape of one telemetry line: basestation is required, so a line without it fails to decode,
     * while a missing rocket defaults to null.
     */
    @Serializable
    data class Project(val basestation: BaseStationData, val rocket: RocketData? = null)

    fun parseData(str: String) {
        Log.d("Telemetry", str)

        /**
         * With the default Json configuration decoding throws on malformed text or on keys that
         * Project does not declare; such a line is dropped.
         */
        val data = try {
            Json.decodeFromString<Project>(str)
        } catch (e: IllegalArgumentException) {
            Log.w("Telemetry", "Dropped undecodable line", e)
            return
        }

        /**
         * A line whose rocket is null leaves the repository unchanged.
         */
        if (data.rocket != null) {
            RocketDataRepository.updateRocketData(data.rocket)
        }
    }

    /**
     * Keeps its buffer across callbacks, because one read can stop partway through a line.
     */
    var readListener = object : ReadListener {
        val stream = ByteArrayOutputStream()

        override fun onRead(size: Int) {
            val buf = ByteArray(512)

            // r is null when _physicaloid is unset.
            val r = _physicaloid?.read(buf, buf.size)

            if ((r == 0) || (r == null)) return

            stream.write(buf, 0, r)

            val s = stream.toString()

            // Parse only once a complete line has been received; one read may hold several lines
            if (s.get(s.length - 1).equals('\n')) {
                // Example: reads of "{a}\n{b" and then "}\n" parse nothing after the first and
                // both lines after the second. If a read ends mid-line, even the complete lines
                // before it wait until a later read ends with a newline.
                s.lines().filter { it.isNotBlank() }.forEach { parseData(it) }

                // Clearing only after parsing keeps lines from being parsed twice and keeps
                // partial lines for the next read.
                stream.reset()
            }
        }
    }

    /**
     * Registered three times in onCreate, once per action, all sharing this one instance.
     */
    var usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager

            if (UsbManager.ACTION_USB_DEVICE_DETACHED == intent.action) {
                val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

                // Acts only when the intent carries a device, and closes the link whatever that
                // device is.
                device?.apply {
                    _physicaloid?.close()
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.action) {
                val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

                device?.apply {
                    // Same open, baud and listener steps as onCreate, so a device plugged in later
                    // is read the same way.
                    _physicaloid?.open()
                    _physicaloid?.setBaudrate(57600)
                    _physicaloid?.addReadListener(readListener)
                }
            } else if (ACTION_USB_PERMISSION == intent.action) {
                synchronized(this) {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Log.d("USBCRAP", "permission denied for device $device")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            Log.d("USBSHIT", "NOSIS")
        } else {
            Log.d("USBSHIT", "SIS")
        }

        // The binding must be set as content before the nav host fragment can be found below.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Override System.out
        val origout: PrintStream = System.out
        // From here on, System.out output goes through FilteringPrintStream, which wraps the
        // original stream.
        System.setOut(FilteringPrintStream(origout))

        val navView: BottomNavigationView = binding.navView
        // The cast throws ClassCastException if that container holds any other fragment type.
        _navController =
            (supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main) as NavHostFragment).navController

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(
            R.id.navigation_telemetry, R.id.navigation_rocket_settings
        ).setOpenableLayout(null).setFallbackOnNavigateUpListener { false }.build()

        // Manage USB Devs
        val manager = getSystemService(Context.USB_SERVICE) as UsbManager
        val permissionIntent =
            PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION), 0)
        var filter = IntentFilter(ACTION_USB_PERMISSION)
        registerReceiver(usbReceiver, filter)

        filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        registerReceiver(usbReceiver, filter)

        filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
        registerReceiver(usbReceiver, filter)

        setupActionBarWithNavController(_navController!!, appBarConfiguration)
        navView.setupWithNavController(_navController!!)

        // Opening here covers a device already connected at launch, for which no attach broadcast
        // arrives.
        _physicaloid = Physicaloid(this)
        _physicaloid!!.open()
        _physicaloid!!.setBaudrate(57600)
        _physicaloid!!.addReadListener(readListener)

        locationPermissionRequest.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    override fun onDestroy() {
        // One call removes all three filters registered for this receiver.
        unregisterReceiver(usbReceiver)
        _physicaloid?.close()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        Log.d("USBSHIT", "ON NEW INTENT")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Log.d("USBSHIT", "ONCONFCHANGED")
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns false when no controller has been set.
        return _navController?.navigateUp() ?: false
    }
}
