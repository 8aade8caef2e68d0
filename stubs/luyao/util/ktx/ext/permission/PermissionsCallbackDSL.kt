// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext.permission.PermissionsCallbackDSL):
// the handlers of a permission request.
package luyao.util.ktx.ext.permission

class PermissionsCallbackDSL {
    internal var granted: (() -> Unit)? = null
    internal var denied: ((MutableList<String>) -> Unit)? = null
    internal var neverAskAgain: ((MutableList<String>) -> Unit)? = null
    internal var showRationale: ((PermissionRequest) -> Unit)? = null

    fun onGranted(method: () -> Unit) {
        granted = method
    }

    fun onDenied(method: (MutableList<String>) -> Unit) {
        denied = method
    }

    fun onNeverAskAgain(method: (MutableList<String>) -> Unit) {
        neverAskAgain = method
    }

    fun onShowRationale(method: (PermissionRequest) -> Unit) {
        showRationale = method
    }
}
