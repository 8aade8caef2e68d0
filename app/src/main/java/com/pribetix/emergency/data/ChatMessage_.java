/*
 * Provides ObjectBox with the metadata for ChatMessage: the database name, model entity id 9,
 * eleven Property descriptors, the cursor factory and the id getter. ChatMessageCursor reads
 * property ids from these descriptors when writing, and the same constants name fields in queries.
 * Everything is static, and the interface methods return these values through the one __INSTANCE.
 */
package com.pribetix.emergency.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class ChatMessage_ implements EntityInfo<ChatMessage> {
  public static final String __DB_NAME = "ChatMessage";

  public static final int __ENTITY_ID = 9;

  public static final String __ENTITY_NAME = "ChatMessage";

  public static final Class<ChatMessage> __ENTITY_CLASS = ChatMessage.class;

  public static final CursorFactory<ChatMessage> __CURSOR_FACTORY = new ChatMessageCursor.Factory();
  static final ChatMessageIdGetter __ID_GETTER = new ChatMessageIdGetter();

  /**
   * Must come before the Property fields, which receive __INSTANCE as they initialize. If it were
   * placed later, they would get null.
   */
  public final static ChatMessage_ __INSTANCE = new ChatMessage_();

  public final static Property<ChatMessage> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  /**
   * type is an int, but ChatMessageCursor sends it in a long slot.
   */
  public final static Property<ChatMessage> type = new Property<>(__INSTANCE, 1, 2, int.class, "type");

  public final static Property<ChatMessage> content = new Property<>(__INSTANCE, 2, 3, String.class, "content");

  public final static Property<ChatMessage> conversationSole = new Property<>(__INSTANCE, 3, 4, String.class, "conversationSole");

  public final static Property<ChatMessage> senderSole = new Property<>(__INSTANCE, 4, 5, String.class, "senderSole");

  /**
   * Ordinal and model id part ways from here. senderUser has ordinal 5 but id 11, createTimeMills
   * has 6 and 12, and updateTimeMills has 7 and 13. ownerSole and filePath keep 8 and 9 for both.
   * Writers must use the .id values.
   */
  public final static Property<ChatMessage> senderUser = new Property<>(__INSTANCE, 5, 11, String.class, "senderUser");

  public final static Property<ChatMessage> createTimeMills = new Property<>(__INSTANCE, 6, 12, long.class, "createTimeMills");

  public final static Property<ChatMessage> updateTimeMills = new Property<>(__INSTANCE, 7, 13, long.class, "updateTimeMills");

  public final static Property<ChatMessage> ownerSole = new Property<>(__INSTANCE, 8, 8, String.class, "ownerSole");

  public final static Property<ChatMessage> filePath = new Property<>(__INSTANCE, 9, 9, String.class, "filePath");

  /**
   * Declared boolean, but ChatMessageCursor stores it as 1 or 0.
   */
  public final static Property<ChatMessage> isRead = new Property<>(__INSTANCE, 10, 14, boolean.class, "isRead");

  /**
   * Listed in ordinal order from 0 to 10.
   */
  @SuppressWarnings("unchecked")
  public final static Property<ChatMessage>[] __ALL_PROPERTIES = new Property[]{
      id,
      type,
      content,
      conversationSole,
      senderSole,
      senderUser,
      createTimeMills,
      updateTimeMills,
      ownerSole,
      filePath,
      isRead
  };

  public final static Property<ChatMessage> __ID_PROPERTY = id;

  @Override
  public Property<ChatMessage>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  public Property<ChatMessage> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public CursorFactory<ChatMessage> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public IdGetter<ChatMessage> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Class<ChatMessage> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  /**
   * Reads the id from the object. ChatMessageCursor.getId calls this.
   */
  static final class ChatMessageIdGetter implements IdGetter<ChatMessage> {
    @Override
    public long getId(ChatMessage object) {
      return object.getId();
    }
  }
}
