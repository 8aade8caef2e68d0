/*
 * Writes Conversation objects into the store. put reads each getter and maps a null string to
 * property id 0 so its slot is skipped. It then spreads the values over three native collect calls
 * on one cursor handle, because each call holds only a fixed number of strings, longs and ints.
 * Only the last call carries the object id and returns the stored id. Factory hands Conversation_
 * a new cursor for each transaction.
 */
package com.pribetix.emergency.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for Conversation.
 */
public final class ConversationCursor extends Cursor<Conversation> {
    private static final Conversation_.ConversationIdGetter
            ID_GETTER = Conversation_.__ID_GETTER;

    /**
     * Each constant caches the schema property id held in field id of the matching property; put
     * passes these ids, not the property positions.
     */
    private static final int __ID_sole = Conversation_.sole.id;
    private static final int __ID_type = Conversation_.type.id;
    private static final int __ID_ownerSole = Conversation_.ownerSole.id;
    private static final int __ID_adminSole = Conversation_.adminSole.id;
    private static final int __ID_members = Conversation_.members.id;
    private static final int __ID_name = Conversation_.name.id;
    private static final int __ID_unRead = Conversation_.unRead.id;
    private static final int __ID_status = Conversation_.status.id;
    private static final int __ID_notReminder = Conversation_.notReminder.id;
    private static final int __ID_isTop = Conversation_.isTop.id;
    private static final int __ID_lastMessage = Conversation_.lastMessage.id;
    private static final int __ID_topTimeMills = Conversation_.topTimeMills.id;
    private static final int __ID_updateTimeMills = Conversation_.updateTimeMills.id;

    public ConversationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Conversation_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Conversation entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     */
    @Override
    public final long put(Conversation entity) {
        String sole = entity.getSole();
        int __id1 = sole != null ? __ID_sole : 0;
        String ownerSole = entity.getOwnerSole();
        int __id2 = ownerSole != null ? __ID_ownerSole : 0;
        String adminSole = entity.getAdminSole();
        int __id3 = adminSole != null ? __ID_adminSole : 0;
        String members = entity.getMembers();
        int __id4 = members != null ? __ID_members : 0;

        // First of three calls, with flag 1 and key 0. The four-string variant takes sole,
        // ownerSole, adminSole and members, so the remaining two strings wait for the next call.
        collect400000(cursor, 0, 1,
                __id1, sole, __id2, ownerSole, __id3, adminSole, __id4, members);

        String name = entity.getName();
        int __id5 = name != null ? __ID_name : 0;
        String lastMessage = entity.getLastMessage();
        int __id12 = lastMessage != null ? __ID_lastMessage : 0;

        // Middle call with flag 0 and no key. It carries name and lastMessage in the string slots.
        // The two timestamps and type fill the three long slots, with type's int widened to long.
        // unRead, status and notReminder (as 1 or 0) fill all three int slots.
        collect313311(cursor, 0, 0,
                __id5, name, __id12, lastMessage, 0, null, 0, null,
                __ID_topTimeMills, entity.getTopTimeMills(),
                __ID_updateTimeMills, entity.getUpdateTimeMills(),
                __ID_type, entity.getType(), __ID_unRead, entity.getUnRead(),
                __ID_status, entity.getStatus(), __ID_notReminder, entity.getNotReminder() ? 1 : 0,
                0, 0, 0, 0);

        // With the long and int slots used up, isTop rides alone in the four-long call. Flag 2
        // closes the put and passes the entity id as key, so an id of 0 here gets a new id from
        // the store.
        long id = collect004000(cursor, entity.getId(), 2,
                __ID_isTop, entity.isTop() ? 1 : 0, 0, 0, 0, 0, 0, 0);

        // Writes the store's id back so a later put of the same object updates it instead of
        // inserting it.
        entity.setId(id);

        return id;
    }

    static final class Factory implements CursorFactory<Conversation> {
        @Override
        public Cursor<Conversation> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ConversationCursor(tx, cursor, boxStore);
        }
    }
}
