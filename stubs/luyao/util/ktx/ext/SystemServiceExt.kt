// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext, system services): each service, null when absent.
package luyao.util.ktx.ext

import android.app.NotificationManager
import android.content.Context
import android.hardware.SensorManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager

val Context.audioManager get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager?

val Context.inputMethodManager get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

val Context.locationManager get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager?

val Context.notificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

val Context.powerManager get() = getSystemService(Context.POWER_SERVICE) as PowerManager?

val Context.sensorManager get() = getSystemService(Context.SENSOR_SERVICE) as SensorManager?

val Context.telephonyManager get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

val Context.wifiManager get() = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
