/*
 * Stores and reads Ticket rows in a local SQLite table through Room's statement and cursor
 * helpers, implementing the TicketsDAO interface. The constructor builds three reusable statements
 * for inserting, updating and clearing, and the write methods run each of them inside a
 * transaction on the shared RoomDatabase. The read methods acquire a one-off query, walk the
 * returned cursor, copy each column into a new Ticket through its setters, and then close the
 * cursor and release the query. Every read and write uses the same ten columns, so a column added
 * to the table must be added to each query, binder and cursor mapping here.
 */
package com.privevex.qrevent.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.privevex.qrevent.database.entities.Ticket;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one set of statement helpers per database instance, so each DAO call reuses them instead
 * of building SQL text again.
 */
public class TicketsDAO_Impl implements TicketsDAO {
  /**
   * The database every statement and query below runs against; it also supplies the transactions
   * that wrap each write.
   */
  private final RoomDatabase __db;

  /**
   * Turns a Ticket into a row for insertAll, binding its ten properties to the INSERT placeholders
   * in column order.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTicket;

  /**
   * Writes every column of an existing row for update, using the ticket's own id to find the row.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTicket;

  /**
   * Held once and lent out per call by clearTickets, which must release it again so it can be
   * reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearTickets;

  /**
   * Only the adapter and statement objects are created here; none of their SQL runs until a DAO
   * method is called.
   */
  public TicketsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTicket = new EntityInsertionAdapter<Ticket>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a ticket whose id is already in the table overwrites that row rather
        // than failing. For example, inserting id 7 twice leaves one row holding the second
        // ticket's values.
        return "INSERT OR REPLACE INTO `Ticket`(`id`,`ticket_qr_code`,`color_name`,`color_name_ch`,`color_code`,`ticket_used_date`,`staff_name`,`staff_email`,`ticket_added_time`,`expiry_date`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ticket value) {
        // Placeholder numbers must match the column order in the INSERT text above: 1 is id, 2 is
        // ticket_qr_code, and so on up to 10 for expiry_date. Each string is checked for null and
        // bound with bindNull, so an unset property is stored as SQL NULL rather than passed to
        // bindString.
        stmt.bindLong(1, value.getId());
        if (value.getTicketQRCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTicketQRCode());
        }
        if (value.getColorName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getColorName());
        }
        if (value.getColorNameChinese() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getColorNameChinese());
        }
        if (value.getColorCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getColorCode());
        }
        // A null used date is what randomUnusedTicket later treats as an unused ticket, and a
        // non-null one is what loadLastUsedTicket looks for.
        if (value.getTicketUsedDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTicketUsedDate());
        }
        if (value.getStaffName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStaffName());
        }
        if (value.getStaffEmail() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStaffEmail());
        }
        if (value.getTicketAddTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTicketAddTime());
        }
        if (value.getExpiryDate() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getExpiryDate());
        }
      }
    };
    this.__updateAdapterOfTicket = new EntityDeletionOrUpdateAdapter<Ticket>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure, such as a clash on a unique column, abort the
        // statement. The eleventh placeholder is the WHERE key and not a column being set.
        return "UPDATE OR ABORT `Ticket` SET `id` = ?,`ticket_qr_code` = ?,`color_name` = ?,`color_name_ch` = ?,`color_code` = ?,`ticket_used_date` = ?,`staff_name` = ?,`staff_email` = ?,`ticket_added_time` = ?,`expiry_date` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ticket value) {
        // Binds the same ten values in the same order as the insert binder; both binders must
        // change together if a column is added.
        stmt.bindLong(1, value.getId());
        if (value.getTicketQRCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTicketQRCode());
        }
        if (value.getColorName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getColorName());
        }
        if (value.getColorNameChinese() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getColorNameChinese());
        }
        if (value.getColorCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getColorCode());
        }
        if (value.getTicketUsedDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTicketUsedDate());
        }
        if (value.getStaffName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStaffName());
        }
        if (value.getStaffEmail() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStaffEmail());
        }
        if (value.getTicketAddTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTicketAddTime());
        }
        if (value.getExpiryDate() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getExpiryDate());
        }
        // The WHERE key is the ticket's current id, so a ticket whose id is in no row changes
        // nothing and raises no error.
        stmt.bindLong(11, value.getId());
      }
    };
    this.__preparedStmtOfClearTickets = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every ticket row is removed.
        final String _query = "DELETE FROM ticket";
        return _query;
      }
    };
  }

  /**
   * All tickets in the list are written in one transaction, so a failure partway leaves none of
   * them stored. An empty list opens and commits a transaction that writes nothing.
   */
  @Override
  public void insertAll(final List<Ticket> tickets) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfTicket.insert(tickets);
      // Marks the work for commit only after the insert returns; an exception skips this line, and
      // endTransaction then rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Rewrites one row chosen by the ticket's id. If no row has that id, the transaction still
   * commits but nothing changes.
   */
  @Override
  public void update(final Ticket tickets) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTicket.handle(tickets);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTickets() {
    // Acquired before the transaction and released in the finally block, so the shared statement
    // is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTickets.acquire();
    __db.beginTransaction();
    try {
      // The return value, the number of deleted rows, is not used, so callers cannot tell an
      // already empty table apart from a cleared one.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTickets.release(_stmt);
    }
  }

  /**
   * Returns every ticket, in whatever order SQLite yields them since the query has no ORDER BY. An
   * empty table gives an empty list, never null.
   */
  @Override
  public List<Ticket> getAll() {
    final String _sql = "SELECT * FROM ticket";
    // Zero is the number of bind arguments; this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop, and getColumnIndexOrThrow
      // fails at once if a column is missing from the result.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketQRCode = _cursor.getColumnIndexOrThrow("ticket_qr_code");
      final int _cursorIndexOfColorName = _cursor.getColumnIndexOrThrow("color_name");
      final int _cursorIndexOfColorNameChinese = _cursor.getColumnIndexOrThrow("color_name_ch");
      final int _cursorIndexOfColorCode = _cursor.getColumnIndexOrThrow("color_code");
      final int _cursorIndexOfTicketUsedDate = _cursor.getColumnIndexOrThrow("ticket_used_date");
      final int _cursorIndexOfStaffName = _cursor.getColumnIndexOrThrow("staff_name");
      final int _cursorIndexOfStaffEmail = _cursor.getColumnIndexOrThrow("staff_email");
      final int _cursorIndexOfTicketAddTime = _cursor.getColumnIndexOrThrow("ticket_added_time");
      final int _cursorIndexOfExpiryDate = _cursor.getColumnIndexOrThrow("expiry_date");
      // Sizes the list to the row count so it need not grow while rows are added.
      final List<Ticket> _result = new ArrayList<Ticket>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Ticket _item;
        _item = new Ticket();
        final int _tmpId;
        // The id is read back as an int even though the binders write it with bindLong.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpTicketQRCode;
        // getString returns null for a NULL column, so unset properties come back as null just as
        // they were stored.
        _tmpTicketQRCode = _cursor.getString(_cursorIndexOfTicketQRCode);
        _item.setTicketQRCode(_tmpTicketQRCode);
        final String _tmpColorName;
        _tmpColorName = _cursor.getString(_cursorIndexOfColorName);
        _item.setColorName(_tmpColorName);
        final String _tmpColorNameChinese;
        _tmpColorNameChinese = _cursor.getString(_cursorIndexOfColorNameChinese);
        _item.setColorNameChinese(_tmpColorNameChinese);
        final String _tmpColorCode;
        _tmpColorCode = _cursor.getString(_cursorIndexOfColorCode);
        _item.setColorCode(_tmpColorCode);
        final String _tmpTicketUsedDate;
        _tmpTicketUsedDate = _cursor.getString(_cursorIndexOfTicketUsedDate);
        _item.setTicketUsedDate(_tmpTicketUsedDate);
        final String _tmpStaffName;
        _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        _item.setStaffName(_tmpStaffName);
        final String _tmpStaffEmail;
        _tmpStaffEmail = _cursor.getString(_cursorIndexOfStaffEmail);
        _item.setStaffEmail(_tmpStaffEmail);
        final String _tmpTicketAddTime;
        _tmpTicketAddTime = _cursor.getString(_cursorIndexOfTicketAddTime);
        _item.setTicketAddTime(_tmpTicketAddTime);
        final String _tmpExpiryDate;
        _tmpExpiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
        _item.setExpiryDate(_tmpExpiryDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both the normal and the exceptional path, closing the cursor before handing the
      // query object back to RoomSQLiteQuery for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer getTicketCount() {
    final String _sql = "SELECT COUNT(*) FROM ticket";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Ticket loadByQRCode(final String ticketQR) {
    // Binds the code as the single argument. A null code is bound as NULL, and because a
    // comparison with NULL is never true in SQL, null in gives a null result.
    final String _sql = "SELECT * FROM ticket WHERE ticket_qr_code = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ticketQR == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ticketQR);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketQRCode = _cursor.getColumnIndexOrThrow("ticket_qr_code");
      final int _cursorIndexOfColorName = _cursor.getColumnIndexOrThrow("color_name");
      final int _cursorIndexOfColorNameChinese = _cursor.getColumnIndexOrThrow("color_name_ch");
      final int _cursorIndexOfColorCode = _cursor.getColumnIndexOrThrow("color_code");
      final int _cursorIndexOfTicketUsedDate = _cursor.getColumnIndexOrThrow("ticket_used_date");
      final int _cursorIndexOfStaffName = _cursor.getColumnIndexOrThrow("staff_name");
      final int _cursorIndexOfStaffEmail = _cursor.getColumnIndexOrThrow("staff_email");
      final int _cursorIndexOfTicketAddTime = _cursor.getColumnIndexOrThrow("ticket_added_time");
      final int _cursorIndexOfExpiryDate = _cursor.getColumnIndexOrThrow("expiry_date");
      final Ticket _result;
      // Only the first matching row is read; if several rows share a code, which one is returned
      // is not fixed because the query has no ORDER BY.
      if(_cursor.moveToFirst()) {
        _result = new Ticket();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpTicketQRCode;
        _tmpTicketQRCode = _cursor.getString(_cursorIndexOfTicketQRCode);
        _result.setTicketQRCode(_tmpTicketQRCode);
        final String _tmpColorName;
        _tmpColorName = _cursor.getString(_cursorIndexOfColorName);
        _result.setColorName(_tmpColorName);
        final String _tmpColorNameChinese;
        _tmpColorNameChinese = _cursor.getString(_cursorIndexOfColorNameChinese);
        _result.setColorNameChinese(_tmpColorNameChinese);
        final String _tmpColorCode;
        _tmpColorCode = _cursor.getString(_cursorIndexOfColorCode);
        _result.setColorCode(_tmpColorCode);
        final String _tmpTicketUsedDate;
        _tmpTicketUsedDate = _cursor.getString(_cursorIndexOfTicketUsedDate);
        _result.setTicketUsedDate(_tmpTicketUsedDate);
        final String _tmpStaffName;
        _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        _result.setStaffName(_tmpStaffName);
        final String _tmpStaffEmail;
        _tmpStaffEmail = _cursor.getString(_cursorIndexOfStaffEmail);
        _result.setStaffEmail(_tmpStaffEmail);
        final String _tmpTicketAddTime;
        _tmpTicketAddTime = _cursor.getString(_cursorIndexOfTicketAddTime);
        _result.setTicketAddTime(_tmpTicketAddTime);
        final String _tmpExpiryDate;
        _tmpExpiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
        _result.setExpiryDate(_tmpExpiryDate);
      } else {
        // Null here means no ticket has this QR code, so callers must check for null before using
        // the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Ticket loadLastUsedTicket() {
    // Used dates are compared as text, so the row kept is the one whose string sorts highest. That
    // is the latest use only if the stored format sorts in time order, such as a zero-padded
    // year-first pattern like yyyy-MM-dd HH:mm:ss.
    final String _sql = "SELECT * FROM ticket WHERE ticket_used_date IS NOT NULL ORDER BY ticket_used_date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketQRCode = _cursor.getColumnIndexOrThrow("ticket_qr_code");
      final int _cursorIndexOfColorName = _cursor.getColumnIndexOrThrow("color_name");
      final int _cursorIndexOfColorNameChinese = _cursor.getColumnIndexOrThrow("color_name_ch");
      final int _cursorIndexOfColorCode = _cursor.getColumnIndexOrThrow("color_code");
      final int _cursorIndexOfTicketUsedDate = _cursor.getColumnIndexOrThrow("ticket_used_date");
      final int _cursorIndexOfStaffName = _cursor.getColumnIndexOrThrow("staff_name");
      final int _cursorIndexOfStaffEmail = _cursor.getColumnIndexOrThrow("staff_email");
      final int _cursorIndexOfTicketAddTime = _cursor.getColumnIndexOrThrow("ticket_added_time");
      final int _cursorIndexOfExpiryDate = _cursor.getColumnIndexOrThrow("expiry_date");
      final Ticket _result;
      // Ticket fields are copied in the same way as in loadByQRCode; only the query that chose the
      // row differs.
      if(_cursor.moveToFirst()) {
        _result = new Ticket();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpTicketQRCode;
        _tmpTicketQRCode = _cursor.getString(_cursorIndexOfTicketQRCode);
        _result.setTicketQRCode(_tmpTicketQRCode);
        final String _tmpColorName;
        _tmpColorName = _cursor.getString(_cursorIndexOfColorName);
        _result.setColorName(_tmpColorName);
        final String _tmpColorNameChinese;
        _tmpColorNameChinese = _cursor.getString(_cursorIndexOfColorNameChinese);
        _result.setColorNameChinese(_tmpColorNameChinese);
        final String _tmpColorCode;
        _tmpColorCode = _cursor.getString(_cursorIndexOfColorCode);
        _result.setColorCode(_tmpColorCode);
        final String _tmpTicketUsedDate;
        _tmpTicketUsedDate = _cursor.getString(_cursorIndexOfTicketUsedDate);
        _result.setTicketUsedDate(_tmpTicketUsedDate);
        final String _tmpStaffName;
        _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        _result.setStaffName(_tmpStaffName);
        final String _tmpStaffEmail;
        _tmpStaffEmail = _cursor.getString(_cursorIndexOfStaffEmail);
        _result.setStaffEmail(_tmpStaffEmail);
        final String _tmpTicketAddTime;
        _tmpTicketAddTime = _cursor.getString(_cursorIndexOfTicketAddTime);
        _result.setTicketAddTime(_tmpTicketAddTime);
        final String _tmpExpiryDate;
        _tmpExpiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
        _result.setExpiryDate(_tmpExpiryDate);
      } else {
        // Null when no row has a used date, either because the table is empty or because no ticket
        // has been used.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Ticket randomUnusedTicket() {
    // ORDER BY RANDOM() shuffles all unused rows and LIMIT 1 keeps one, so repeated calls can
    // return different tickets. Its cost grows with the number of unused rows.
    final String _sql = "SELECT * FROM ticket WHERE ticket_used_date IS NULL ORDER BY RANDOM() LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTicketQRCode = _cursor.getColumnIndexOrThrow("ticket_qr_code");
      final int _cursorIndexOfColorName = _cursor.getColumnIndexOrThrow("color_name");
      final int _cursorIndexOfColorNameChinese = _cursor.getColumnIndexOrThrow("color_name_ch");
      final int _cursorIndexOfColorCode = _cursor.getColumnIndexOrThrow("color_code");
      final int _cursorIndexOfTicketUsedDate = _cursor.getColumnIndexOrThrow("ticket_used_date");
      final int _cursorIndexOfStaffName = _cursor.getColumnIndexOrThrow("staff_name");
      final int _cursorIndexOfStaffEmail = _cursor.getColumnIndexOrThrow("staff_email");
      final int _cursorIndexOfTicketAddTime = _cursor.getColumnIndexOrThrow("ticket_added_time");
      final int _cursorIndexOfExpiryDate = _cursor.getColumnIndexOrThrow("expiry_date");
      final Ticket _result;
      // At most one row comes back because of LIMIT 1, so moveToFirst is the only cursor step
      // needed.
      if(_cursor.moveToFirst()) {
        _result = new Ticket();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpTicketQRCode;
        _tmpTicketQRCode = _cursor.getString(_cursorIndexOfTicketQRCode);
        _result.setTicketQRCode(_tmpTicketQRCode);
        final String _tmpColorName;
        _tmpColorName = _cursor.getString(_cursorIndexOfColorName);
        _result.setColorName(_tmpColorName);
        final String _tmpColorNameChinese;
        _tmpColorNameChinese = _cursor.getString(_cursorIndexOfColorNameChinese);
        _result.setColorNameChinese(_tmpColorNameChinese);
        final String _tmpColorCode;
        _tmpColorCode = _cursor.getString(_cursorIndexOfColorCode);
        _result.setColorCode(_tmpColorCode);
        final String _tmpTicketUsedDate;
        _tmpTicketUsedDate = _cursor.getString(_cursorIndexOfTicketUsedDate);
        _result.setTicketUsedDate(_tmpTicketUsedDate);
        final String _tmpStaffName;
        _tmpStaffName = _cursor.getString(_cursorIndexOfStaffName);
        _result.setStaffName(_tmpStaffName);
        final String _tmpStaffEmail;
        _tmpStaffEmail = _cursor.getString(_cursorIndexOfStaffEmail);
        _result.setStaffEmail(_tmpStaffEmail);
        final String _tmpTicketAddTime;
        _tmpTicketAddTime = _cursor.getString(_cursorIndexOfTicketAddTime);
        _result.setTicketAddTime(_tmpTicketAddTime);
        final String _tmpExpiryDate;
        _tmpExpiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
        _result.setExpiryDate(_tmpExpiryDate);
      } else {
        // Null when every ticket has a used date or the table is empty.
        _result = null;
      }
      return _result;
    } finally {
      // Closing here also covers an exception thrown by a column lookup.
      _cursor.close();
      _statement.release();
    }
  }
}
