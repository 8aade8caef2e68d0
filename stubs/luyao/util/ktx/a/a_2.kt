// Stand-in for luyao AndroidUtilKTX, obfuscated versionName (luyao.util.ktx.a.a_2): a_2.a(ctx) = this app's versionName.
package luyao.util.ktx.a

import android.content.Context

object a_2 {
    fun a(context: Context): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
