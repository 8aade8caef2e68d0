/*
 * Describes the Location entity: nine properties (coordinates as doubles, speed as float, angle as
 * int, a send time and three strings), plus the id property, the id getter and the cursor factory.
 * These are held in statics and returned by the EntityInfo methods through one shared instance.
 * LocationCursor reads the schema ids from here. Static fields initialize top to bottom, which
 * fixes the order of the instance, the properties and the arrays.
 */
package com.pribetix.emergency.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Location".
 */
public final class Location_ implements EntityInfo<Location> {
    public static final String __DB_NAME = "Location";

    public static final int __ENTITY_ID = 7;

    public static final String __ENTITY_NAME = "Location";

    public static final Class<Location> __ENTITY_CLASS = Location.class;

    public static final CursorFactory<Location> __CURSOR_FACTORY = new LocationCursor.Factory();

    static final LocationIdGetter __ID_GETTER = new LocationIdGetter();

    /**
     * Must come before the properties, which receive it in their constructors.
     */
    public final static Location_ __INSTANCE = new Location_();

    /**
     * Ordinal 0 and schema id 1, flagged as the id property with database name "id".
     */
    public final static Property<Location>
            id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<Location>
            lat = new Property<>(__INSTANCE, 1, 2, double.class, "lat");

    public final static Property<Location>
            lng = new Property<>(__INSTANCE, 2, 3, double.class, "lng");

    /**
     * Ordinal and schema id part ways here: md5 is at position 3 with id 7, sole at position 4
     * keeps id 4, and name at position 7 has id 8. The cursor uses the ids.
     */
    public final static Property<Location>
            md5 = new Property<>(__INSTANCE, 3, 7, String.class, "md5");

    public final static Property<Location>
            sole = new Property<>(__INSTANCE, 4, 4, String.class, "sole");

    public final static Property<Location>
            angle = new Property<>(__INSTANCE, 5, 5, int.class, "angle");

    public final static Property<Location>
            sendTimeMills = new Property<>(__INSTANCE, 6, 6, long.class, "sendTimeMills");

    public final static Property<Location>
            name = new Property<>(__INSTANCE, 7, 8, String.class, "name");

    public final static Property<Location>
            speed = new Property<>(__INSTANCE, 8, 9, float.class, "speed");

    @Override
    public Property<Location>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    /**
     * Each index equals the ordinal, so __ALL_PROPERTIES[3] is md5. The array is placed after the
     * fields so that no entry is null.
     */
    public static final Property<Location>[] __ALL_PROPERTIES = new Property[]{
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

    public Property<Location> getIdProperty() {
        return __ID_PROPERTY;
    }

    public static final Property<Location> __ID_PROPERTY = id;

    @Override
    public CursorFactory<Location> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<Location> getIdGetter() {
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
     * Reads the id with the entity getter, for getIdGetter and LocationCursor.getId.
     */
    static final class LocationIdGetter implements IdGetter<Location> {
        @Override
        public long getId(Location object) {
            return object.getId();
        }
    }
}
