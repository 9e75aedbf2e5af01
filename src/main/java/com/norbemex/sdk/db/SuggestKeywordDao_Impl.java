/*
 * Stores suggestion keywords, each with an id, its text and a normalized form, and finds the ids
 * whose text or normalized form matches a search term. Writes go through an insertion adapter or a
 * shared delete statement, each wrapped in a transaction on the calling thread; bulkInsert and
 * bulkDelete wrap the base class's own implementations in one transaction. The four finder methods
 * build LIKE queries, as a prefix or a contains match, and each returns at most 40 ids from the
 * highest down. Three of the finders also leave out a caller's list of ids. getMaxId reports the
 * highest id, or 0 when the table is empty.
 */
package com.norbemex.sdk.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class SuggestKeywordDao_Impl extends SuggestKeywordDao {
  private final RoomDatabase __db;
  
  private final EntityInsertionAdapter<SuggestKeyword> __insertionAdapterOfSuggestKeyword;
  
  /**
   * The delete-by-id statement is compiled once and lent out through acquire and release, so
   * repeated deletes can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;
  
  public SuggestKeywordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSuggestKeyword = new EntityInsertionAdapter<SuggestKeyword>(__db) {
      public String createQuery() {
        // INSERT OR REPLACE deletes any row with a clashing id or keyword and writes the new one.
        return "INSERT OR REPLACE INTO `SuggestKeyword` (`id`,`keyword`,`normalized_keyword`) VALUES (?,?,?)";
      }
      
      public void bind(SupportSQLiteStatement statement, SuggestKeyword value) {
        // Placeholder 1 gets the id, 2 the keyword and 3 the normalized keyword, matching the
        // column list in createQuery.
        statement.bindLong(1, value.id);
        if (value.keyword == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.keyword);
        }
        if (value.normalizedKeyword == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.normalizedKeyword);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        String _query = "delete from SuggestKeyword where id = ?";
        return _query;
      }
    };
  }
  
  @Override
  public void insert(final SuggestKeyword suggestKeyword) {
    // A blocking write: it throws if called from inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    // The insert commits only once setTransactionSuccessful runs; an exception skips that call,
    // and endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSuggestKeyword.insert(suggestKeyword);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
  
  @Override
  public void bulkInsert(final SuggestKeyword[] suggestKeywords) {
    __db.beginTransaction();
    try {
      // The base class's bulkInsert runs inside this transaction; if it throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back what it wrote inside the
      // transaction.
      super.bulkInsert(suggestKeywords);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
  
  @Override
  public void bulkDelete(final List<Long> ids) {
    __db.beginTransaction();
    try {
      // Same transaction wrapping as bulkInsert: the base bulkDelete's work is kept only if it
      // returns normally.
      super.bulkDelete(ids);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
  
  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // The id is bound before the transaction begins; the statement holds its single placeholder
    // for the id.
    _stmt.bindLong(1, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Handing the statement back lets the next delete reuse it, and this runs even when the
      // delete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }
  
  @Override
  public List<Long> findIdsByNormalizedKeywordForward(final String keywordNormal,
      final List<Long> removeIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select id from SuggestKeyword where normalized_keyword like ");
    _stringBuilder.append("?");
    // The term is followed by '%', so this is a prefix match: for "ab", both "ab" and "abc" match
    // but "cab" does not. A % or _ inside the term still acts as a wildcard, and a null term
    // matches nothing.
    _stringBuilder.append(" || '%' and id not in (");
    // With an empty removeIds the list becomes not in (), which excludes nothing.
    final int _inputSize = removeIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Results run from the highest id down, with at most 40 rows.
    _stringBuilder.append(") order by id desc limit 40");
    final String _sql = _stringBuilder.toString();
    // There is one argument for the term plus one for each excluded id. For example, removeIds [5,
    // 9] gives not in (?,?) and 3 arguments, with 5 and 9 bound at positions 2 and 3.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (keywordNormal == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keywordNormal);
    }
    // The excluded ids start right after the term, at position 2.
    _argIndex = 2;
    for (Long _item : removeIds) {
      // A null entry makes not in yield false or null for every row, so the query returns no ids.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item_1;
        // The id is read from column 0, the only selected column; a SQL NULL becomes a null Long.
        if (_cursor.isNull(0)) {
          _item_1 = null;
        } else {
          _item_1 = _cursor.getLong(0);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
  
  @Override
  public List<Long> findIdsByNormalizedKeyword(final String keywordNormal,
      final List<Long> removeIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The term is wrapped in '%' on both sides, so it matches anywhere in the text: "ab" matches
    // "cab" and "abc" alike.
    _stringBuilder.append("select id from SuggestKeyword where normalized_keyword like '%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%' and id not in (");
    final int _inputSize = removeIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") order by id desc limit 40");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (keywordNormal == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keywordNormal);
    }
    _argIndex = 2;
    for (Long _item : removeIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item_1;
        if (_cursor.isNull(0)) {
          _item_1 = null;
        } else {
          _item_1 = _cursor.getLong(0);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
  
  @Override
  public List<Long> findIdsByKeywordForward(final String keyword) {
    // A prefix match on the raw keyword with no exclusion list, so the SQL text is fixed and needs
    // only one argument.
    final String _sql = "select id from SuggestKeyword where keyword like ? || '%' order by id desc limit 40";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (keyword == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
  
  @Override
  public List<Long> findIdsByKeyword(final String keyword, final List<Long> removeIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // A contains match on the raw keyword column, built like findIdsByNormalizedKeyword but
    // without normalization.
    _stringBuilder.append("select id from SuggestKeyword where keyword like '%' || ");
    _stringBuilder.append("?");
    _stringBuilder.append(" || '%' and id not in (");
    final int _inputSize = removeIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") order by id desc limit 40");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (keyword == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword);
    }
    _argIndex = 2;
    for (Long _item : removeIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item_1;
        if (_cursor.isNull(0)) {
          _item_1 = null;
        } else {
          _item_1 = _cursor.getLong(0);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
  
  @Override
  public long getMaxId() {
    final String _sql = "select id from SuggestKeyword order by id desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // An empty table has no first row, so 0 is returned.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
  
  /**
   * No type converters are needed, since the columns are a long and two strings.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
