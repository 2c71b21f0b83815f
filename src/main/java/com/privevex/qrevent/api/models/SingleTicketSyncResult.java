/*
 * Gson target for the useTicket reply: a status string, a success flag, and the ticket as the
 * server returns it, decoded into the same Ticket entity used locally.
 */
package com.privevex.qrevent.api.models;

import com.google.gson.annotations.SerializedName;
import com.privevex.qrevent.database.entities.Ticket;

/* Individual ticket sync response */
public class SingleTicketSyncResult {
    @SerializedName("status")
    private String mStatus;
    /**
     * The annotation binds to the field after the blank line, so the success key maps to mSuccess.
     */
    @SerializedName("success")

    private Boolean mSuccess;

    @SerializedName("ticket")
    private Ticket mTicket;

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public Boolean getSuccess() {
        return mSuccess;
    }

    public void setSuccess(Boolean mSuccess) {
        this.mSuccess = mSuccess;
    }

    public Ticket getTicket() {
        return mTicket;
    }

    public void setTicket(Ticket mTicket) {
        this.mTicket = mTicket;
    }
}
