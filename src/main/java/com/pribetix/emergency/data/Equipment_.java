package com.pribetix.emergency.data;

import io.objectbox.c_2;
import io.objectbox.h;
import io.objectbox.j.a_2;
import io.objectbox.j.b_2;

/**
 * Properties for entity "Equipment".
 */
public final class Equipment_ implements c_2<Equipment> {
    public static final String __DB_NAME = "Equipment";

    /**
     * Fixed schema id for this entity; stored data depends on it staying the same.
     */
    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "Equipment";

    public static final Class<Equipment> __ENTITY_CLASS = Equipment.class;

    public static final a_2<Equipment> __CURSOR_FACTORY = new EquipmentCursor.Factory();

    static final EquipmentIdGetter __ID_GETTER = new EquipmentIdGetter();

    /**
     * Created before the properties below, which take it as their owner.
     */
    public final static Equipment_ __INSTANCE = new Equipment_();

    /**
     * The trailing true marks id as the identifier property with schema id 1.
     */
    public final static h<Equipment>
            id = new h<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1, schema id 2; EquipmentCursor passes the schema id when it writes the row.
     */
    public final static h<Equipment>
            address = new h<>(__INSTANCE, 1, 2, String.class, "address");

    @Override
    public h<Equipment>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public static final h<Equipment>[] __ALL_PROPERTIES = new h[]{
            id,
            address
    };

    public h<Equipment> getIdProperty() {
        return __ID_PROPERTY;
    }

    public static final h<Equipment> __ID_PROPERTY = id;

    @Override
    public a_2<Equipment> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public b_2<Equipment> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<Equipment> getEntityClass() {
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
     * Returns the entity's current id, which is 0 until the first put assigns one.
     */
    static final class EquipmentIdGetter implements b_2<Equipment> {
        @Override
        public long getId(Equipment object) {
            return object.getId();
        }
    }
}
