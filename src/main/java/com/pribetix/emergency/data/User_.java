package com.pribetix.emergency.data;

import io.objectbox.c_2;
import io.objectbox.h;
import io.objectbox.j.a_2;
import io.objectbox.j.b_2;

/**
 * Properties for entity "User".
 */
public final class User_ implements c_2<User> {

    /**
     * Singleton meta for User. It is registered in MyObjectBox.builder and passed to every
     * UserCursor.
     */
    public static final User_ __INSTANCE = new User_();

    /**
     * h takes the entity, ordinal, property id, type and name. The trailing true marks id as the
     * id property.
     */
    public static final h<User> id =
            new h<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    public static final h<User> userName =
            new h<>(__INSTANCE, 1, 2, String.class, "userName");

    public static final h<User> headImage =
            new h<>(__INSTANCE, 2, 3, Integer.TYPE, "headImage");

    public static final h<User> gender =
            new h<>(__INSTANCE, 3, 4, String.class, "gender");

    public static final h<User> city =
            new h<>(__INSTANCE, 4, 5, String.class, "city");

    public static final h<User> signature =
            new h<>(__INSTANCE, 5, 6, String.class, "signature");

    public static final h<User> sole =
            new h<>(__INSTANCE, 6, 7, String.class, "sole");

    public static final h<User> isOnline =
            new h<>(__INSTANCE, 7, 8, Boolean.TYPE, "isOnline");

    /**
     * The ordinal (8) and property id (11) differ here. The property id must match MyObjectBox;
     * the ordinal is this array's position.
     */
    public static final h<User> heartbeatTimeMills =
            new h<>(__INSTANCE, 8, 11, long.class, "heartbeatTimeMills");

    public static final h<User> onlineTimeMills =
            new h<>(__INSTANCE, 9, 12, long.class, "onlineTimeMills");

    /**
     * ip is ordinal 10 but property id 10 too, while sitting after id 12. Keep it last in
     * __ALL_PROPERTIES so ordinals stay sequential.
     */
    public static final h<User> ip =
            new h<>(__INSTANCE, 10, 10, String.class, "ip");

    @SuppressWarnings("unchecked")
    public static final h<User>[] __ALL_PROPERTIES = new h[]{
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

    public static final h<User> __ID_PROPERTY = id;

    @Override
    public h<User>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public h<User> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public a_2<User> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public b_2<User> getIdGetter() {
        return __ID_GETTER;
    }

    public static final Class<User> __ENTITY_CLASS = User.class;

    public static final String __DB_NAME = "User";

    public static final String __ENTITY_NAME = "User";

    /**
     * Must equal the entity id 3 given to User in MyObjectBox; getEntityId returns the same
     * literal.
     */
    public static final int __ENTITY_ID = 3;

    public static final a_2<User> __CURSOR_FACTORY = new UserCursor.Factory();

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

    static final class UserIdGetter implements b_2<User> {
        @Override
        public long getId(User object) {
            return object.getId();
        }
    }

}
