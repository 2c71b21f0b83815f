/*
 * Implements TicketSyncItemDAO against the shared RoomDatabase. The constructor prepares three
 * reusable pieces: an insert adapter, a delete-by-id adapter and a shared clear-queue statement.
 * Each write method wraps one of these pieces in a transaction. The two reads build a
 * RoomSQLiteQuery, walk the cursor and copy each column into a new TicketSyncItem through its
 * setters. The finally blocks always close the cursor and release the query.
 */
package com.privevex.qrevent.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.privevex.qrevent.database.entities.TicketSyncItem;

import java.util.ArrayList;
import java.util.List;

public class TicketSyncItemDAO_Impl implements TicketSyncItemDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTicketSyncItem;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTicketSyncItem;

  private final SharedSQLiteStatement __preparedStmtOfClearQueue;

  public TicketSyncItemDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTicketSyncItem = new EntityInsertionAdapter<TicketSyncItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an item with id 0 gets a fresh AUTOINCREMENT
        // id, while an item with id 5 is stored as 5. OR ABORT makes a clash with an existing id
        // throw instead of replacing the row.
        return "INSERT OR ABORT INTO `TicketSyncItem`(`id`,`staff_email`,`staff_name`,`ticket_qr_code`,`ticket_used_date`,`mExpiryDate`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TicketSyncItem value) {
        stmt.bindLong(1, value.getId());
        // Each nullable string is bound as SQL NULL when it is null, since bindString rejects
        // null. The binding order must match the six placeholders above.
        if (value.getStaffEmail() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getStaffEmail());
        }
        if (value.getStaffName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStaffName());
        }
        if (value.getTicketQrCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTicketQrCode());
        }
        if (value.getTicketUsedDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTicketUsedDate());
        }
        if (value.getExpiryDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getExpiryDate());
        }
      }
    };
    this.__deletionAdapterOfTicketSyncItem = new EntityDeletionOrUpdateAdapter<TicketSyncItem>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so other field values on the item play no part in which
        // row is deleted.
        return "DELETE FROM `TicketSyncItem` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TicketSyncItem value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Compiled once and reused across clearQueue calls through acquire and release.
    this.__preparedStmtOfClearQueue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ticketsyncitem";
        return _query;
      }
    };
  }

  @Override
  public void insert(TicketSyncItem item) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfTicketSyncItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(List<TicketSyncItem> items) {
    __db.beginTransaction();
    try {
      // Binds and runs the delete once per item inside the surrounding transaction, so a failure
      // part way through rolls back the earlier deletes.
      __deletionAdapterOfTicketSyncItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearQueue() {
    // Acquired before the transaction and released in finally after endTransaction, so the
    // statement is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearQueue.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearQueue.release(_stmt);
    }
  }

  @Override
  public List<TicketSyncItem> getAll() {
    final String _sql = "SELECT * FROM ticketsyncitem";
    // 0 is the number of bind arguments. The query object comes from a shared pool and must be
    // released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws here
      // instead of reading the wrong data.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfStaffEmail = _cursor.getColumnIndexOrThrow("staff_email");
      final int _cursorIndexOfStaffName = _cursor.getColumnIndexOrThrow("staff_name");
      final int _cursorIndexOfTicketQrCode = _cursor.getColumnIndexOrThrow("ticket_qr_code");
      final int _cursorIndexOfTicketUsedDate = _cursor.getColumnIndexOrThrow("ticket_used_date");
      final int _cursorIndexOfExpiryDate = _cursor.getColumnIndexOrThrow("mExpiryDate");
      // Sized to the row count so the list need not grow while it fills; an empty table gives an
      // empty list, not null.
      final List<TicketSyncItem> _result = new ArrayList<TicketSyncItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TicketSyncItem _item;
        _item = new TicketSyncItem();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setStaffEmail(_cursor.getString(_cursorIndexOfStaffEmail));
        _item.setStaffName(_cursor.getString(_cursorIndexOfStaffName));
        _item.setTicketQrCode(_cursor.getString(_cursorIndexOfTicketQrCode));
        _item.setTicketUsedDate(_cursor.getString(_cursorIndexOfTicketUsedDate));
        _item.setExpiryDate(_cursor.getString(_cursorIndexOfExpiryDate));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TicketSyncItem loadByQRCode(String qrcode) {
    final String _sql = "SELECT * FROM ticketsyncitem WHERE ticket_qr_code = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null qrcode binds NULL, and since = NULL is never true in SQL, such a call finds no row
    // and returns null.
    if (qrcode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, qrcode);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfStaffEmail = _cursor.getColumnIndexOrThrow("staff_email");
      final int _cursorIndexOfStaffName = _cursor.getColumnIndexOrThrow("staff_name");
      final int _cursorIndexOfTicketQrCode = _cursor.getColumnIndexOrThrow("ticket_qr_code");
      final int _cursorIndexOfTicketUsedDate = _cursor.getColumnIndexOrThrow("ticket_used_date");
      final int _cursorIndexOfExpiryDate = _cursor.getColumnIndexOrThrow("mExpiryDate");
      final TicketSyncItem _result;
      // moveToFirst is false on an empty result, which gives null; any rows after the first are
      // ignored.
      if(_cursor.moveToFirst()) {
        _result = new TicketSyncItem();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        _result.setStaffEmail(_cursor.getString(_cursorIndexOfStaffEmail));
        _result.setStaffName(_cursor.getString(_cursorIndexOfStaffName));
        _result.setTicketQrCode(_cursor.getString(_cursorIndexOfTicketQrCode));
        _result.setTicketUsedDate(_cursor.getString(_cursorIndexOfTicketUsedDate));
        _result.setExpiryDate(_cursor.getString(_cursorIndexOfExpiryDate));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
