// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext, dp2px): a length in dp given in pixels.
package luyao.util.ktx.ext

import android.content.Context

fun Context.dp2px(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
