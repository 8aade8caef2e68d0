/*
 * Writes Account objects into an ObjectBox store through native collect calls, and gives the store
 * a factory that builds these cursors. put reads each property and turns it into a pair of
 * property id and value. It sends those pairs in four batches on the same native cursor handle.
 * Only the last batch carries the object id and returns the id the store assigned, which put
 * writes back into the object. Property ids come from the Account_ metadata, so they must match
 * the model the store was opened with.
 */
package com.pribetix.emergency.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class AccountCursor extends Cursor<Account>
{
  /**
   * Shared with Account_. Reading it here makes Java initialize Account_ first.
   */
  @SuppressWarnings({ "unused", "UnusedDeclaration" }) private static final Account_.AccountIdGetter ID_GETTER
      = Account_.__ID_GETTER;

  /**
   * Each constant holds the model property id, not the ordinal. For example, userName has ordinal
   * 1 but id 2.
   */
  private final static int __ID_userName = Account_.userName.id;
  private final static int __ID_pwd = Account_.pwd.id;
  private final static int __ID_question1 = Account_.question1.id;
  private final static int __ID_questionAnswer1 = Account_.questionAnswer1.id;
  private final static int __ID_question2 = Account_.question2.id;
  private final static int __ID_questionAnswer2 = Account_.questionAnswer2.id;
  private final static int __ID_question3 = Account_.question3.id;
  private final static int __ID_questionAnswer3 = Account_.questionAnswer3.id;
  private final static int __ID_headImage = Account_.headImage.id;
  private final static int __ID_gender = Account_.gender.id;
  private final static int __ID_city = Account_.city.id;
  private final static int __ID_signature = Account_.signature.id;
  private final static int __ID_sole = Account_.sole.id;
  private final static int __ID_loginAccount = Account_.loginAccount.id;

  public AccountCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Account_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Account entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * @return The ID of the entity (new or updated).
   */
  @SuppressWarnings("unchecked")
  @Override
  public final long put(Account entity) {
    String userName = entity.getUserName();
    // A null string is sent with id 0, so the store skips that slot and leaves the property unset.
    int __id1 = userName != null ? __ID_userName : 0;
    String pwd = entity.getPwd();
    int __id2 = pwd != null ? __ID_pwd : 0;
    String question1 = entity.getQuestion1();
    int __id3 = question1 != null ? __ID_question1 : 0;
    String questionAnswer1 = entity.getQuestionAnswer1();
    int __id4 = questionAnswer1 != null ? __ID_questionAnswer1 : 0;

    // Flag 1 opens a multi-call put. The object id is passed only in the closing call below.
    collect400000(cursor, 0, 1, __id1, userName, __id2, pwd, __id3, question1, __id4, questionAnswer1);

    String question2 = entity.getQuestion2();
    int __id5 = question2 != null ? __ID_question2 : 0;
    String questionAnswer2 = entity.getQuestionAnswer2();
    int __id6 = questionAnswer2 != null ? __ID_questionAnswer2 : 0;
    String question3 = entity.getQuestion3();
    int __id7 = question3 != null ? __ID_question3 : 0;
    String questionAnswer3 = entity.getQuestionAnswer3();
    int __id8 = questionAnswer3 != null ? __ID_questionAnswer3 : 0;

    collect400000(cursor, 0, 0, __id5, question2, __id6, questionAnswer2, __id7, question3, __id8, questionAnswer3);

    String gender = entity.getGender();
    int __id9 = gender != null ? __ID_gender : 0;
    String city = entity.getCity();
    int __id10 = city != null ? __ID_city : 0;
    String signature = entity.getSignature();
    int __id11 = signature != null ? __ID_signature : 0;
    String sole = entity.getSole();
    int __id12 = sole != null ? __ID_sole : 0;

    collect400000(cursor, 0, 0, __id9, gender, __id10, city, __id11, signature, __id12, sole);

    String loginAccount = entity.getLoginAccount();
    int __id13 = loginAccount != null ? __ID_loginAccount : 0;

    // Flag 2 completes the put begun above. The int headImage travels in a long slot, and each
    // trailing pair of zeros marks an unused numeric slot.
    long __assignedId = collect313311(cursor, entity.getId(), 2,
        __id13, loginAccount, 0, null, 0, null, 0, null,
        __ID_headImage, entity.getHeadImage(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    // Writing the id back lets a later put update this same record instead of inserting another.
    entity.setId(__assignedId);
    return __assignedId;
  }

  static final class Factory implements CursorFactory<Account> {
    @Override
    public Cursor<Account> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new AccountCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}
