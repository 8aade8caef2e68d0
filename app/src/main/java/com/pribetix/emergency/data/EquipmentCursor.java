/*
 * Stores Equipment objects, whose only value besides the id is address, in a single native collect
 * call. put turns a null address into property id 0 so nothing is written for it, then copies the
 * returned id onto the entity. Factory gives Equipment_ a new cursor for each transaction.
 */
package com.pribetix.emergency.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Equipment.
 */
public final class EquipmentCursor extends Cursor<Equipment> {
    private static final Equipment_.EquipmentIdGetter
            ID_GETTER = Equipment_.__ID_GETTER;

    /**
     * Schema property id of address, read from the property's field id.
     */
    private static final int __ID_address = Equipment_.address.id;

    public EquipmentCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Equipment_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Equipment entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     */
    @Override
    public final long put(Equipment entity) {
        String address = entity.getAddress();
        int __id1 = address != null ? __ID_address : 0;

        // Flag 3 opens and closes the put in one call and passes the entity id as key. Every slot
        // except the first string is empty.
        long id = collect313311(cursor, entity.getId(),
                3, __id1, address,
                0, null, 0, null, 0, null, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.setId(id);

        return id;
    }

    static final class Factory implements CursorFactory<Equipment> {
        @Override
        public Cursor<Equipment> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new EquipmentCursor(tx, cursor, boxStore);
        }
    }
}
