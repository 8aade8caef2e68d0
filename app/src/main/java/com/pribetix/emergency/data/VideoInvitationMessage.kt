/*
 * Video room request message linking the sender, admin and member soles; type selects the action.
 */
package com.pribetix.emergency.data

data class VideoInvitationMessage(
    val sole:String,
    val adminSole:String,
    var senderSole:String,
    val  memberSoles:String,
    var type:Int //1 创建房间,成功之后返回0｜失败(组长在线才能创建房间)返回1｜有人要加入房间,请求管理员处理
    )
