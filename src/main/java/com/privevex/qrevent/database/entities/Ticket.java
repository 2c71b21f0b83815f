/*
 * One ticket, used both as a Room row and as the object Gson builds from JSON, such as the bundled
 * asset read by Utils.loadTicketsFromAssets. Each field carries the same name in @ColumnInfo and
 * @SerializedName, so table columns and JSON keys stay aligned. All dates, including use, add and
 * expiry times, are kept as plain strings and parsed only where they are compared.
 */
package com.privevex.qrevent.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/* A ticket, as stored locally and as sent by the server */
@Entity
public class Ticket {
    @PrimaryKey
    @SerializedName("id")
    private int id;

    @ColumnInfo(name = "ticket_qr_code")
    @SerializedName("ticket_qr_code")
    private String ticketQRCode;

    @ColumnInfo(name = "color_name")
    @SerializedName("color_name")
    private String colorName;

    /**
     * Only the Java field name is spelled out; the column and the JSON key both stay
     * color_name_ch.
     */
    @ColumnInfo(name = "color_name_ch")
    @SerializedName("color_name_ch")
    private String colorNameChinese;

    @ColumnInfo(name = "color_code")
    @SerializedName("color_code")
    private String colorCode;

    @ColumnInfo(name = "ticket_used_date")
    @SerializedName("ticket_used_date")
    private String ticketUsedDate;

    @ColumnInfo(name = "staff_name")
    @SerializedName("staff_name")
    private String staffName;

    @ColumnInfo(name = "staff_email")
    @SerializedName("staff_email")
    private String staffEmail;

    /**
     * The field and accessors are named ticketAddTime, while the column and JSON key are
     * ticket_added_time.
     */
    @ColumnInfo(name = "ticket_added_time")
    @SerializedName("ticket_added_time")
    private String ticketAddTime;

    /**
     * Stored as text. Utils.isDateInFuture can compare it with now only when it follows the UTC
     * "yyyy-MM-dd HH:mm:ss" layout.
     */
    @ColumnInfo(name = "expiry_date")
    @SerializedName("expiry_date")
    private String expiryDate;

    /**
     * Room reads and writes these private fields through the public getters and setters; Gson sets
     * the fields directly by reflection.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTicketQRCode() {
        return ticketQRCode;
    }

    public void setTicketQRCode(String ticketQRCode) {
        this.ticketQRCode = ticketQRCode;
    }

    public String getColorName() {
        return colorName;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public String getColorNameChinese() {
        return colorNameChinese;
    }

    public void setColorNameChinese(String colorNameChinese) {
        this.colorNameChinese = colorNameChinese;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getTicketUsedDate() {
        return ticketUsedDate;
    }

    public void setTicketUsedDate(String ticketUsedDate) {
        this.ticketUsedDate = ticketUsedDate;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getStaffEmail() {
        return staffEmail;
    }

    public void setStaffEmail(String staffEmail) {
        this.staffEmail = staffEmail;
    }

    public String getTicketAddTime() {
        return ticketAddTime;
    }

    public void setTicketAddTime(String ticketAddTime) {
        this.ticketAddTime = ticketAddTime;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
