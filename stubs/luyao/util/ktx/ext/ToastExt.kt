// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext, toast): a short toast of a text or a string resource.
package luyao.util.ktx.ext

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.toast(content: String) {
    Toast.makeText(applicationContext, content, Toast.LENGTH_SHORT).show()
}

fun Context.toast(@StringRes id: Int) = toast(getString(id))
