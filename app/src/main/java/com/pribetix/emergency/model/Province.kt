/*
 * Holds a province's proID, name, ProSort and proRemark; every field has a default, so it can be
 * built without arguments.
 */
package com.pribetix.emergency.model

data class Province(
        var proID: Int = 0,
        var name: String = "",
        var ProSort: Int = 0,
        var proRemark: String = ""
)
