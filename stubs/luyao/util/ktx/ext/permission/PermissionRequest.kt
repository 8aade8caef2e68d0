// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext.permission.PermissionRequest; obfuscated luyao.util.ktx.a.l.c_2):
// handed to onShowRationale; each of its names asks for the permissions again.
package luyao.util.ktx.ext.permission

import androidx.fragment.app.FragmentActivity

class PermissionRequest internal constructor(
    private val activity: FragmentActivity,
    val permissions: List<String>,
    private val callbacks: PermissionsCallbackDSL
) {
    fun retryRequestPermissions() = launchRequest(activity, permissions, callbacks)

    fun proceed() = retryRequestPermissions()

    fun a() = retryRequestPermissions()
}
