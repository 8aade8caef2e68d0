/*
 * ObjectBox entity storing one nullable address; id 0 means unsaved, assigned on put.
 */
package com.pribetix.emergency.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class Equipment(
    @Id var id: Long = 0,
    var address: String? = ""
)
