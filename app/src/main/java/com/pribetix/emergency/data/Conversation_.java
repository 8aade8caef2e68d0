/*
 * Describes the Conversation entity to the store: its name and entity id, its fourteen properties
 * with types and schema ids, the id property, the id getter and the cursor factory. All of these
 * are statics behind one shared instance that the EntityInfo methods return. ConversationCursor
 * reads the property ids and the id getter from here, so changing a property's id changes what put
 * writes. Static fields initialize in textual order, and the declarations below depend on that.
 */
package com.pribetix.emergency.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Conversation".
 */
public final class Conversation_ implements EntityInfo<Conversation> {
    public static final String __DB_NAME = "Conversation";

    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "Conversation";

    public static final Class<Conversation> __ENTITY_CLASS = Conversation.class;

    public static final CursorFactory<Conversation> __CURSOR_FACTORY = new ConversationCursor.Factory();

    static final ConversationIdGetter __ID_GETTER = new ConversationIdGetter();

    /**
     * Declared before the properties because each Property constructor receives this instance; if
     * it were moved below them, they would get null.
     */
    public final static Conversation_ __INSTANCE = new Conversation_();

    /**
     * Arguments are the owning info, ordinal 0, schema id 1, the type, the name, the id-property
     * flag true and the database name "id".
     */
    public final static Property<Conversation>
            id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Conversation>
            sole = new Property<>(__INSTANCE, 1, 2, String.class, "sole");

    public final static Property<Conversation>
            type = new Property<>(__INSTANCE, 2, 3, int.class, "type");

    public final static Property<Conversation>
            ownerSole = new Property<>(__INSTANCE, 3, 4, String.class, "ownerSole");

    public final static Property<Conversation>
            adminSole = new Property<>(__INSTANCE, 4, 5, String.class, "adminSole");

    public final static Property<Conversation>
            members = new Property<>(__INSTANCE, 5, 6, String.class, "members");

    /**
     * From here on, ordinal and schema id differ: name sits at position 6 but has id 11, and
     * status at position 8 has id 13. Code keyed by id must not use the array index.
     */
    public final static Property<Conversation>
            name = new Property<>(__INSTANCE, 6, 11, String.class, "name");

    public final static Property<Conversation>
            unRead = new Property<>(__INSTANCE, 7, 7, int.class, "unRead");

    public final static Property<Conversation>
            status = new Property<>(__INSTANCE, 8, 13, int.class, "status");

    public final static Property<Conversation>
            notReminder = new Property<>(__INSTANCE, 9, 8, boolean.class, "notReminder");

    public final static Property<Conversation>
            isTop = new Property<>(__INSTANCE, 10, 9, boolean.class, "isTop");

    public final static Property<Conversation>
            lastMessage = new Property<>(__INSTANCE, 11, 10, String.class, "lastMessage");

    public final static Property<Conversation>
            topTimeMills = new Property<>(__INSTANCE, 12, 14, long.class, "topTimeMills");

    public final static Property<Conversation>
            updateTimeMills = new Property<>(__INSTANCE, 13, 12, long.class, "updateTimeMills");

    @Override
    public Property<Conversation>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    /**
     * Order matches each property's ordinal, so __ALL_PROPERTIES[6] is name. It sits after the
     * property fields so that none of its entries is null at class init.
     */
    public static final Property<Conversation>[] __ALL_PROPERTIES = new Property[]{
            id,
            sole,
            type,
            ownerSole,
            adminSole,
            members,
            name,
            unRead,
            status,
            notReminder,
            isTop,
            lastMessage,
            topTimeMills,
            updateTimeMills
    };

    public Property<Conversation> getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Same object as id, assigned after id is initialized so that it is not null.
     */
    public static final Property<Conversation> __ID_PROPERTY = id;

    @Override
    public CursorFactory<Conversation> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<Conversation> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<Conversation> getEntityClass() {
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
     * Reads the id through the entity's getter; the cursor's getId and getIdGetter both use it.
     */
    static final class ConversationIdGetter implements IdGetter<Conversation> {
        @Override
        public long getId(Conversation object) {
            return object.getId();
        }
    }
}
