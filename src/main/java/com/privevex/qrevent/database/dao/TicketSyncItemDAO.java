/*
 * Declares the Room queries for the TicketSyncItem queue: add one row, read all rows, find a row
 * by QR code, delete given rows, or empty the queue.
 */
package com.privevex.qrevent.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import com.privevex.qrevent.database.entities.TicketSyncItem;

import java.util.List;

@Dao

public interface TicketSyncItemDAO {


    @Insert
    void insert(TicketSyncItem item);

    @Query("DELETE FROM ticketsyncitem")
    void clearQueue();

    @Delete
    void delete(List<TicketSyncItem> items);

    @Query("SELECT * FROM ticketsyncitem")
    List<TicketSyncItem> getAll();

    /**
     * Returns null when nothing matches; when several rows match, only the first comes back.
     */
    @Query("SELECT * FROM ticketsyncitem WHERE ticket_qr_code = (:qrcode)")
    TicketSyncItem loadByQRCode(String qrcode);



}
