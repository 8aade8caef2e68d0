/*
 * Writes Broadcast objects into an ObjectBox store and supplies the factory that builds these
 * cursors. put collects the three strings and the int type and sends them in one native call. It
 * then stores the returned id back into the object.
 */
package com.pribetix.emergency.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class BroadcastCursor extends Cursor<Broadcast>
{
  @SuppressWarnings({ "unused", "UnusedDeclaration" }) private static final Broadcast_.BroadcastIdGetter ID_GETTER
      = Broadcast_.__ID_GETTER;

  private final static int __ID_ownersSole = Broadcast_.ownersSole.id;
  private final static int __ID_toSole = Broadcast_.toSole.id;
  private final static int __ID_type = Broadcast_.type.id;
  private final static int __ID_data = Broadcast_.data.id;

  public BroadcastCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Broadcast_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Broadcast entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * @return The ID of the entity (new or updated).
   */
  @SuppressWarnings("unchecked")
  @Override
  public final long put(Broadcast entity) {
    String ownersSole = entity.getOwnersSole();
    // A null string is sent with id 0, so the store leaves that property unset.
    int __id1 = ownersSole != null ? __ID_ownersSole : 0;
    String toSole = entity.getToSole();
    int __id2 = toSole != null ? __ID_toSole : 0;
    String data = entity.getData();
    int __id3 = data != null ? __ID_data : 0;

    // Flag 3 marks this single call as both the first and the last of the put. The int type uses a
    // long slot.
    long __assignedId = collect313311(cursor, entity.getId(), 3,
        __id1, ownersSole, __id2, toSole, __id3, data, 0, null,
        __ID_type, entity.getType(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    // Keeps the object in step with its record, so a later put updates it.
    entity.setId(__assignedId);
    return __assignedId;
  }

  static final class Factory implements CursorFactory<Broadcast> {
    @Override
    public Cursor<Broadcast> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new BroadcastCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}
