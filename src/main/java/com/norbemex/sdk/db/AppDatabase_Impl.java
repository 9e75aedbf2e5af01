/*
 * Opens and maintains a schema-version-6 database holding SuggestAdInfo and Animation rows. Its
 * RoomOpenHelper delegate creates both tables, drops them on destructive migration, and compares
 * their live schema with fixed expectations. On each open the delegate hands the database to the
 * RoomDatabase and starts invalidation tracking over the same two tables. The AnimationDao and
 * SuggestAdInfoDao implementations are built lazily and shared through volatile fields guarded by
 * double-checked locking. clearAllTables deletes every row of both tables in one transaction, then
 * checkpoints the WAL and vacuums when no outer transaction remains.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so that a DAO published inside animationDao's synchronized block is visible to
  // threads that read it without the lock.
  private volatile AnimationDao _animationDao;

  // Cached the same way as _animationDao, and filled by suggestAdInfoDao.
  private volatile SuggestAdInfoDao _suggestAdInfoDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 6 is the schema version checked against the file's stored version. The trailing hash
    // strings are the identity hashes accepted when room_master_table is compared on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so a row keeps whatever id it
        // was inserted with. With SuggestAdInfoDao.insertOrUpdate using REPLACE, an insert with an
        // existing id overwrites that row. Only id and isAd are NOT NULL; the URL and keyword
        // columns accept null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `SuggestAdInfo` (`id` INTEGER NOT NULL, `clickUrl` TEXT, `impUrl` TEXT, `iconUrl` TEXT, `bundleId` TEXT, `showKeyword` TEXT, `inputKeyword` TEXT, `isAd` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Animation also keys on a caller-visible id. type and is_preset are NOT NULL integers,
        // while keyword and image_pathes may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Animation` (`id` INTEGER NOT NULL, `keyword` TEXT, `type` INTEGER NOT NULL, `image_pathes` TEXT, `is_preset` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This row must carry the same identity hash passed to RoomOpenHelper below, or later
        // opens of this file fail the identity check.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5f1d0e3a7c9b2e4d6a8f0b1c3d5e7f90')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the two entity tables are dropped; room_master_table stays, and its row is
        // rewritten when the tables are created again.
        db.execSQL("DROP TABLE IF EXISTS `SuggestAdInfo`");
        db.execSQL("DROP TABLE IF EXISTS `Animation`");
        // The callback list is copied to a local, so it cannot change to null between the check
        // and the loop.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // This runs after createAllTables on a fresh file, so user onCreate callbacks already see
        // both tables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database must be stored and invalidation tracking started before user onOpen
        // callbacks run, so that queries and observers in those callbacks work against this
        // connection.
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
        // FTS sync triggers are removed before migrations; no FTS table is declared in this
        // schema.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs rebuilding after migration, because there are no FTS triggers or views to
      // restore.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected SuggestAdInfo shape: eight columns, with id as primary key position 1 and isAd
        // the only other not-null column, and no foreign keys or indices. Renaming a column or
        // changing its type or nullability breaks the match.
        final HashMap<String, TableInfo.Column> _columnsSuggestAdInfo = new HashMap<String, TableInfo.Column>(8);
        _columnsSuggestAdInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuggestAdInfo.put("clickUrl", new TableInfo.Column("clickUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuggestAdInfo.put("impUrl", new TableInfo.Column("impUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuggestAdInfo.put("iconUrl", new TableInfo.Column("iconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuggestAdInfo.put("bundleId", new TableInfo.Column("bundleId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuggestAdInfo.put("showKeyword", new TableInfo.Column("showKeyword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuggestAdInfo.put("inputKeyword", new TableInfo.Column("inputKeyword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSuggestAdInfo.put("isAd", new TableInfo.Column("isAd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSuggestAdInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSuggestAdInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSuggestAdInfo = new TableInfo("SuggestAdInfo", _columnsSuggestAdInfo, _foreignKeysSuggestAdInfo, _indicesSuggestAdInfo);
        // The live schema is read from the file and compared. The first mismatching table returns
        // a failure with both descriptions, so Animation is validated only once SuggestAdInfo
        // matches.
        final TableInfo _existingSuggestAdInfo = TableInfo.read(db, "SuggestAdInfo");
        if (!_infoSuggestAdInfo.equals(_existingSuggestAdInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "SuggestAdInfo(com.norbemex.sdk.db.SuggestAdInfo).\n"
                  + " Expected:\n" + _infoSuggestAdInfo + "\n"
                  + " Found:\n" + _existingSuggestAdInfo);
        }
        // Expected Animation shape: five columns, with id, type and is_preset not null, and
        // keyword and image_pathes nullable TEXT.
        final HashMap<String, TableInfo.Column> _columnsAnimation = new HashMap<String, TableInfo.Column>(5);
        _columnsAnimation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnimation.put("keyword", new TableInfo.Column("keyword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnimation.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnimation.put("image_pathes", new TableInfo.Column("image_pathes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnimation.put("is_preset", new TableInfo.Column("is_preset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnimation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnimation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnimation = new TableInfo("Animation", _columnsAnimation, _foreignKeysAnimation, _indicesAnimation);
        final TableInfo _existingAnimation = TableInfo.read(db, "Animation");
        if (!_infoAnimation.equals(_existingAnimation)) {
          return new RoomOpenHelper.ValidationResult(false, "Animation(com.norbemex.sdk.db.Animation).\n"
                  + " Expected:\n" + _infoAnimation + "\n"
                  + " Found:\n" + _existingAnimation);
        }
        // Reached only when both tables match exactly.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5f1d0e3a7c9b2e4d6a8f0b1c3d5e7f90", "c2a4e6f8091b3d5f7a9c1e3b5d7f9a0b");
    // The context and name come from the Room configuration, and the helper factory supplied there
    // builds the actual SQLite helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so observers are notified only through the two named
    // tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "SuggestAdInfo","Animation");
  }

  @Override
  public void clearAllTables() {
    // This blocks on deletes and a VACUUM, so it throws on the main thread unless main-thread
    // queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `SuggestAdInfo`");
      _db.execSQL("DELETE FROM `Animation`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL is flushed into the main database file first, so the VACUUM that follows works on
      // the complete data.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is not allowed inside a transaction, so it is skipped when this call ran nested
      // inside an outer one that endTransaction left open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Tells Room which converter classes each DAO needs, so missing converters can be reported
    // when the database is built.
    _typeConvertersMap.put(AnimationDao.class, AnimationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SuggestAdInfoDao.class, SuggestAdInfoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations are declared, so both collections are always
    // empty.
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
  public AnimationDao animationDao() {
    // Double-checked locking: the fast path avoids the lock, and the recheck inside it ensures
    // only one AnimationDao_Impl is ever stored.
    if (_animationDao != null) {
      return _animationDao;
    } else {
      synchronized(this) {
        if(_animationDao == null) {
          _animationDao = new AnimationDao_Impl(this);
        }
        return _animationDao;
      }
    }
  }

  @Override
  public SuggestAdInfoDao suggestAdInfoDao() {
    // Same pattern as animationDao, guarded by the same monitor.
    if (_suggestAdInfoDao != null) {
      return _suggestAdInfoDao;
    } else {
      synchronized(this) {
        if(_suggestAdInfoDao == null) {
          _suggestAdInfoDao = new SuggestAdInfoDao_Impl(this);
        }
        return _suggestAdInfoDao;
      }
    }
  }
}
