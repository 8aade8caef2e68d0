// Stand-in for luyao AndroidUtilKTX, obfuscated LogExt (luyao.util.ktx.a.h): h.a(msg, tag) = logd, h.b(msg, tag) = loge.
package luyao.util.ktx.a

import android.util.Log

object h {
    fun a(message: String?, tag: String) {
        Log.d(tag, message.toString())
    }

    fun b(message: String?, tag: String) {
        Log.e(tag, message.toString())
    }
}
