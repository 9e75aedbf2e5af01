package com.norbemex.sdk.db;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnimationDao_Impl extends AnimationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Animation> __insertionAdapterOfAnimation;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public AnimationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnimation = new EntityInsertionAdapter<Animation>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `Animation` (`id`,`keyword`,`type`,`image_pathes`,`is_preset`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final Animation entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getKeyword() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getKeyword());
        }
        statement.bindLong(3, entity.getType());
        if (entity.getImagePaths() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getImagePaths());
        }
        final int _tmp = entity.isPreset() ? 1 : 0;
        statement.bindLong(5, _tmp);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM Animation WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Animation animation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAnimation.insert(animation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void bulkInsert(final List<Animation> animations) {
    __db.beginTransaction();
    try {
      super.bulkInsert(animations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void bulkDelete(final long[] ids) {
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
    final String _sql = "SELECT MAX(id) FROM Animation WHERE NOT is_preset";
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
  public List<Animation> findByKeyword(final String keyword) {
    final String _sql = "SELECT id,type,image_pathes FROM Animation WHERE keyword LIKE ? GROUP BY id";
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
      return __readAnimations(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Animation> findPresetWithId(final long[] id) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT id,type,image_pathes FROM Animation WHERE id in (");
    final int _inputSize = id.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND is_preset");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (long _item : id) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __readAnimations(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Animation> findPreset(final long offset) {
    final String _sql = "SELECT id,type,image_pathes FROM Animation WHERE is_preset GROUP BY id LIMIT 12 OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return __readAnimations(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private List<Animation> __readAnimations(final Cursor _cursor) {
    final int _cursorIndexOfId = 0;
    final int _cursorIndexOfType = 1;
    final int _cursorIndexOfImagePaths = 2;
    final List<Animation> _result = new ArrayList<Animation>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Animation _item = new Animation();
      _item.setId(_cursor.getLong(_cursorIndexOfId));
      _item.setType(_cursor.getInt(_cursorIndexOfType));
      if (_cursor.isNull(_cursorIndexOfImagePaths)) {
        _item.setImagePaths(null);
      } else {
        _item.setImagePaths(_cursor.getString(_cursorIndexOfImagePaths));
      }
      _result.add(_item);
    }
    return _result;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
