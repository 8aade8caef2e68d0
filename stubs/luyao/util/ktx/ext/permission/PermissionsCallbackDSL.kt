// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext.permission.PermissionsCallbackDSL; obfuscated luyao.util.ktx.a.l.e_2):
// the handlers of a permission request, under the real names and the obfuscated ones
// (a { -> } = onGranted, a { list -> } = onDenied, b = onNeverAskAgain, c = onShowRationale).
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

    fun a(method: () -> Unit) = onGranted(method)

    // A member extension rather than a second member, so that `a { }` picks onGranted and `a { list -> }` onDenied.
    fun PermissionsCallbackDSL.a(method: (MutableList<String>) -> Unit) = onDenied(method)

    fun b(method: (MutableList<String>) -> Unit) = onNeverAskAgain(method)

    fun c(method: (PermissionRequest) -> Unit) = onShowRationale(method)
}
