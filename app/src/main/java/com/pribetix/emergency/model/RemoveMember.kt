package com.pribetix.emergency.model

/**
 * 踢出群成员
 */
data class RemoveMember(
        var senderSole: String = "",//发起人
        var senderName: String = "",
        var members: String = "",
        var membersSole: String = ""
) {

}
