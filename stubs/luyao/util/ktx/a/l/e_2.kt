// Stand-in for luyao AndroidUtilKTX: obfuscated name of luyao.util.ktx.ext.permission.PermissionsCallbackDSL.
package luyao.util.ktx.a.l

typealias e_2 = luyao.util.ktx.ext.permission.PermissionsCallbackDSL
