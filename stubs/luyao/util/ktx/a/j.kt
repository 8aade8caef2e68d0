// Stand-in for luyao AndroidUtilKTX, obfuscated ToastExt (luyao.util.ktx.a.j): j.a(ctx, text|resId), j.a(any, ctx, resId).
package luyao.util.ktx.a

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object j {
    fun a(context: Context, content: String) {
        Toast.makeText(context.applicationContext, content, Toast.LENGTH_SHORT).show()
    }

    fun a(context: Context, @StringRes id: Int) = a(context, context.getString(id))

    fun a(any: Any, context: Context, @StringRes id: Int) = a(context, id)
}
