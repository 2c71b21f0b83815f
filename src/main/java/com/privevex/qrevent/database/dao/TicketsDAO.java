/*
 * Declares the Room queries on the Ticket table: bulk upsert, clear, count, full read, lookup by
 * QR code, the latest used ticket, a random unused ticket, and update by key.
 */
package com.privevex.qrevent.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.privevex.qrevent.database.entities.Ticket;

import java.util.List;

@Dao

public interface TicketsDAO {


    /**
     * REPLACE deletes and reinserts any row with the same id, so reloading a list overwrites the
     * earlier copies.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Ticket> ticket);

    @Query("DELETE FROM ticket")
    void clearTickets();

    @Query("SELECT COUNT(*) FROM ticket")
    Integer getTicketCount();

    @Query("SELECT * FROM ticket")
    List<Ticket> getAll();

    @Query("SELECT * FROM ticket WHERE ticket_qr_code = (:qrcode)")
    Ticket loadByQRCode(String qrcode);

    /**
     * ticket_used_date is TEXT, so "latest" here means the greatest string in text order.
     */
    @Query("SELECT * FROM ticket WHERE ticket_used_date IS NOT NULL ORDER BY ticket_used_date DESC LIMIT 1")
    Ticket loadLastUsedTicket();


    @Query("SELECT * FROM ticket WHERE ticket_used_date IS NULL ORDER BY RANDOM() LIMIT 1")
    Ticket randomUnusedTicket();

    @Update
    void update(Ticket ticket);

}
