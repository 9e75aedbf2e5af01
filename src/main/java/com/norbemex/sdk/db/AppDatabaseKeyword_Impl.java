/*
 * Builds the SQLite open helper for a keyword store at schema version 2, with a RoomOpenHelper
 * delegate that creates, drops and validates the Keyword and SuggestKeyword tables. On each open
 * the delegate stores the database on the RoomDatabase and starts invalidation tracking over the
 * same two tables. DAO objects are created lazily, once per database instance, using
 * double-checked locking on volatile fields. clearAllTables empties both tables in one
 * transaction, then checkpoints the WAL and vacuums the file when no outer transaction is still
 * open.
 */
package com.norbemex.sdk.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabaseKeyword_Impl extends AppDatabaseKeyword {
  // Volatile, so that a DAO written inside the synchronized block in suggestKeywordDao is fully
  // visible to threads that read the field without taking the lock.
  private volatile SuggestKeywordDao _suggestKeywordDao;

  // Cached the same way as _suggestKeywordDao, and filled by keywordDao.
  private volatile KeywordDao _keywordDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 2 is the schema version, which RoomOpenHelper compares with the version stored in the
    // file to choose between create, migrate or destructive drop. The two hash strings at the end
    // are checked against the identity hash stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // keyword is a UNIQUE BLOB, so two rows can never hold the same bytes; with
        // KeywordDao_Impl's INSERT OR REPLACE, inserting bytes that already exist deletes the old
        // row and writes a new one.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Keyword` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,`keyword` BLOB UNIQUE)");
        // keyword is unique here, but normalized_keyword is not; lookups on normalized_keyword use
        // the separate non-unique index created next.
        db.execSQL("CREATE TABLE IF NOT EXISTS `SuggestKeyword` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,`keyword` TEXT UNIQUE,`normalized_keyword` TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_SuggestKeyword_normalized_keyword` ON `SuggestKeyword` (`normalized_keyword`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema identity hash, which must equal the first hash passed to
        // RoomOpenHelper, or opening an existing file fails the identity check.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b3e5a7c1d2f4e6a8c0b2d4f6a8e0c13')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used for destructive migration; room_master_table is kept and its row is rewritten when
        // createAllTables runs again.
        db.execSQL("DROP TABLE IF EXISTS `Keyword`");
        db.execSQL("DROP TABLE IF EXISTS `SuggestKeyword`");
        // mCallbacks is read once into a local, so it cannot turn null between the null check and
        // the loop.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The opened database is stored and the invalidation tracker is set up before any user
        // onOpen callback runs, so those callbacks already see a working tracker.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Room's FTS sync triggers are dropped before migrations run; neither table defined here
        // is an FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected Keyword shape: id is a not-null INTEGER in primary key position 1, and keyword
        // is a nullable BLOB with no foreign keys or declared indices. Any difference in name,
        // type, nullability or key position fails the check.
        final HashMap<String, TableInfo.Column> _columnsKeyword = new HashMap<String, TableInfo.Column>(2);
        _columnsKeyword.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKeyword.put("keyword", new TableInfo.Column("keyword", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKeyword = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKeyword = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKeyword = new TableInfo("Keyword", _columnsKeyword, _foreignKeysKeyword, _indicesKeyword);
        // TableInfo.read takes the live schema from the file. On a mismatch the method returns at
        // once with both descriptions, so SuggestKeyword is checked only after Keyword matches.
        final TableInfo _existingKeyword = TableInfo.read(db, "Keyword");
        if (!_infoKeyword.equals(_existingKeyword)) {
          return new RoomOpenHelper.ValidationResult(false, "Keyword(com.norbemex.sdk.db.Keyword).\n"
                  + " Expected:\n" + _infoKeyword + "\n"
                  + " Found:\n" + _existingKeyword);
        }
        // SuggestKeyword expects three columns with only id not null, plus exactly one non-unique
        // ascending index on normalized_keyword under the name used in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsSuggestKeyword = new HashMap<String, TableInfo.Column>(3);
        _columnsSuggestKeyword.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuggestKeyword.put("keyword", new TableInfo.Column("keyword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuggestKeyword.put("normalized_keyword", new TableInfo.Column("normalized_keyword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSuggestKeyword = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSuggestKeyword = new HashSet<TableInfo.Index>(1);
        _indicesSuggestKeyword.add(new TableInfo.Index("index_SuggestKeyword_normalized_keyword", false, Arrays.asList("normalized_keyword"), Arrays.asList("ASC")));
        final TableInfo _infoSuggestKeyword = new TableInfo("SuggestKeyword", _columnsSuggestKeyword, _foreignKeysSuggestKeyword, _indicesSuggestKeyword);
        final TableInfo _existingSuggestKeyword = TableInfo.read(db, "SuggestKeyword");
        if (!_infoSuggestKeyword.equals(_existingSuggestKeyword)) {
          return new RoomOpenHelper.ValidationResult(false, "SuggestKeyword(com.norbemex.sdk.db.SuggestKeyword).\n"
                  + " Expected:\n" + _infoSuggestKeyword + "\n"
                  + " Found:\n" + _existingSuggestKeyword);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9b3e5a7c1d2f4e6a8c0b2d4f6a8e0c13", "1e3c5a7b9d0f2a4c6e8b0d2f4a6c8e57");
    // The context and file name come from the Room configuration; a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty and only the two named
    // tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Keyword","SuggestKeyword");
  }

  @Override
  public void clearAllTables() {
    // This throws on the main thread unless main-thread queries were allowed, because the deletes
    // and the VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Keyword`");
      _db.execSQL("DELETE FROM `SuggestKeyword`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A FULL checkpoint moves WAL content into the main file before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction; if this call was nested in an outer transaction,
      // that transaction is still open after endTransaction, and the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO to the converter classes it requires, so Room can check that each one was
    // supplied; KeywordDao_Impl reports none.
    _typeConvertersMap.put(SuggestKeywordDao.class, SuggestKeywordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(KeywordDao.class, KeywordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the list below are always empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public SuggestKeywordDao suggestKeywordDao() {
    // The unlocked read covers the common case; the second check inside the lock stops two racing
    // threads from each building a DAO.
    if (_suggestKeywordDao != null) {
      return _suggestKeywordDao;
    } else {
      synchronized(this) {
        if(_suggestKeywordDao == null) {
          _suggestKeywordDao = new SuggestKeywordDao_Impl(this);
        }
        return _suggestKeywordDao;
      }
    }
  }

  @Override
  public KeywordDao keywordDao() {
    // Same double-checked pattern as suggestKeywordDao, locking on this database object.
    if (_keywordDao != null) {
      return _keywordDao;
    } else {
      synchronized(this) {
        if(_keywordDao == null) {
          _keywordDao = new KeywordDao_Impl(this);
        }
        return _keywordDao;
      }
    }
  }
}
