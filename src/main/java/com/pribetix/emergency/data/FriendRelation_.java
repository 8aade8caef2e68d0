package com.pribetix.emergency.data;

import io.objectbox.c_2;
import io.objectbox.h;
import io.objectbox.j.a_2;
import io.objectbox.j.b_2;

/**
 * Properties for entity "FriendRelation".
 */
public final class FriendRelation_ implements c_2<FriendRelation> {
    public static final String __DB_NAME = "FriendRelation";

    /**
     * Schema id that ties stored rows to this class; it must not change.
     */
    public static final int __ENTITY_ID = 6;

    public static final String __ENTITY_NAME = "FriendRelation";

    public static final Class<FriendRelation> __ENTITY_CLASS = FriendRelation.class;

    public static final a_2<FriendRelation> __CURSOR_FACTORY = new FriendRelationCursor.Factory();

    static final FriendRelationIdGetter __ID_GETTER = new FriendRelationIdGetter();

    /**
     * Must exist before the properties, which pass it in as their owner.
     */
    public final static FriendRelation_ __INSTANCE = new FriendRelation_();

    /**
     * Arguments are owner, ordinal, schema property id, type and name; true marks the id property.
     */
    public final static h<FriendRelation>
            id = new h<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static h<FriendRelation>
            sole = new h<>(__INSTANCE, 1, 2, String.class, "sole");

    public final static h<FriendRelation>
            owners = new h<>(__INSTANCE, 2, 3, String.class, "owners");

    public final static h<FriendRelation>
            senderSole = new h<>(__INSTANCE, 3, 4, String.class, "senderSole");

    public final static h<FriendRelation>
            receiverSole = new h<>(__INSTANCE, 4, 5, String.class, "receiverSole");

    public final static h<FriendRelation>
            status = new h<>(__INSTANCE, 5, 6, int.class, "status");

    public final static h<FriendRelation>
            updateTimeMills = new h<>(__INSTANCE, 6, 7, long.class, "updateTimeMills");

    public final static h<FriendRelation>
            introduce = new h<>(__INSTANCE, 7, 8, String.class, "introduce");

    public final static h<FriendRelation>
            isRead = new h<>(__INSTANCE, 8, 9, boolean.class, "isRead");

    @Override
    public h<FriendRelation>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    /**
     * Listed in ordinal order, 0 through 8.
     */
    public static final h<FriendRelation>[] __ALL_PROPERTIES = new h[]{
            id,
            sole,
            owners,
            senderSole,
            receiverSole,
            status,
            updateTimeMills,
            introduce,
            isRead
    };

    public h<FriendRelation> getIdProperty() {
        return __ID_PROPERTY;
    }

    public static final h<FriendRelation> __ID_PROPERTY = id;

    @Override
    public a_2<FriendRelation> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public b_2<FriendRelation> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<FriendRelation> getEntityClass() {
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
     * Reads the entity id directly; 0 means it has not been stored yet.
     */
    static final class FriendRelationIdGetter implements b_2<FriendRelation> {
        @Override
        public long getId(FriendRelation object) {
            return object.getId();
        }
    }
}
