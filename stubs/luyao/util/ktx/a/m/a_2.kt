// Stand-in for luyao AndroidUtilKTX, obfuscated SharedPreferences ext (luyao.util.ktx.a.m.a_2): a = getSpValue,
// b = putSpValue, also in the decompiled default-argument form (ctx, key, value, null, 4, null) (file = package name).
package luyao.util.ktx.a.m

import android.content.Context
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.sp.putSpValue

object a_2 {
    fun <T> a(context: Context, key: String, default: T): T = context.getSpValue(key, default)

    fun <T> a(context: Context, key: String, default: T, name: String?, mask: Int, marker: Any?): T =
        context.getSpValue(key, default, if (mask and 4 != 0 || name == null) context.packageName else name)

    fun <T> b(context: Context, key: String, value: T) = context.putSpValue(key, value)

    fun <T> b(context: Context, key: String, value: T, name: String?, mask: Int, marker: Any?) =
        context.putSpValue(key, value, if (mask and 4 != 0 || name == null) context.packageName else name)
}
