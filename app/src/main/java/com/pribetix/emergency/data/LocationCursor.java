/*
 * Writes Location objects with two native collect calls on one cursor handle, because lat and lng
 * are both doubles and one call has only a single double slot. put maps null strings to property
 * id 0 so they are skipped. It writes the id returned by the closing call back to the entity.
 * Factory makes a new cursor for each transaction.
 */
package com.pribetix.emergency.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Location.
 */
public final class LocationCursor extends Cursor<Location> {
    private static final Location_.LocationIdGetter
            ID_GETTER = Location_.__ID_GETTER;

    private static final int __ID_lat = Location_.lat.id;
    private static final int __ID_lng = Location_.lng.id;
    private static final int __ID_md5 = Location_.md5.id;
    private static final int __ID_sole = Location_.sole.id;
    private static final int __ID_angle = Location_.angle.id;
    private static final int __ID_sendTimeMills = Location_.sendTimeMills.id;
    private static final int __ID_name = Location_.name.id;
    private static final int __ID_speed = Location_.speed.id;

    public LocationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Location_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Location entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     */
    @Override
    public final long put(Location entity) {
        String md5 = entity.getMd5();
        int __id1 = md5 != null ? __ID_md5 : 0;
        String sole = entity.getSole();
        int __id2 = sole != null ? __ID_sole : 0;
        String name = entity.getName();
        int __id3 = name != null ? __ID_name : 0;

        // Opening call, with flag 1 and key 0. md5, sole and name go in the string slots, and
        // sendTimeMills and angle (int widened to long) go in the long slots. speed takes the
        // float slot and lat the double slot.
        collect313311(cursor, 0, 1,
                __id1, md5, __id2, sole, __id3, name, 0, null,
                __ID_sendTimeMills, entity.getSendTimeMills(),
                __ID_angle, entity.getAngle(), 0, 0, 0, 0, 0, 0,
                0, 0, __ID_speed, entity.getSpeed(), __ID_lat, entity.getLat());

        // Closing call, with flag 2 and the entity id as key; it carries only lng, in the double
        // slot.
        long id = collect313311(cursor, entity.getId(),
                2, 0, null, 0, null, 0,
                null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, __ID_lng, entity.getLng());

        entity.setId(id);

        return id;
    }

    static final class Factory implements CursorFactory<Location> {
        @Override
        public Cursor<Location> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new LocationCursor(tx, cursor, boxStore);
        }
    }
}
