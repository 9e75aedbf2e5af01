/*
 * Stores and reads suggestion ad rows in the SuggestAdInfo table through Room. The constructor
 * builds one insertion adapter that maps each SuggestAdInfo field to a placeholder of an INSERT OR
 * REPLACE statement, and insertOrUpdate runs that adapter inside a transaction on Room's coroutine
 * executor. selectSuggestAds blocks on the calling thread. getAllSuggestAdInfos and
 * deleteNotInList run through CoroutinesRoom and hand their results to the given continuation.
 * Both read paths turn cursor rows back into SuggestAdInfo objects with the same column mapping,
 * reading the boolean from an integer column.
 */
package com.norbemex.sdk.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;
import kotlin.Unit;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class SuggestAdInfoDao_Impl implements SuggestAdInfoDao {
  /**
   * Database that every query, compiled statement and transaction here runs against; the insertion
   * adapter is built on it too.
   */
  private final RoomDatabase __db;
  
  /**
   * Built once in the constructor and reused by each insert; it compiles the SQL from createQuery
   * and fills it through bind.
   */
  private final EntityInsertionAdapter<SuggestAdInfo> __insertionAdapterOfSuggestAdInfo;
  
  public SuggestAdInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSuggestAdInfo = new EntityInsertionAdapter<SuggestAdInfo>(__db) {
      public String createQuery() {
        // With OR REPLACE, a row that conflicts with the new one is deleted before the new values
        // are written, so insertOrUpdate overwrites instead of failing.
        return "INSERT OR REPLACE INTO `SuggestAdInfo` (`id`,`clickUrl`,`impUrl`,`iconUrl`,`bundleId`,`showKeyword`,`inputKeyword`,`isAd`) VALUES (?,?,?,?,?,?,?,?)";
      }
      
      // Placeholder numbers follow the column list in createQuery: id is 1, the six string columns
      // are 2 through 7, and isAd is 8. Each nullable string goes through bindNull, because
      // bindString is not meant for null.
      public void bind(SupportSQLiteStatement statement, SuggestAdInfo value) {
        statement.bindLong(1, value.getId());
        if (value.getClickUrl() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getClickUrl());
        }
        if (value.getImpUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getImpUrl());
        }
        if (value.getIconUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getIconUrl());
        }
        if (value.getBundleId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getBundleId());
        }
        if (value.getShowKeyword() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getShowKeyword());
        }
        if (value.getInputKeyword() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getInputKeyword());
        }
        int _tmp;
        // SQLite has no boolean type, so isAd is stored as 1 for true and 0 for false.
        _tmp = value.isAd() ? 1 : 0;
        statement.bindLong(8, _tmp);
      }
    };
  }
  
  @Override
  public Object insertOrUpdate(final SuggestAdInfo info, Continuation<? super Long> $completion) {
    // The true flag makes Room run the callable in its transaction context on its own executor, so
    // the caller suspends instead of blocking.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
          @Override
          public Long call() throws Exception {
            // The insert commits only after setTransactionSuccessful; if insertAndReturnId throws,
            // that call is skipped and endTransaction rolls the insert back.
            __db.beginTransaction();
            try {
              // The returned value is the row id SQLite reports for the written row, boxed as a
              // Long for the continuation.
              Long _result = __insertionAdapterOfSuggestAdInfo.insertAndReturnId(info);
              __db.setTransactionSuccessful();
              return _result;
            } finally {
              __db.endTransaction();
            }
          }
        }, $completion);
  }
  
  @Override
  public List<SuggestAdInfo> selectSuggestAds(String keyword) {
    // No wildcards are added, so LIKE compares inputKeyword with the whole keyword,
    // case-insensitive for ASCII letters; a % or _ inside keyword still acts as a wildcard. A null
    // keyword makes LIKE yield null, so the list comes back empty.
    final String _sql = "SELECT * FROM SuggestAdInfo WHERE inputKeyword LIKE ?";
    // Takes a pooled query object sized for one argument; the finally block must release it so the
    // pool gets it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (keyword == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword);
    }
    // Throws if called from inside a suspending Room transaction, since this blocking read would
    // run outside that transaction's context.
    __db.assertNotSuspendingTransaction();
    // No cancellation signal is passed, so the query runs to completion on the caller's thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws here
      // instead of reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfClickUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "clickUrl");
      final int _cursorIndexOfImpUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "impUrl");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfBundleId = CursorUtil.getColumnIndexOrThrow(_cursor, "bundleId");
      final int _cursorIndexOfShowKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "showKeyword");
      final int _cursorIndexOfInputKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "inputKeyword");
      final int _cursorIndexOfIsAd = CursorUtil.getColumnIndexOrThrow(_cursor, "isAd");
      // Sized to the row count so the list never grows while it fills.
      final List<SuggestAdInfo> _result = new ArrayList<SuggestAdInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SuggestAdInfo _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpClickUrl;
        // Each string column is checked with isNull first, so a SQL NULL becomes a Java null in
        // the built object.
        if (_cursor.isNull(_cursorIndexOfClickUrl)) {
          _tmpClickUrl = null;
        } else {
          _tmpClickUrl = _cursor.getString(_cursorIndexOfClickUrl);
        }
        final String _tmpImpUrl;
        if (_cursor.isNull(_cursorIndexOfImpUrl)) {
          _tmpImpUrl = null;
        } else {
          _tmpImpUrl = _cursor.getString(_cursorIndexOfImpUrl);
        }
        final String _tmpIconUrl;
        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
          _tmpIconUrl = null;
        } else {
          _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        }
        final String _tmpBundleId;
        if (_cursor.isNull(_cursorIndexOfBundleId)) {
          _tmpBundleId = null;
        } else {
          _tmpBundleId = _cursor.getString(_cursorIndexOfBundleId);
        }
        final String _tmpShowKeyword;
        if (_cursor.isNull(_cursorIndexOfShowKeyword)) {
          _tmpShowKeyword = null;
        } else {
          _tmpShowKeyword = _cursor.getString(_cursorIndexOfShowKeyword);
        }
        final String _tmpInputKeyword;
        if (_cursor.isNull(_cursorIndexOfInputKeyword)) {
          _tmpInputKeyword = null;
        } else {
          _tmpInputKeyword = _cursor.getString(_cursorIndexOfInputKeyword);
        }
        final boolean _tmpIsAd;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsAd);
        // Any non-zero value reads as true: a stored 0 gives false, and 1 or 2 both give true.
        _tmpIsAd = _tmp != 0;
        _item = new SuggestAdInfo(_tmpId,_tmpClickUrl,_tmpImpUrl,_tmpIconUrl,_tmpBundleId,_tmpShowKeyword,_tmpInputKeyword,_tmpIsAd);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
  
  @Override
  public Object getAllSuggestAdInfos(Continuation<? super List<SuggestAdInfo>> $completion) throws Exception {
    final String _sql = "SELECT * FROM SuggestAdInfo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is shared with the query below, so cancelling the calling coroutine can abort a
    // running read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // False means no transaction: Room runs this single read on its query executor and resumes the
    // continuation with the list.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SuggestAdInfo>>() {
          @Override
          public List<SuggestAdInfo> call() throws Exception {
            // The row mapping below matches selectSuggestAds column for column, so a schema change
            // to SuggestAdInfo must be made in both places.
            final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
            try {
              final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
              final int _cursorIndexOfClickUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "clickUrl");
              final int _cursorIndexOfImpUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "impUrl");
              final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
              final int _cursorIndexOfBundleId = CursorUtil.getColumnIndexOrThrow(_cursor, "bundleId");
              final int _cursorIndexOfShowKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "showKeyword");
              final int _cursorIndexOfInputKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "inputKeyword");
              final int _cursorIndexOfIsAd = CursorUtil.getColumnIndexOrThrow(_cursor, "isAd");
              final List<SuggestAdInfo> _result = new ArrayList<SuggestAdInfo>(_cursor.getCount());
              while(_cursor.moveToNext()) {
                final SuggestAdInfo _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpClickUrl;
                if (_cursor.isNull(_cursorIndexOfClickUrl)) {
                  _tmpClickUrl = null;
                } else {
                  _tmpClickUrl = _cursor.getString(_cursorIndexOfClickUrl);
                }
                final String _tmpImpUrl;
                if (_cursor.isNull(_cursorIndexOfImpUrl)) {
                  _tmpImpUrl = null;
                } else {
                  _tmpImpUrl = _cursor.getString(_cursorIndexOfImpUrl);
                }
                final String _tmpIconUrl;
                if (_cursor.isNull(_cursorIndexOfIconUrl)) {
                  _tmpIconUrl = null;
                } else {
                  _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
                }
                final String _tmpBundleId;
                if (_cursor.isNull(_cursorIndexOfBundleId)) {
                  _tmpBundleId = null;
                } else {
                  _tmpBundleId = _cursor.getString(_cursorIndexOfBundleId);
                }
                final String _tmpShowKeyword;
                if (_cursor.isNull(_cursorIndexOfShowKeyword)) {
                  _tmpShowKeyword = null;
                } else {
                  _tmpShowKeyword = _cursor.getString(_cursorIndexOfShowKeyword);
                }
                final String _tmpInputKeyword;
                if (_cursor.isNull(_cursorIndexOfInputKeyword)) {
                  _tmpInputKeyword = null;
                } else {
                  _tmpInputKeyword = _cursor.getString(_cursorIndexOfInputKeyword);
                }
                final boolean _tmpIsAd;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsAd);
                _tmpIsAd = _tmp != 0;
                _item = new SuggestAdInfo(_tmpId,_tmpClickUrl,_tmpImpUrl,_tmpIconUrl,_tmpBundleId,_tmpShowKeyword,_tmpInputKeyword,_tmpIsAd);
                _result.add(_item);
              }
              return _result;
            } finally {
              _cursor.close();
              // The statement is released here, after the read inside the callable, because it was
              // acquired before execute was called.
              _statement.release();
            }
          }
        }, $completion);
  }
  
  @Override
  public Object deleteNotInList(final List<Long> candidateIds, Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
          @Override
          public Unit call() throws Exception {
            final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
            // The id list becomes one placeholder per element, so the SQL text is rebuilt on every
            // call; for example, three ids give NOT IN (?,?,?).
            _stringBuilder.append("DELETE FROM SuggestAdInfo WHERE id NOT IN (");
            final int _inputSize = candidateIds.size();
            // An empty list writes no placeholders, giving NOT IN (). SQLite accepts that and
            // treats it as true for every row, so every row is deleted.
            StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
            _stringBuilder.append(")");
            final String _sql = _stringBuilder.toString();
            // Compiled directly rather than taken from a pool, because the placeholder count
            // changes from call to call.
            final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
            int _argIndex = 1;
            for (Long _item : candidateIds) {
              // A null entry makes NOT IN yield false or null for every row, so nothing is
              // deleted.
              if (_item == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindLong(_argIndex, _item);
              }
              _argIndex++;
            }
            // The transaction starts after binding, and the delete commits only if
            // executeUpdateDelete returns normally.
            __db.beginTransaction();
            try {
              _stmt.executeUpdateDelete();
              __db.setTransactionSuccessful();
              return Unit.INSTANCE;
            } finally {
              __db.endTransaction();
            }
          }
        }, $completion);
  }
  
  /**
   * No type converters are needed, since every column maps to a long, a string or a boolean held
   * as an integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
