/*
 * ObjectBox-stored user record with profile fields, online status, heartbeat and login timestamps,
 * and an optional IP address.
 */
package com.pribetix.emergency.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * An id of 0 marks a new object; ObjectBox assigns the real id when it is first put.
 */
@Entity
data class User(
    @Id var id: Long=0,

    var userName: String="",

    var headImage: Int = 0, //index

    var gender: String="",

    var city: String="",

    var signature: String="",

    var sole: String="",

    var isOnline: Boolean = false,

    var heartbeatTimeMills: Long=0,//最后一次心跳时间（毫秒）

    var onlineTimeMills: Long=0,//上线时间（毫秒）

    var ip:String?=""
)
