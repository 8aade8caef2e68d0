/*
 * ObjectBox entity recording a relation between a sender sole and a receiver sole, with status,
 * update time and read flag.
 */
package com.pribetix.emergency.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class FriendRelation(
    @Id var id: Long = 0,
    var sole: String = "",
    var owners: String = "",
    var senderSole: String = "",
    var receiverSole: String = "",
    var status: Int = 0,
    var updateTimeMills: Long = 0,
    var introduce: String = "",
    var isRead: Boolean = false
)
