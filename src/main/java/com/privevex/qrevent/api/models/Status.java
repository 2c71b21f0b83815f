/*
 * Counts from a bulk sync, read from the status object nested inside TicketSyncResult: items
 * attempted, items invalid and items synced.
 */
package com.privevex.qrevent.api.models;

import com.google.gson.annotations.SerializedName;

/* Model for bulk sync status */
public class Status {
    /**
     * Boxed Long, so a count is null rather than zero when the server omits its key.
     */
    @SerializedName("attempted")
    private Long mAttempted;

    @SerializedName("invalid")
    private Long mInvalid;

    @SerializedName("synced")
    private Long mSynced;

    public Long getAttempted() {
        return mAttempted;
    }

    public void setAttempted(Long mAttempted) {
        this.mAttempted = mAttempted;
    }

    public Long getInvalid() {
        return mInvalid;
    }

    public void setInvalid(Long mInvalid) {
        this.mInvalid = mInvalid;
    }

    public Long getSynced() {
        return mSynced;
    }

    public void setSynced(Long mSynced) {
        this.mSynced = mSynced;
    }
}
