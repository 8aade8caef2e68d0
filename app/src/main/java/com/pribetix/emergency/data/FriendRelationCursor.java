/*
 * Writes FriendRelation objects into the store with two native collect calls on one cursor handle,
 * because its five strings exceed the four that one call holds. put maps each null string to
 * property id 0 so the slot is skipped and uses the schema ids from FriendRelation_. It writes the
 * returned id back to the entity. Factory supplies a new cursor for each transaction.
 */
package com.pribetix.emergency.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for FriendRelation.
 */
public final class FriendRelationCursor extends Cursor<FriendRelation> {
    private static final FriendRelation_.FriendRelationIdGetter
            ID_GETTER = FriendRelation_.__ID_GETTER;

    /**
     * Schema property ids copied from field id of each property, used as slot keys in put.
     */
    private static final int __ID_sole = FriendRelation_.sole.id;
    private static final int __ID_owners = FriendRelation_.owners.id;
    private static final int __ID_senderSole = FriendRelation_.senderSole.id;

    private static final int __ID_receiverSole = FriendRelation_.receiverSole.id;
    private static final int __ID_status = FriendRelation_.status.id;
    private static final int __ID_updateTimeMills = FriendRelation_.updateTimeMills.id;
    private static final int __ID_introduce = FriendRelation_.introduce.id;
    private static final int __ID_isRead = FriendRelation_.isRead.id;

    public FriendRelationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FriendRelation_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(FriendRelation entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     */
    @Override
    public final long put(FriendRelation entity) {
        String sole = entity.getSole();
        int __id1 = sole != null ? __ID_sole : 0;
        String owners = entity.getOwners();
        int __id2 = owners != null ? __ID_owners : 0;
        String senderSole = entity.getSenderSole();
        int __id3 = senderSole != null ? __ID_senderSole : 0;
        String receiverSole = entity.getReceiverSole();
        int __id4 = receiverSole != null ? __ID_receiverSole : 0;

        // Flag 1 and key 0 open the put with the first four strings.
        collect400000(cursor, 0, 1,
                __id1, sole, __id2, owners, __id3, senderSole, __id4, receiverSole);

        String introduce = entity.getIntroduce();
        int __id5 = introduce != null ? __ID_introduce : 0;

        // Flag 2 closes the put with the entity id as key. introduce takes the first string slot.
        // updateTimeMills, status (widened from int) and isRead (as 1 or 0) fill the three long
        // slots, leaving the int slots empty.
        long id = collect313311(cursor, entity.getId(),
                2, __id5, introduce,
                0, null, 0, null, 0, null, __ID_updateTimeMills,
                entity.getUpdateTimeMills(), __ID_status, entity.getStatus(),
                __ID_isRead, entity.isRead() ? 1 : 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0);

        // The returned id is stored on the entity so later puts of this object reuse it.
        entity.setId(id);

        return id;
    }

    static final class Factory implements CursorFactory<FriendRelation> {
        @Override
        public Cursor<FriendRelation> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FriendRelationCursor(tx, cursor, boxStore);
        }
    }
}
