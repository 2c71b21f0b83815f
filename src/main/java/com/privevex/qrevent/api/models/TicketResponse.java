/*
 * Gson target shared by the allTickets, newTickets and usedTickets calls: a success flag, the
 * tickets decoded straight into the Ticket entity, and an error message.
 */
package com.privevex.qrevent.api.models;

import com.google.gson.annotations.SerializedName;
import com.privevex.qrevent.database.entities.Ticket;

import java.util.List;

/* Response for multiple tickets */
public class TicketResponse {
    @SerializedName("success")
    private Boolean mSuccess;
    /**
     * Null rather than an empty list when the tickets key is missing, so callers must check before
     * iterating.
     */
    @SerializedName("tickets")
    private List<Ticket> mTickets;
    @SerializedName("error")
    private String error;

    public Boolean getSuccess() {
        return mSuccess;
    }

    public void setSuccess(Boolean mSuccess) {
        this.mSuccess = mSuccess;
    }

    public List<Ticket> getTickets() {
        return mTickets;
    }

    public void setTickets(List<Ticket> mTickets) {
        this.mTickets = mTickets;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
