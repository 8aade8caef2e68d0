// Stand-in for luyao AndroidUtilKTX, obfuscated String.md5 (luyao.util.ktx.a.d_2): d_2.a(str[, charset]), and the
// decompiled default-argument form d_2.a(str, null, 1, null) (UTF-8).
package luyao.util.ktx.a

import luyao.util.ktx.ext.md5
import java.nio.charset.Charset

object d_2 {
    fun a(text: String): String = text.md5()

    fun a(text: String, charset: Charset?): String = text.md5(charset ?: Charsets.UTF_8)

    fun a(text: String, charset: Charset?, mask: Int, marker: Any?): String =
        a(text, if (mask and 1 != 0) null else charset)
}
