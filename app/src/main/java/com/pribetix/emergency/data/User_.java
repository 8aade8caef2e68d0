/*
 * Describes the User entity to ObjectBox: one Property per field, the list of all of them, the key
 * property, the entity name and id, and the cursor factory and id getter the library uses. Every
 * member hangs off the single __INSTANCE, which UserCursor and MyObjectBox.builder() also use.
 */
package com.pribetix.emergency.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "User".
 */
public final class User_ implements EntityInfo<User> {

    /**
     * Declared before the properties because static fields initialize in textual order and each
     * Property constructor receives __INSTANCE.
     */
    public static final User_ __INSTANCE = new User_();

    /**
     * The arguments are ordinal, property id, Java type and name, and only id is flagged true as
     * the key. Ordinal and id differ for later fields: heartbeatTimeMills, for example, is ordinal
     * 8 but id 11, matching buildEntityUser.
     */
    public static final Property<User> id =
            new Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    public static final Property<User> userName =
            new Property<>(__INSTANCE, 1, 2, String.class, "userName");

    public static final Property<User> headImage =
            new Property<>(__INSTANCE, 2, 3, Integer.TYPE, "headImage");

    public static final Property<User> gender =
            new Property<>(__INSTANCE, 3, 4, String.class, "gender");

    public static final Property<User> city =
            new Property<>(__INSTANCE, 4, 5, String.class, "city");

    public static final Property<User> signature =
            new Property<>(__INSTANCE, 5, 6, String.class, "signature");

    public static final Property<User> sole =
            new Property<>(__INSTANCE, 6, 7, String.class, "sole");

    public static final Property<User> isOnline =
            new Property<>(__INSTANCE, 7, 8, Boolean.TYPE, "isOnline");

    public static final Property<User> heartbeatTimeMills =
            new Property<>(__INSTANCE, 8, 11, long.class, "heartbeatTimeMills");

    public static final Property<User> onlineTimeMills =
            new Property<>(__INSTANCE, 9, 12, long.class, "onlineTimeMills");

    public static final Property<User> ip =
            new Property<>(__INSTANCE, 10, 10, String.class, "ip");

    /**
     * Each property sits at the array index equal to its ordinal, from 0 to 10.
     */
    @SuppressWarnings("unchecked")
    public static final Property<User>[] __ALL_PROPERTIES = new Property[]{
            id,
            userName,
            headImage,
            gender,
            city,
            signature,
            sole,
            isOnline,
            heartbeatTimeMills,
            onlineTimeMills,
            ip
    };

    public static final Property<User> __ID_PROPERTY = id;

    @Override
    public Property<User>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<User> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<User> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<User> getIdGetter() {
        return __ID_GETTER;
    }

    public static final Class<User> __ENTITY_CLASS = User.class;

    public static final String __DB_NAME = "User";

    public static final String __ENTITY_NAME = "User";

    /**
     * Must equal the entity id 3 that buildEntityUser assigns; getEntityId returns the same
     * literal.
     */
    public static final int __ENTITY_ID = 3;

    /**
     * Handed to the library through getCursorFactory; the cursors it creates do their writes in
     * UserCursor.put.
     */
    public static final CursorFactory<User> __CURSOR_FACTORY = new UserCursor.Factory();

    @Override
    public String getDbName() {
        return "User";
    }

    @Override
    public String getEntityName() {
        return "User";
    }

    @Override
    public Class<User> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return 3;
    }

    @SuppressWarnings("unchecked")
    static final UserIdGetter __ID_GETTER = new UserIdGetter();

    /**
     * Reads the key through User.getId; UserCursor keeps this instance as ID_GETTER.
     */
    static final class UserIdGetter implements IdGetter<User> {
        @Override
        public long getId(User object) {
            return object.getId();
        }
    }

}
