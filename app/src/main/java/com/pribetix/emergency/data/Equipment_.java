/*
 * Describes the Equipment entity: its name and entity id, the properties id and address, the id
 * property, the id getter and the cursor factory. These are kept in statics behind one shared
 * instance returned by the EntityInfo methods. EquipmentCursor takes the address schema id and the
 * id getter from here.
 */
package com.pribetix.emergency.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Equipment".
 */
public final class Equipment_ implements EntityInfo<Equipment> {
    public static final String __DB_NAME = "Equipment";

    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "Equipment";

    public static final Class<Equipment> __ENTITY_CLASS = Equipment.class;

    public static final CursorFactory<Equipment> __CURSOR_FACTORY = new EquipmentCursor.Factory();

    static final EquipmentIdGetter __ID_GETTER = new EquipmentIdGetter();

    /**
     * Must precede the Property fields, which pass it to their constructors during class init.
     */
    public final static Equipment_ __INSTANCE = new Equipment_();

    /**
     * Ordinal 0 and schema id 1, flagged as the id property with database name "id".
     */
    public final static Property<Equipment>
            id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1 and schema id 2; put sends the 2, not the 1.
     */
    public final static Property<Equipment>
            address = new Property<>(__INSTANCE, 1, 2, String.class, "address");

    @Override
    public Property<Equipment>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    /**
     * Listed after both property fields so the array holds no nulls; each index equals the
     * property's ordinal.
     */
    public static final Property<Equipment>[] __ALL_PROPERTIES = new Property[]{
            id,
            address
    };

    public Property<Equipment> getIdProperty() {
        return __ID_PROPERTY;
    }

    public static final Property<Equipment> __ID_PROPERTY = id;

    @Override
    public CursorFactory<Equipment> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<Equipment> getIdGetter() {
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
     * Reads the id through the entity getter, for getIdGetter and EquipmentCursor.getId.
     */
    static final class EquipmentIdGetter implements IdGetter<Equipment> {
        @Override
        public long getId(Equipment object) {
            return object.getId();
        }
    }
}
