// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext.permission): the permission DSL. Permissions already held call
// onGranted at once; the others go through the platform request (ActivityCompat via the activity's result registry) and
// the answer is sorted into onGranted / onDenied (may ask again) / onNeverAskAgain; permissions that want a rationale
// first go to onShowRationale, whose PermissionRequest asks for them again.
package luyao.util.ktx.ext.permission

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger

fun FragmentActivity.request(vararg permissions: String, callbacks: PermissionsCallbackDSL.() -> Unit) {
    requestPermissionsWith(this, permissions.toList(), PermissionsCallbackDSL().apply(callbacks))
}

internal fun requestPermissionsWith(activity: FragmentActivity, permissions: List<String>, callbacks: PermissionsCallbackDSL) {
    val needed = permissions.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }
    if (needed.isEmpty()) {
        callbacks.granted?.invoke()
        return
    }
    val rationale = needed.filter { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    val direct = needed - rationale
    if (rationale.isNotEmpty()) {
        val onShowRationale = callbacks.showRationale
        if (onShowRationale != null) onShowRationale(PermissionRequest(activity, rationale, callbacks))
        else launchRequest(activity, rationale, callbacks)
    }
    if (direct.isNotEmpty()) launchRequest(activity, direct, callbacks)
}

private val requestCounter = AtomicInteger()

internal fun launchRequest(activity: FragmentActivity, permissions: List<String>, callbacks: PermissionsCallbackDSL) {
    var launcher: ActivityResultLauncher<Array<String>>? = null
    launcher = activity.activityResultRegistry.register(
        "ktx_permission_" + requestCounter.incrementAndGet(),
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        launcher?.unregister()
        val denied = mutableListOf<String>()
        val neverAskAgain = mutableListOf<String>()
        for (permission in permissions) {
            if (result[permission] == true) continue
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) denied.add(permission)
            else neverAskAgain.add(permission)
        }
        if (denied.isEmpty() && neverAskAgain.isEmpty()) {
            callbacks.granted?.invoke()
        } else {
            if (denied.isNotEmpty()) callbacks.denied?.invoke(denied)
            if (neverAskAgain.isNotEmpty()) callbacks.neverAskAgain?.invoke(neverAskAgain)
        }
    }
    launcher.launch(permissions.toTypedArray())
}
