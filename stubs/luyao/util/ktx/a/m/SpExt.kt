// Stand-in for luyao AndroidUtilKTX, obfuscated SharedPreferences extensions imported as luyao.util.ktx.a.m.a / .b:
// ctx.a(key, default) = getSpValue, ctx.b(key, value) = putSpValue.
package luyao.util.ktx.a.m

import android.content.Context
import luyao.util.ktx.ext.sp.getSpValue
import luyao.util.ktx.ext.sp.putSpValue

fun <T> Context.a(key: String, default: T): T = getSpValue(key, default)

fun <T> Context.b(key: String, value: T) = putSpValue(key, value)
