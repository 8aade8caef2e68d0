// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext, logs): the text logged at debug or error level under a tag.
package luyao.util.ktx.ext

import android.util.Log

fun String?.logd(tag: String = "ktx") {
    Log.d(tag, toString())
}

fun String?.loge(tag: String = "ktx") {
    Log.e(tag, toString())
}
