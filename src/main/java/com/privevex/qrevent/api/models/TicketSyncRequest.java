/*
 * Body for syncTickets: the used-ticket entities to upload go under data, with the request code
 * under req_code.
 */
package com.privevex.qrevent.api.models;

import com.google.gson.annotations.SerializedName;
import com.privevex.qrevent.database.entities.TicketSyncItem;

import java.util.List;

/* Bulk sync request */
public class TicketSyncRequest {
    /**
     * Gson leaves null fields out of the JSON by default, so call setData before sending.
     */
    @SerializedName("data")
    private List<TicketSyncItem> mData;

    @SerializedName("req_code")
    private String mReqCode;

    public List<TicketSyncItem> getData() {
        return mData;
    }

    public void setData(List<TicketSyncItem> mData) {
        this.mData = mData;
    }

    public String getReqCode() {
        return mReqCode;
    }

    public void setReqCode(String mReqCode) {
        this.mReqCode = mReqCode;
    }
}
