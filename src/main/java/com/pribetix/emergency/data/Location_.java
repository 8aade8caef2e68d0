package com.pribetix.emergency.data;

import io.objectbox.c_2;
import io.objectbox.h;
import io.objectbox.j.a_2;
import io.objectbox.j.b_2;

/**
 * Properties for entity "Location".
 */
public final class Location_ implements c_2<Location> {
    public static final String __DB_NAME = "Location";

    /**
     * Fixed schema id; changing it cuts stored rows off from this class.
     */
    public static final int __ENTITY_ID = 7;

    public static final String __ENTITY_NAME = "Location";

    public static final Class<Location> __ENTITY_CLASS = Location.class;

    public static final a_2<Location> __CURSOR_FACTORY = new LocationCursor.Factory();

    static final LocationIdGetter __ID_GETTER = new LocationIdGetter();

    /**
     * Must be built before the properties, which take it as their owner.
     */
    public final static Location_ __INSTANCE = new Location_();

    public final static h<Location>
            id = new h<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static h<Location>
            lat = new h<>(__INSTANCE, 1, 2, double.class, "lat");

    public final static h<Location>
            lng = new h<>(__INSTANCE, 2, 3, double.class, "lng");

    /**
     * Schema id 7 differs from ordinal 3; LocationCursor relies on the schema id, so keep both as
     * they are.
     */
    public final static h<Location>
            md5 = new h<>(__INSTANCE, 3, 7, String.class, "md5");

    public final static h<Location>
            sole = new h<>(__INSTANCE, 4, 4, String.class, "sole");

    public final static h<Location>
            angle = new h<>(__INSTANCE, 5, 5, int.class, "angle");

    public final static h<Location>
            sendTimeMills = new h<>(__INSTANCE, 6, 6, long.class, "sendTimeMills");

    /**
     * Ordinal 7 but schema id 8; the two numbers are separate and only the schema id is used in
     * writes.
     */
    public final static h<Location>
            name = new h<>(__INSTANCE, 7, 8, String.class, "name");

    /**
     * A float, written through its own float slot in the cursor.
     */
    public final static h<Location>
            speed = new h<>(__INSTANCE, 8, 9, float.class, "speed");

    @Override
    public h<Location>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    /**
     * Kept in ordinal order, from id at 0 to speed at 8.
     */
    public static final h<Location>[] __ALL_PROPERTIES = new h[]{
            id,
            lat,
            lng,
            md5,
            sole,
            angle,
            sendTimeMills,
            name,
            speed
    };

    public h<Location> getIdProperty() {
        return __ID_PROPERTY;
    }

    public static final h<Location> __ID_PROPERTY = id;

    @Override
    public a_2<Location> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public b_2<Location> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<Location> getEntityClass() {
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
     * Returns the stored id; an unsaved entity has 0.
     */
    static final class LocationIdGetter implements b_2<Location> {
        @Override
        public long getId(Location object) {
            return object.getId();
        }
    }
}
