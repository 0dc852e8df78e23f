/*
 * Turns accelerometer readings into shake events and calls the given callback for each one.
 * Sensitivity comes from the "sensor_value" preference; refresh rereads it and then registers or
 * unregisters the listener, so a value of zero switches detection off. Readings are only processed
 * while the main activity's bridge reports active or something is playing, and shakes less than
 * half a second apart are dropped.
 */
package air.stellio.player.Services

import air.stellio.player.App
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.MainActivity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt

class ShakeDetector(private val context: Context, private val onShakedCallback: () -> Unit) : SensorEventListener {
    private var sensorManager: SensorManager? = null
    private var lastShakeTime: Long = 0
    private var lastAcceleration = SensorManager.GRAVITY_EARTH.toDouble()
    private var lastGravity: Double = 0.0
    private var sensitivity = 0

    init {
        loadSensitivity()
    }

    fun loadSensitivity() {
        sensitivity = App.pref.getInt("sensor_value", 0)
    }

    fun refresh() {
        loadSensitivity()
        updateSensor()
    }

    fun updateSensor() {
        // The listener is registered only once; a further call with nonzero sensitivity keeps the
        // existing registration.
        if (sensitivity != 0 && sensorManager == null) {
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorManager!!.registerListener(this, sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
        } else if (sensitivity == 0 && sensorManager != null) {
            unregisterSensor()
        }
    }

    fun unregisterSensor() {
        sensorManager?.let {
            it.unregisterListener(this)
            sensorManager = null
        }
    }

    override fun onSensorChanged(se: SensorEvent) {
        if (!MainActivity.nativeBridge.isActive() && !PlayingService.isPlaying) return

        val x = se.values[0].toDouble()
        val y = se.values[1].toDouble()
        val z = se.values[2].toDouble()
        val acceleration = sqrt(x * x + y * y + z * z)
        val delta = acceleration - lastAcceleration
        lastAcceleration = acceleration
        // Smooths the change in magnitude: the previous value decays by 0.9 on each event and the
        // new delta is added, so several sharp rises in a row build up while a steady hold falls
        // back toward zero.
        lastGravity = lastGravity * FILTER_C + delta

        // Higher sensitivity lowers the bar: sensitivity 1 needs a value above 30, sensitivity 8
        // only above 9.
        if (lastGravity > (11 - sensitivity) * SHAKE_THRESHOLD) {
            AppLogger.logDebug("sensor: threshold = $lastGravity")

            val now = SystemClock.elapsedRealtime()
            if (now - lastShakeTime > MIN_TIME_BETWEEN_SHAKES_MILLIS) {
                lastShakeTime = now
                onShakedCallback.invoke()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        private const val SHAKE_THRESHOLD = 3
        private const val MIN_TIME_BETWEEN_SHAKES_MILLIS = 500
        private const val FILTER_C = 0.9f
    }
}
