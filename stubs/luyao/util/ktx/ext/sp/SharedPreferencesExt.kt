// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext.sp): values kept in the SharedPreferences file named after the
// package (the library's default).
package luyao.util.ktx.ext.sp

import android.content.Context
import android.content.SharedPreferences

fun Context.sp(name: String = packageName): SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)

fun <T> Context.putSpValue(key: String, value: T, name: String = packageName) {
    val editor = sp(name).edit()
    when (value) {
        is Long -> editor.putLong(key, value)
        is String -> editor.putString(key, value)
        is Int -> editor.putInt(key, value)
        is Boolean -> editor.putBoolean(key, value)
        is Float -> editor.putFloat(key, value)
        else -> editor.putString(key, value?.toString())
    }
    editor.apply()
}

@Suppress("UNCHECKED_CAST")
fun <T> Context.getSpValue(key: String, default: T, name: String = packageName): T {
    val sp = sp(name)
    // Any type other than Long, String, Int, Boolean or Float gives back the default here, and
    // putSpValue stores such values by toString. The library serializes such values instead.
    val result: Any? = when (default) {
        is Long -> sp.getLong(key, default)
        is String -> sp.getString(key, default)
        is Int -> sp.getInt(key, default)
        is Boolean -> sp.getBoolean(key, default)
        is Float -> sp.getFloat(key, default)
        else -> default
    }
    return result as T
}
