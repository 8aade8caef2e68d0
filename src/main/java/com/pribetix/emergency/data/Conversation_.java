package com.pribetix.emergency.data;

import io.objectbox.c_2;
import io.objectbox.h;
import io.objectbox.j.a_2;
import io.objectbox.j.b_2;

/**
 * Properties for entity "Conversation".
 */
public final class Conversation_ implements c_2<Conversation> {
    /**
     * Name of the entity as it is stored; getDbName returns it and it must match the stored
     * schema.
     */
    public static final String __DB_NAME = "Conversation";

    /**
     * Fixed schema id for this entity; changing it makes stored rows no longer map to this class.
     */
    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "Conversation";

    public static final Class<Conversation> __ENTITY_CLASS = Conversation.class;

    public static final a_2<Conversation> __CURSOR_FACTORY = new ConversationCursor.Factory();

    static final ConversationIdGetter __ID_GETTER = new ConversationIdGetter();

    /**
     * Created after the cursor factory and id getter, which it needs, but before the properties,
     * which take it as their owner.
     */
    public final static Conversation_ __INSTANCE = new Conversation_();

    /**
     * Arguments are owner, ordinal, schema property id, type and name; the trailing true marks
     * this property as the id.
     */
    public final static h<Conversation>
            id = new h<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static h<Conversation>
            sole = new h<>(__INSTANCE, 1, 2, String.class, "sole");

    public final static h<Conversation>
            type = new h<>(__INSTANCE, 2, 3, int.class, "type");

    public final static h<Conversation>
            ownerSole = new h<>(__INSTANCE, 3, 4, String.class, "ownerSole");

    public final static h<Conversation>
            adminSole = new h<>(__INSTANCE, 4, 5, String.class, "adminSole");

    public final static h<Conversation>
            members = new h<>(__INSTANCE, 5, 6, String.class, "members");

    /**
     * The schema id (11) differs from the ordinal (6); cursors use the schema id, so neither may
     * be renumbered alone.
     */
    public final static h<Conversation>
            name = new h<>(__INSTANCE, 6, 11, String.class, "name");

    public final static h<Conversation>
            unRead = new h<>(__INSTANCE, 7, 7, int.class, "unRead");

    public final static h<Conversation>
            status = new h<>(__INSTANCE, 8, 13, int.class, "status");

    public final static h<Conversation>
            notReminder = new h<>(__INSTANCE, 9, 8, boolean.class, "notReminder");

    public final static h<Conversation>
            isTop = new h<>(__INSTANCE, 10, 9, boolean.class, "isTop");

    public final static h<Conversation>
            lastMessage = new h<>(__INSTANCE, 11, 10, String.class, "lastMessage");

    public final static h<Conversation>
            topTimeMills = new h<>(__INSTANCE, 12, 14, long.class, "topTimeMills");

    public final static h<Conversation>
            updateTimeMills = new h<>(__INSTANCE, 13, 12, long.class, "updateTimeMills");

    @Override
    public h<Conversation>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    /**
     * The order follows the ordinals given to each property above.
     */
    public static final h<Conversation>[] __ALL_PROPERTIES = new h[]{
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

    public h<Conversation> getIdProperty() {
        return __ID_PROPERTY;
    }

    public static final h<Conversation> __ID_PROPERTY = id;

    @Override
    public a_2<Conversation> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public b_2<Conversation> getIdGetter() {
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
     * Reads the id straight from the entity; a value of 0 means it has not been stored yet.
     */
    static final class ConversationIdGetter implements b_2<Conversation> {
        @Override
        public long getId(Conversation object) {
            return object.getId();
        }
    }
}
