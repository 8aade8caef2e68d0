// Stand-in for luyao AndroidUtilKTX, obfuscated permission entry luyao.util.ktx.a.l.b_2 (= FragmentActivity.request):
// b_2.a(activity, arrayOf(...)) { ... } and b_2.a(activity, p1, p2) { ... }. The block may use the DSL as receiver
// (`c { }`, `a { -> }`) or name it (`{ callbacks: e_2 -> callbacks.c { } }`).
package luyao.util.ktx.a.l

import androidx.fragment.app.FragmentActivity
import luyao.util.ktx.ext.permission.PermissionsCallbackDSL
import luyao.util.ktx.ext.permission.requestPermissionsWith

object b_2 {
    fun a(activity: FragmentActivity, permissions: Array<String>, callbacks: PermissionsCallbackDSL.(PermissionsCallbackDSL) -> Unit) {
        val dsl = PermissionsCallbackDSL()
        dsl.callbacks(dsl)
        requestPermissionsWith(activity, permissions.toList(), dsl)
    }

    @JvmName("aVararg")
    fun a(activity: FragmentActivity, vararg permissions: String, callbacks: PermissionsCallbackDSL.(PermissionsCallbackDSL) -> Unit) =
        a(activity, arrayOf(*permissions), callbacks)
}
