/*
 * Implements KeywordDao on the Keyword table by binding values into SQL statements. Inserts go
 * through an INSERT OR REPLACE adapter, and single deletes reuse one shared prepared statement.
 * Reads open cursors that are closed, and queries that are released, in finally blocks. bulkInsert
 * and bulkDelete wrap the superclass versions in one transaction, so a list is applied all
 * together or not at all. findByHash matches raw hash bytes exactly against the BLOB keyword
 * column.
 */
package com.norbemex.sdk.db;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class KeywordDao_Impl extends KeywordDao {
  // Every statement and transaction in this DAO runs through this database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Keyword> __insertionAdapterOfKeyword;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public KeywordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKeyword = new EntityInsertionAdapter<Keyword>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so that SQLite assigns a fresh AUTOINCREMENT id;
        // for example, new Keyword() with id 0 gets a new id, while id 5 writes row 5. OR REPLACE
        // also removes any other row holding the same keyword bytes, since that column is UNIQUE.
        return "INSERT OR REPLACE INTO `Keyword` (`id`,`keyword`) VALUES (nullif(?, 0),?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final Keyword entity) {
        // The id is bound even when it is 0, because nullif in the SQL handles that case.
        statement.bindLong(1, entity.id);
        if (entity.keyword == null) {
          statement.bindNull(2);
        } else {
          statement.bindBlob(2, entity.keyword);
        }
      }
    };
    // Compiled once and reused; delete acquires it, binds the id, and releases it when done.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM Keyword WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Keyword keyword) {
    // Rejects this blocking call when a suspending transaction is active for the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfKeyword.insert(keyword);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void bulkInsert(final List<Keyword> keywords) {
    // Every row the superclass inserts joins this one transaction, so an exception partway rolls
    // back the rows already written.
    __db.beginTransaction();
    try {
      super.bulkInsert(keywords);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void bulkDelete(final List<Long> ids) {
    // Deletes run in one transaction, so a failure leaves every id in place.
    __db.beginTransaction();
    try {
      super.bulkDelete(ids);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts, and is released in
    // the outer finally even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public long getMaxId() {
    // MAX on an empty table still returns one row holding NULL, so moveToFirst succeeds and the
    // result comes from getLong on that value; the else branch covers only a cursor with no rows.
    final String _sql = "SELECT MAX(id) FROM Keyword";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Keyword> findByHash(final List<byte[]> hashes, final int limit) {
    // Builds one placeholder per hash, then LIMIT. For example, 3 hashes give IN (?,?,?) LIMIT ?,
    // with 4 arguments and the limit bound at index 4. An empty list gives IN (), which matches
    // nothing.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM Keyword WHERE keyword IN (");
    final int _inputSize = hashes.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") LIMIT ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (byte[] _item : hashes) {
      // A null hash binds NULL, which is never equal to anything under IN, so it matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindBlob(_argIndex, _item);
      }
      _argIndex++;
    }
    // The limit always takes the slot after the last hash, whatever the loop did.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "keyword");
      // The list is pre-sized from the cursor's row count, which is at most the bound limit.
      final List<Keyword> _result = new ArrayList<Keyword>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Keyword _item_1 = new Keyword();
        _item_1.id = _cursor.getLong(_cursorIndexOfId);
        // A stored NULL keyword comes back as null rather than as an empty array.
        if (_cursor.isNull(_cursorIndexOfKeyword)) {
          _item_1.keyword = null;
        } else {
          _item_1.keyword = _cursor.getBlob(_cursorIndexOfKeyword);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Keyword's BLOB column maps directly to byte[], so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
