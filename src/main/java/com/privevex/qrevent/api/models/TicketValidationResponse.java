/*
 * Gson target for validateTicket, which looks up one ticket by its QR value; it holds a success
 * flag, the matched ticket decoded into the Ticket entity, and an error message.
 */
package com.privevex.qrevent.api.models;

import com.google.gson.annotations.SerializedName;
import com.privevex.qrevent.database.entities.Ticket;

/* Single Ticket Validation Response */
public class TicketValidationResponse {
    @SerializedName("success")
    private Boolean mSuccess;

    /**
     * Null whenever the reply carries no ticket key.
     */
    @SerializedName("ticket")
    private Ticket mTicket;

    @SerializedName("error")
    private String error;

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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
