// Stand-in for the picker library (renamed Matisse): obfuscated MimeTypeManager com.ralrafen.c_2, whose companion `a`
// has a(first, vararg rest) = of(...) -> the set of MIME kinds (also called with the rest as an array).
package com.ralrafen

import java.util.EnumSet

class c_2 {
    object a {
        fun a(first: b_2, vararg rest: b_2): Set<b_2> = EnumSet.of(first, *rest)

        @JvmName("aArray")
        fun a(first: b_2, rest: Array<b_2>): Set<b_2> = EnumSet.of(first, *rest)
    }
}
