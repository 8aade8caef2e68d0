// Stand-in for luyao AndroidUtilKTX, obfuscated openAppSettings (luyao.util.ktx.a.e_2): e_2.a(ctx) and the decompiled
// default-argument form e_2.a(ctx, null, 1, null) open this app's page in the system settings.
package luyao.util.ktx.a

import android.content.Context
import luyao.util.ktx.ext.openAppSettings

object e_2 {
    fun a(context: Context) = context.openAppSettings()

    fun a(context: Context, packageName: String?, mask: Int, marker: Any?) =
        context.openAppSettings(if (mask and 1 != 0 || packageName == null) context.packageName else packageName)
}
