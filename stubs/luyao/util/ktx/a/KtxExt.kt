// Stand-in for luyao AndroidUtilKTX, obfuscated top-level functions imported as luyao.util.ktx.a.a:
// ctx.a(dp) = dp2px, "msg".a() = logd with the library tag, a(msg, tag) = logd, a(ctx, text) = toast.
package luyao.util.ktx.a

import android.content.Context
import android.util.Log

fun Context.a(dp: Float): Int = b_2.a(this, dp)

fun String.a() {
    Log.d("ktx", this)
}

fun a(message: String, tag: String) = h.a(message, tag)

fun a(context: Context, content: String) = j.a(context, content)
