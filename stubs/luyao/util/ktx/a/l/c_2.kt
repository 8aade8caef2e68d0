// Stand-in for luyao AndroidUtilKTX: obfuscated name of luyao.util.ktx.ext.permission.PermissionRequest (a() = retry).
package luyao.util.ktx.a.l

typealias c_2 = luyao.util.ktx.ext.permission.PermissionRequest
