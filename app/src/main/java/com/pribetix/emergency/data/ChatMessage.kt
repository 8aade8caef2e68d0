/*
 * ObjectBox entity holding one chat message, which the list adapter sorts into layouts through
 * itemType. Text goes in content and file-based content in filePath, while conversationSole ties
 * the message to a Conversation's sole. itemType checks the message type first and only then
 * compares sender with owner.
 */
package com.pribetix.emergency.data

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.pribetix.emergency.utils.chat.AppConstants
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * 消息实体
 */
@Entity
data class ChatMessage(
    /**
     *
     * 保存到本地时不用传递该参数
     *
     */
    @Id
    var id: Long = 0,//Long 和 ObjectBox 搭配的时候是主键

    /**
     *
     * 消息类型，详细见[AppConstants]
     *
     */
    var type: Int = -1,

    /**
     * 消息的文本内容，文本以外的应该将文件路径存入[filePath]
     */
    var content: String = "",

    /**
     * 该条消息所属会话的唯一标识，详细查看[Conversation]
     */
    var conversationSole: String = "",

    /**
     * 消息发送用户唯一编号
     */
    var senderSole: String = "",

    /**
     * 发送方名称
     */
    var senderUser: String = "",

    /**
     * 发送时间戳 或者 接受时间戳
     */
    var createTimeMills: Long = 0L,

    /**
     * 该条消息的修改时间
     */
    var updateTimeMills: Long = 0L,

    /**
     * 该条消息所属用户自己的唯一id
     */
    var ownerSole: String = "",

    /**
     * 存储文件的路径
     */
    var filePath: String = "",

    /**
     * 作为标记，显示是否已读
     */
    var isRead: Boolean = false

) : MultiItemEntity {

    /**
     *
     * 重写该方法是为了将item数据分类，区分显示的布局
     *
     * 具体值[AppConstants]
     *
     */
    override val itemType: Int get() {
        // The branches are tested in order, so the four select codes take precedence. A message
        // with one of them gets its select layout even when the owner sent it.
        return when {
            type == AppConstants.selectCodeSeven -> AppConstants.itemAllSelectTypeThree
            type == AppConstants.selectCodeSix -> AppConstants.itemAllSelectTypeTwo
            type == AppConstants.selectCodeNine -> AppConstants.itemAllSelectTypeFour
            type == AppConstants.selectCodeTen -> AppConstants.itemAllSelectTypeFive

            // When senderSole matches ownerSole the owner sent the message, so it gets the send
            // layout. Any other sender falls through to the receive layout.
            senderSole == ownerSole -> AppConstants.itemTypeSend
            else -> AppConstants.itemTypeReceive
        }
    }
}
