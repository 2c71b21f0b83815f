/*
 * A ticket use or expiry change kept as a queued row until it is synced. Its column and JSON names
 * match Ticket's for the fields they share.
 */
package com.privevex.qrevent.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/* A ticket use or expiry update queued on the device until it is synced to the server */
@Entity
public class TicketSyncItem {
    /**
     * Inserting with id 0 lets Room assign the next row id, so queued items get increasing ids in
     * insert order.
     */
    @PrimaryKey(autoGenerate = true)
    @SerializedName("id")
    private int id;

    @ColumnInfo(name = "staff_email")
    @SerializedName("staff_email")
    private String staffEmail;

    @ColumnInfo(name = "staff_name")
    @SerializedName("staff_name")
    private String staffName;

    @ColumnInfo(name = "ticket_qr_code")
    @SerializedName("ticket_qr_code")
    private String ticketQrCode;

    @ColumnInfo(name = "ticket_used_date")
    @SerializedName("ticket_used_date")
    private String ticketUsedDate;

    @SerializedName("mExpiryDate")
    private String mExpiryDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStaffEmail() {
        return staffEmail;
    }

    public void setStaffEmail(String staffEmail) {
        this.staffEmail = staffEmail;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getTicketQrCode() {
        return ticketQrCode;
    }

    public void setTicketQrCode(String ticketQrCode) {
        this.ticketQrCode = ticketQrCode;
    }

    public String getTicketUsedDate() {
        return ticketUsedDate;
    }

    public void setTicketUsedDate(String ticketUsedDate) {
        this.ticketUsedDate = ticketUsedDate;
    }

    /**
     * The accessors drop the m prefix, so callers use expiryDate while the stored and serialized
     * name stays mExpiryDate.
     */
    public String getExpiryDate() {
        return mExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.mExpiryDate = expiryDate;
    }
}
