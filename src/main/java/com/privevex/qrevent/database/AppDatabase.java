/*
 * Room database with two tables, tickets and queued ticket-sync items, at schema version 2. One
 * shared instance is handed out through getAppDatabase, and the DAOs come from the subclass Room
 * generates.
 */
package com.privevex.qrevent.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.privevex.qrevent.database.dao.TicketSyncItemDAO;
import com.privevex.qrevent.database.dao.TicketsDAO;
import com.privevex.qrevent.database.entities.Ticket;
import com.privevex.qrevent.database.entities.TicketSyncItem;

/* The local ticket database: tickets and the queue of ticket uses waiting for a sync */
@Database(entities = {Ticket.class, TicketSyncItem.class}, version = 2)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase INSTANCE;

    public abstract TicketsDAO ticketsDAO();

    public abstract TicketSyncItemDAO ticketSyncItemDAO();

    // Built lazily on the first call. Synchronized, so concurrent first calls still create only
    // one instance. The application context keeps the long-lived instance from holding an
    // activity.
    public static synchronized AppDatabase getAppDatabase(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "qrevent-database").build();
        }
        return INSTANCE;
    }
}
