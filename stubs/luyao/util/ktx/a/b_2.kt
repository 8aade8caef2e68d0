// Stand-in for luyao AndroidUtilKTX, obfuscated dp2px (luyao.util.ktx.a.b_2): b_2.a(ctx, dp) in pixels.
package luyao.util.ktx.a

import android.content.Context

object b_2 {
    fun a(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
