// Stand-in for luyao AndroidUtilKTX, obfuscated SystemServiceExt (luyao.util.ktx.a.i): the system services, null when absent.
package luyao.util.ktx.a

import android.app.NotificationManager
import android.content.Context
import android.hardware.SensorManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager

object i {
    fun a(context: Context): AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    fun b(context: Context): InputMethodManager? =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

    fun c(context: Context): LocationManager? = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    fun d(context: Context): NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    fun e(context: Context): PowerManager? = context.getSystemService(Context.POWER_SERVICE) as PowerManager?

    fun f(context: Context): SensorManager? = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    fun g(context: Context): TelephonyManager? =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    fun h(context: Context): WifiManager? =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
}
