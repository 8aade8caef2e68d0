/*
 * Writes User objects into the ObjectBox store through a native cursor handle. The nested Factory
 * is what User_ gives the library to build this cursor for a transaction. put reads each field
 * through User's getters and passes the values in two collect calls, keyed by property ids cached
 * from User_. It then stores the id returned by the second call back on the entity.
 */
package com.pribetix.emergency.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "User".
 */
@SuppressWarnings("unused")
public final class UserCursor extends Cursor<User> {

    static final class Factory implements CursorFactory<User> {
        @Override
        public Cursor<User> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
            return new UserCursor(tx, cursorHandle, boxStore);
        }
    }

    private static final User_.UserIdGetter ID_GETTER = User_.__ID_GETTER;

    /**
     * Property ids are cached once from User_: userName is 2, ip is 10, heartbeatTimeMills is 11
     * and onlineTimeMills is 12.
     */
    private static final int __ID_userName = User_.userName.id;
    private static final int __ID_gender = User_.gender.id;
    private static final int __ID_city = User_.city.id;
    private static final int __ID_signature = User_.signature.id;
    private static final int __ID_sole = User_.sole.id;
    private static final int __ID_ip = User_.ip.id;
    private static final int __ID_heartbeatTimeMills = User_.heartbeatTimeMills.id;
    private static final int __ID_onlineTimeMills = User_.onlineTimeMills.id;
    private static final int __ID_headImage = User_.headImage.id;
    private static final int __ID_isOnline = User_.isOnline.id;

    public UserCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, User_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(User entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(User entity) {
        String userName = entity.getUserName();
        // A null string is sent with slot id 0, the value used for empty slots in the second call,
        // instead of with its property id.
        int __id1 = userName != null ? __ID_userName : 0;
        String gender = entity.getGender();
        int __id3 = gender != null ? __ID_gender : 0;
        String city = entity.getCity();
        int __id4 = city != null ? __ID_city : 0;
        String signature = entity.getSignature();
        int __id5 = signature != null ? __ID_signature : 0;

        // The first call passes id 0 and a third argument of 1, and its result is ignored; it
        // carries only the first four strings.
        collect400000(this.cursor, 0, 1,
                __id1, userName, __id3, gender, __id4,
                city, __id5, signature);

        String sole = entity.getSole();
        int __id7 = sole != null ? __ID_sole : 0;
        String ip = entity.getIp();
        int __id11 = ip != null ? __ID_ip : 0;
        // The closing call carries the entity's current id and the last two strings, plus the
        // numbers and 1/0 for isOnline. Unused slots are padded with 0, null and 0.0, and
        // primitives are always sent with their ids.
        long __assignedId3 = collect313311(this.cursor, entity.getId(), 2,
                __id7, sole, __id11, ip, 0,
                null, 0, null, __ID_heartbeatTimeMills, entity.getHeartbeatTimeMills(), __ID_onlineTimeMills,
                entity.getOnlineTimeMills(), __ID_headImage, entity.getHeadImage(), __ID_isOnline, entity.isOnline() ?
                        1 : 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Writing the returned id back leaves a User that went in with id 0 holding its store id
        // afterwards.
        entity.setId(__assignedId3);

        return __assignedId3;
    }

}
