// Stand-in for luyao AndroidUtilKTX (luyao.util.ktx.ext, HashExt/TransformExt): String.md5 as a lowercase hex digest.
package luyao.util.ktx.ext

import java.nio.charset.Charset
import java.security.MessageDigest

fun String.md5(charset: Charset = Charsets.UTF_8): String =
    MessageDigest.getInstance("MD5").digest(toByteArray(charset)).joinToString("") { "%02x".format(it) }
