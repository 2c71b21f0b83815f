/*
 * Implements the app's Room database over two tables, Ticket and TicketSyncItem, at schema version
 * 2. createOpenHelper sets up a RoomOpenHelper whose delegate creates, drops and validates the
 * tables. Its onOpen hook stores the open database and starts change tracking for the two tables
 * named in createInvalidationTracker. clearAllTables empties both tables in one transaction. The
 * two accessors each lazily build one DAO that shares this database instance.
 */
package com.privevex.qrevent.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.privevex.qrevent.database.dao.TicketSyncItemDAO;
import com.privevex.qrevent.database.dao.TicketSyncItemDAO_Impl;
import com.privevex.qrevent.database.dao.TicketsDAO;
import com.privevex.qrevent.database.dao.TicketsDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Written only under the lock in ticketsDAO; volatile so that a thread which sees it non-null
   * outside the lock also sees a fully built DAO.
   */
  private volatile TicketsDAO _ticketsDAO;

  private volatile TicketSyncItemDAO _ticketSyncItemDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version; RoomOpenHelper compares it with the stored version to choose
    // between creating, migrating or simply opening the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Ticket is keyed on a caller-supplied id with no autoincrement, while TicketSyncItem
        // below uses AUTOINCREMENT so new queue rows get fresh ids; every other column is nullable
        // TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Ticket` (`id` INTEGER NOT NULL, `ticket_qr_code` TEXT, `color_name` TEXT, `color_name_ch` TEXT, `color_code` TEXT, `ticket_used_date` TEXT, `staff_name` TEXT, `staff_email` TEXT, `ticket_added_time` TEXT, `expiry_date` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TicketSyncItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `staff_email` TEXT, `staff_name` TEXT, `ticket_qr_code` TEXT, `ticket_used_date` TEXT, `mExpiryDate` TEXT)");
        // The row with id 42 holds the schema identity hash, which RoomOpenHelper reads back on
        // later opens to check that the file's schema matches this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"47f503ac04d68e202db22c8af4415f24\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two entity tables; room_master_table stays, and createAllTables
        // overwrites its row with INSERT OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `Ticket`");
        _db.execSQL("DROP TABLE IF EXISTS `TicketSyncItem`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored first so that the invalidation tracker and the callbacks below reach a live
        // database through this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Rebuilds the expected schema by hand: each Column takes a name, SQL type, not-null flag
        // and primary-key position, so id is NOT NULL at key position 1 and the rest are nullable
        // at position 0.
        final HashMap<String, TableInfo.Column> _columnsTicket = new HashMap<String, TableInfo.Column>(10);
        _columnsTicket.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTicket.put("ticket_qr_code", new TableInfo.Column("ticket_qr_code", "TEXT", false, 0));
        _columnsTicket.put("color_name", new TableInfo.Column("color_name", "TEXT", false, 0));
        _columnsTicket.put("color_name_ch", new TableInfo.Column("color_name_ch", "TEXT", false, 0));
        _columnsTicket.put("color_code", new TableInfo.Column("color_code", "TEXT", false, 0));
        _columnsTicket.put("ticket_used_date", new TableInfo.Column("ticket_used_date", "TEXT", false, 0));
        _columnsTicket.put("staff_name", new TableInfo.Column("staff_name", "TEXT", false, 0));
        _columnsTicket.put("staff_email", new TableInfo.Column("staff_email", "TEXT", false, 0));
        _columnsTicket.put("ticket_added_time", new TableInfo.Column("ticket_added_time", "TEXT", false, 0));
        _columnsTicket.put("expiry_date", new TableInfo.Column("expiry_date", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTicket = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTicket = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTicket = new TableInfo("Ticket", _columnsTicket, _foreignKeysTicket, _indicesTicket);
        final TableInfo _existingTicket = TableInfo.read(_db, "Ticket");
        // Any difference from the schema read back after a migration, such as a missing column or
        // a changed type, aborts the open and puts both descriptions in the message.
        if (! _infoTicket.equals(_existingTicket)) {
          throw new IllegalStateException("Migration didn't properly handle Ticket(com.privevex.qrevent.database.entities.Ticket).\n"
                  + " Expected:\n" + _infoTicket + "\n"
                  + " Found:\n" + _existingTicket);
        }
        final HashMap<String, TableInfo.Column> _columnsTicketSyncItem = new HashMap<String, TableInfo.Column>(6);
        _columnsTicketSyncItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTicketSyncItem.put("staff_email", new TableInfo.Column("staff_email", "TEXT", false, 0));
        _columnsTicketSyncItem.put("staff_name", new TableInfo.Column("staff_name", "TEXT", false, 0));
        _columnsTicketSyncItem.put("ticket_qr_code", new TableInfo.Column("ticket_qr_code", "TEXT", false, 0));
        _columnsTicketSyncItem.put("ticket_used_date", new TableInfo.Column("ticket_used_date", "TEXT", false, 0));
        _columnsTicketSyncItem.put("mExpiryDate", new TableInfo.Column("mExpiryDate", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTicketSyncItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTicketSyncItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTicketSyncItem = new TableInfo("TicketSyncItem", _columnsTicketSyncItem, _foreignKeysTicketSyncItem, _indicesTicketSyncItem);
        final TableInfo _existingTicketSyncItem = TableInfo.read(_db, "TicketSyncItem");
        if (! _infoTicketSyncItem.equals(_existingTicketSyncItem)) {
          throw new IllegalStateException("Migration didn't properly handle TicketSyncItem(com.privevex.qrevent.database.entities.TicketSyncItem).\n"
                  + " Expected:\n" + _infoTicketSyncItem + "\n"
                  + " Found:\n" + _existingTicketSyncItem);
        }
      }
    }, "47f503ac04d68e202db22c8af4415f24", "4612859c14a826b9153f12d2cbc74479");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration builds the real helper, and the callback above runs when
    // that helper opens the file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two tables are observed; writes to them mark observers stale so that query
    // results can refresh.
    return new InvalidationTracker(this, "Ticket","TicketSyncItem");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, checkpoint and VACUUM below
    // block on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes commit or roll back together; their order does not matter because neither
      // table has foreign keys.
      _db.execSQL("DELETE FROM `Ticket`");
      _db.execSQL("DELETE FROM `TicketSyncItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction even if a delete threw. The FULL checkpoint copies WAL pages
      // into the main file, and VACUUM then compacts it. VACUUM is skipped while an outer
      // transaction is still open, because SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TicketsDAO ticketsDAO() {
    if (_ticketsDAO != null) {
      return _ticketsDAO;
    } else {
      synchronized(this) {
        // Checked again under the lock so that two threads which both saw null build only one
        // instance.
        if(_ticketsDAO == null) {
          _ticketsDAO = new TicketsDAO_Impl(this);
        }
        return _ticketsDAO;
      }
    }
  }

  @Override
  public TicketSyncItemDAO ticketSyncItemDAO() {
    if (_ticketSyncItemDAO != null) {
      return _ticketSyncItemDAO;
    } else {
      synchronized(this) {
        if(_ticketSyncItemDAO == null) {
          _ticketSyncItemDAO = new TicketSyncItemDAO_Impl(this);
        }
        return _ticketSyncItemDAO;
      }
    }
  }
}
