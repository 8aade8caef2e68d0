/*
 * Holds the ObjectBox metadata for Broadcast: the database name, model entity id 4 and five
 * Property descriptors. Its accessors return the cursor factory and the id getter. BroadcastCursor
 * takes its property ids from here. The metadata is static and shared through __INSTANCE.
 */
package com.pribetix.emergency.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Broadcast_ implements EntityInfo<Broadcast> {
  public static final String __DB_NAME = "Broadcast";

  public static final int __ENTITY_ID = 4;

  public static final String __ENTITY_NAME = "Broadcast";

  public static final Class<Broadcast> __ENTITY_CLASS = Broadcast.class;

  public static final CursorFactory<Broadcast> __CURSOR_FACTORY = new BroadcastCursor.Factory();
  static final BroadcastIdGetter __ID_GETTER = new BroadcastIdGetter();

  /**
   * Declared before the Property fields, because each of them is built with __INSTANCE during
   * static initialization.
   */
  public final static Broadcast_ __INSTANCE = new Broadcast_();

  /**
   * Ordinal and model id differ here. id has ordinal 0 but model id 5, and ownersSole has ordinal
   * 1 but model id 6. Writers must therefore use the .id field, as BroadcastCursor does.
   */
  public final static Property<Broadcast> id = new Property<>(__INSTANCE, 0, 5, long.class, "id", true, "id");

  public final static Property<Broadcast> ownersSole = new Property<>(__INSTANCE, 1, 6, String.class, "ownersSole");

  public final static Property<Broadcast> toSole = new Property<>(__INSTANCE, 2, 2, String.class, "toSole");

  public final static Property<Broadcast> type = new Property<>(__INSTANCE, 3, 3, int.class, "type");

  public final static Property<Broadcast> data = new Property<>(__INSTANCE, 4, 4, String.class, "data");

  /**
   * Entries follow ordinal order from 0 to 4.
   */
  @SuppressWarnings("unchecked")
  public final static Property<Broadcast>[] __ALL_PROPERTIES = new Property[]{
      id,
      ownersSole,
      toSole,
      type,
      data
  };

  public final static Property<Broadcast> __ID_PROPERTY = id;

  @Override
  public Property<Broadcast>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  public Property<Broadcast> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public CursorFactory<Broadcast> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public IdGetter<Broadcast> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Class<Broadcast> getEntityClass() {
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
   * Returns the id held in the object. BroadcastCursor.getId delegates here.
   */
  static final class BroadcastIdGetter implements IdGetter<Broadcast> {
    @Override
    public long getId(Broadcast object) {
      return object.getId();
    }
  }
}
