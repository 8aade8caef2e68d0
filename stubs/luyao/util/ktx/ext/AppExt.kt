// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext, versionName): this app's versionName.
package luyao.util.ktx.ext

import android.content.Context

val Context.versionName: String
    get() = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
