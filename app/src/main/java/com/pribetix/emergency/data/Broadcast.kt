package com.pribetix.emergency.data

import io.objectbox.annotation.Entity

/**
 * 广播对象
 */
@Entity
data class Broadcast(
    var id: Long = 0,
    val ownersSole: String = "",
    val toSole: String = "",
    val type: Int = -1,
    var data: String? = null
)
