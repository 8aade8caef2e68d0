package com.pribetix.emergency.data

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * 会话实体，可以在这里查看会话相应的消息内容和各种其他属性
 */
@Entity
data class Conversation(
    @Id
    var id: Long = 0,//Long 和 ObjectBox 搭配的时候是主键

    /**
     *
     *  会话唯一标识id
     *
     */
    var sole: String = "",

    /**
     * 会话类型
     */
    var type: Int = -1,

    /**
     * 会话拥有人，可能是群主，也可能是发起方
     *
     */
    var ownerSole: String = "",

    /**
     * 群管理员的id唯一编号
     */
    var adminSole: String = "",

    /**
     * 会话成员的唯一编号
     */
    var members: String = "",

    /**
     * 会话名称
     */
    var name: String = "",

    /**
     * 该会话的未读消息
     */
    var unRead: Int = 0,

    /**
     * 会话状况
     */
    var status: Int = 0,

    /**
     * 是否免打扰
     */
    var notReminder: Boolean = false,

    /**
     *
     * 是否需要将该条聊条会话置顶
     *
     */
    var isTop: Boolean = false,

    /**
     *
     * 该会话的最后一条消息，以便查看
     *
     */
    var lastMessage: String = "",

    /**
     * 置顶的时间，为区分先后置顶的
     */
    var topTimeMills: Long = 0L,

    /**
     * 这条记录上次的更新时间，首次创建时间戳为-1
     */
    var updateTimeMills: Long = -1L

)
