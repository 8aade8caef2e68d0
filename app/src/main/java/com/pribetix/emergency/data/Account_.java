/*
 * Describes the Account entity to ObjectBox. It holds the table name, model entity id 1, one
 * Property per field with its ordinal and model id, and the id property, and it links to the
 * cursor factory and the id getter. AccountCursor reads the property ids from here when it writes
 * objects, and the Property constants name fields in queries. All metadata lives in static fields,
 * and the interface methods return them through the single __INSTANCE.
 */
package com.pribetix.emergency.data;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Account_ implements EntityInfo<Account> {
  public static final String __DB_NAME = "Account";

  public static final int __ENTITY_ID = 1;

  public static final String __ENTITY_NAME = "Account";

  public static final Class<Account> __ENTITY_CLASS = Account.class;

  public static final CursorFactory<Account> __CURSOR_FACTORY = new AccountCursor.Factory();
  static final AccountIdGetter __ID_GETTER = new AccountIdGetter();

  /**
   * Must be created before the Property fields below. Static fields initialize in order and each
   * Property takes __INSTANCE, so moving this lower would hand them null.
   */
  public final static Account_ __INSTANCE = new Account_();

  /**
   * Arguments are the entity, ordinal, model property id, Java type and name. The id property also
   * gets an id flag and a database name. Here ordinal 0 maps to model id 1.
   */
  public final static Property<Account> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  public final static Property<Account> userName = new Property<>(__INSTANCE, 1, 2, String.class, "userName");

  public final static Property<Account> pwd = new Property<>(__INSTANCE, 2, 3, String.class, "pwd");

  public final static Property<Account> question1 = new Property<>(__INSTANCE, 3, 4, String.class, "question1");

  public final static Property<Account> questionAnswer1 = new Property<>(__INSTANCE, 4, 5, String.class, "questionAnswer1");

  public final static Property<Account> question2 = new Property<>(__INSTANCE, 5, 6, String.class, "question2");

  public final static Property<Account> questionAnswer2 = new Property<>(__INSTANCE, 6, 7, String.class, "questionAnswer2");

  public final static Property<Account> question3 = new Property<>(__INSTANCE, 7, 8, String.class, "question3");

  public final static Property<Account> questionAnswer3 = new Property<>(__INSTANCE, 8, 9, String.class, "questionAnswer3");

  /**
   * Stored as an int field, but AccountCursor passes it in a long slot.
   */
  public final static Property<Account> headImage = new Property<>(__INSTANCE, 9, 10, int.class, "headImage");

  public final static Property<Account> gender = new Property<>(__INSTANCE, 10, 11, String.class, "gender");

  public final static Property<Account> city = new Property<>(__INSTANCE, 11, 12, String.class, "city");

  public final static Property<Account> signature = new Property<>(__INSTANCE, 12, 13, String.class, "signature");

  public final static Property<Account> sole = new Property<>(__INSTANCE, 13, 14, String.class, "sole");

  public final static Property<Account> loginAccount = new Property<>(__INSTANCE, 14, 15, String.class, "loginAccount");

  /**
   * Ordered by ordinal from 0 to 14, so each entry's index equals its ordinal.
   */
  @SuppressWarnings("unchecked")
  public final static Property<Account>[] __ALL_PROPERTIES = new Property[]{
      id,
      userName,
      pwd,
      question1,
      questionAnswer1,
      question2,
      questionAnswer2,
      question3,
      questionAnswer3,
      headImage,
      gender,
      city,
      signature,
      sole,
      loginAccount
  };

  public final static Property<Account> __ID_PROPERTY = id;

  @Override
  public Property<Account>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  public Property<Account> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public CursorFactory<Account> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public IdGetter<Account> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Class<Account> getEntityClass() {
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
   * Reads the id directly from the object. AccountCursor.getId goes through this.
   */
  static final class AccountIdGetter implements IdGetter<Account> {
    @Override
    public long getId(Account object) {
      return object.getId();
    }
  }
}
