/*
 * Describes the FriendRelation entity: nine properties with ordinal, schema id and Java type, plus
 * the id property, the id getter and the cursor factory. All are static and served through the
 * EntityInfo methods by one shared instance. FriendRelationCursor copies each property's schema id
 * and the id getter from here. Static fields initialize in order, so the instance comes before the
 * properties and the arrays come after them.
 */
package com.pribetix.emergency.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "FriendRelation".
 */
public final class FriendRelation_ implements EntityInfo<FriendRelation> {
    public static final String __DB_NAME = "FriendRelation";

    public static final int __ENTITY_ID = 6;

    public static final String __ENTITY_NAME = "FriendRelation";

    public static final Class<FriendRelation> __ENTITY_CLASS = FriendRelation.class;

    public static final CursorFactory<FriendRelation> __CURSOR_FACTORY = new FriendRelationCursor.Factory();

    static final FriendRelationIdGetter __ID_GETTER = new FriendRelationIdGetter();

    /**
     * Passed to every Property constructor below; declaring it later would leave their owner null.
     */
    public final static FriendRelation_ __INSTANCE = new FriendRelation_();

    /**
     * Ordinal 0 and schema id 1, marked as the id property with database name "id".
     */
    public final static Property<FriendRelation>
            id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<FriendRelation>
            sole = new Property<>(__INSTANCE, 1, 2, String.class, "sole");

    public final static Property<FriendRelation>
            owners = new Property<>(__INSTANCE, 2, 3, String.class, "owners");

    public final static Property<FriendRelation>
            senderSole = new Property<>(__INSTANCE, 3, 4, String.class, "senderSole");

    public final static Property<FriendRelation>
            receiverSole = new Property<>(__INSTANCE, 4, 5, String.class, "receiverSole");

    /**
     * status and isRead are a Java int and boolean, but the cursor sends them through long slots,
     * with isRead as 1 or 0.
     */
    public final static Property<FriendRelation>
            status = new Property<>(__INSTANCE, 5, 6, int.class, "status");

    public final static Property<FriendRelation>
            updateTimeMills = new Property<>(__INSTANCE, 6, 7, long.class, "updateTimeMills");

    public final static Property<FriendRelation>
            introduce = new Property<>(__INSTANCE, 7, 8, String.class, "introduce");

    public final static Property<FriendRelation>
            isRead = new Property<>(__INSTANCE, 8, 9, boolean.class, "isRead");

    @Override
    public Property<FriendRelation>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    /**
     * Order follows ordinals 0 to 8. Here each schema id is the ordinal plus one; for example,
     * introduce has ordinal 7 and id 8.
     */
    public static final Property<FriendRelation>[] __ALL_PROPERTIES = new Property[]{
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

    public Property<FriendRelation> getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Assigned after id exists; otherwise it would be null.
     */
    public static final Property<FriendRelation> __ID_PROPERTY = id;

    @Override
    public CursorFactory<FriendRelation> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<FriendRelation> getIdGetter() {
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
     * Reads the id with the entity's getter; getIdGetter and the cursor's getId both use it.
     */
    static final class FriendRelationIdGetter implements IdGetter<FriendRelation> {
        @Override
        public long getId(FriendRelation object) {
            return object.getId();
        }
    }
}
