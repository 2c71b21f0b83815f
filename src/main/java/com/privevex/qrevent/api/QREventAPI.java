/*
 * Retrofit endpoint declarations: no request is sent until the returned Call is executed or
 * enqueued, and each reply is decoded into a model type. Login goes through requestApproval, then
 * verifyApproval keyed by uid. Tickets are fetched in full or after a time, and validated one at a
 * time. Used tickets are posted back either singly or in bulk.
 */
package com.privevex.qrevent.api;

import com.privevex.qrevent.api.models.LoginApprovalRequest;
import com.privevex.qrevent.api.models.LoginVerificationResponse;
import com.privevex.qrevent.api.models.SingleTicketSyncResult;
import com.privevex.qrevent.api.models.TicketResponse;
import com.privevex.qrevent.api.models.TicketSyncRequest;
import com.privevex.qrevent.api.models.TicketSyncResult;
import com.privevex.qrevent.api.models.TicketValidationResponse;
import com.privevex.qrevent.database.entities.TicketSyncItem;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/* Interface to all relevant API endpoints */
public interface QREventAPI {
    @POST("requestApproval")
    Call<LoginVerificationResponse> requestApproval(@Body LoginApprovalRequest request);

    @GET("verifyApproval")
    Call<LoginVerificationResponse> getLoginVerification(@Query("uid") String uid);

    /**
     * The four allTickets overloads differ only in which query parameters they add. An int
     * parameter is always sent, so each overload fixes which of l and c reach the server.
     */
    @GET("allTickets")
    Call<TicketResponse> getTickets(@Query("l") int limit, @Query("c") int color);

    @GET("allTickets")
    Call<TicketResponse> getTicketsForColor(@Query("c") int color);

    @GET("allTickets")
    Call<TicketResponse> getTickets(@Query("l") int limit);

    @GET("allTickets")
    Call<TicketResponse> getAllTickets();

    @GET("newTickets")
    Call<TicketResponse> getNewTicketsAfter(@Query("after") String afterTime);

    @GET("usedTickets")
    Call<TicketResponse> getUsedTicketsAfter(@Query("after") String afterTime);

    @GET("validateTicket")
    Call<TicketValidationResponse> validateTicket(@Query("qr") String uuid);

    @POST("syncTickets")
    Call<TicketSyncResult> syncUsedTickets(@Body TicketSyncRequest ticketsList);

    @POST("useTicket")
    Call<SingleTicketSyncResult> syncSingleTicket(@Body TicketSyncItem ticket);
}
