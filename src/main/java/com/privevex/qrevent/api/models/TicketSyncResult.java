/*
 * Gson target for the syncTickets reply: an overall success flag plus the nested Status counts.
 */
package com.privevex.qrevent.api.models;

import com.google.gson.annotations.SerializedName;

/* Bulk Sync Response */
public class TicketSyncResult {
    @SerializedName("status")
    private Status mStatus;
    /**
     * The annotation binds to the field after the blank line, mapping success to mSuccess.
     */
    @SerializedName("success")

    private Boolean mSuccess;

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status mStatus) {
        this.mStatus = mStatus;
    }

    public Boolean getSuccess() {
        return mSuccess;
    }

    public void setSuccess(Boolean mSuccess) {
        this.mSuccess = mSuccess;
    }
}
