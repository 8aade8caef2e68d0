// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext.permission.PermissionRequest):
// handed to onShowRationale; retryRequestPermissions asks for the permissions again.
package luyao.util.ktx.ext.permission

import androidx.fragment.app.FragmentActivity

class PermissionRequest internal constructor(
    private val activity: FragmentActivity,
    val permissions: List<String>,
    private val callbacks: PermissionsCallbackDSL
) {
    fun retryRequestPermissions() = launchRequest(activity, permissions, callbacks)
}
