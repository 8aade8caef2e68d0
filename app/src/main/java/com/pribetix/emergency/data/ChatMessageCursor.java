/*
 * Writes ChatMessage objects to an ObjectBox store in two native calls on the same cursor handle,
 * and provides the factory for these cursors. The first call carries four strings. The second
 * carries the remaining strings, the two timestamps, type and isRead, plus the object id, and
 * returns the id the store assigned. put stores that id back into the object.
 */
package com.pribetix.emergency.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ChatMessageCursor extends Cursor<ChatMessage>
{
  @SuppressWarnings({ "unused", "UnusedDeclaration" }) private static final ChatMessage_.ChatMessageIdGetter ID_GETTER
      = ChatMessage_.__ID_GETTER;

  private final static int __ID_type = ChatMessage_.type.id;
  private final static int __ID_content = ChatMessage_.content.id;
  private final static int __ID_conversationSole = ChatMessage_.conversationSole.id;
  private final static int __ID_senderSole = ChatMessage_.senderSole.id;
  private final static int __ID_senderUser = ChatMessage_.senderUser.id;
  private final static int __ID_createTimeMills = ChatMessage_.createTimeMills.id;
  private final static int __ID_updateTimeMills = ChatMessage_.updateTimeMills.id;
  private final static int __ID_ownerSole = ChatMessage_.ownerSole.id;
  private final static int __ID_filePath = ChatMessage_.filePath.id;
  private final static int __ID_isRead = ChatMessage_.isRead.id;

  public ChatMessageCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ChatMessage_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(ChatMessage entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * @return The ID of the entity (new or updated).
   */
  @SuppressWarnings("unchecked")
  @Override
  public final long put(ChatMessage entity) {
    String content = entity.getContent();
    // Null strings are paired with id 0, so the store skips them and leaves the property unset.
    int __id2 = content != null ? __ID_content : 0;
    String conversationSole = entity.getConversationSole();
    int __id3 = conversationSole != null ? __ID_conversationSole : 0;
    String senderSole = entity.getSenderSole();
    int __id4 = senderSole != null ? __ID_senderSole : 0;
    String senderUser = entity.getSenderUser();
    int __id5 = senderUser != null ? __ID_senderUser : 0;

    // Flag 1 begins the put. The object id goes only with the closing call.
    collect400000(cursor, 0, 1, __id2, content, __id3, conversationSole, __id4, senderSole, __id5, senderUser);

    String ownerSole = entity.getOwnerSole();
    int __id8 = ownerSole != null ? __ID_ownerSole : 0;
    String filePath = entity.getFilePath();
    int __id9 = filePath != null ? __ID_filePath : 0;

    // Flag 2 finishes the put. type rides in a long slot next to the timestamps. isRead is sent as
    // 1 or 0 in an int slot, so true is stored as 1.
    long __assignedId = collect313311(cursor, entity.getId(), 2,
        __id8, ownerSole, __id9, filePath, 0, null, 0, null,
        __ID_createTimeMills, entity.getCreateTimeMills(), __ID_updateTimeMills,
        entity.getUpdateTimeMills(), __ID_type, entity.getType(), __ID_isRead, entity.isRead() ? 1 : 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
    // Lets a later put update this same record.
    entity.setId(__assignedId);
    return __assignedId;
  }

  static final class Factory implements CursorFactory<ChatMessage> {
    @Override
    public Cursor<ChatMessage> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new ChatMessageCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}
