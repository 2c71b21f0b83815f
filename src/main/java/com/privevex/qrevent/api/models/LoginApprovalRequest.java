/*
 * Request body that Gson writes for requestApproval; each public field goes out under the JSON key
 * named in its SerializedName annotation.
 */
package com.privevex.qrevent.api.models;

import com.google.gson.annotations.SerializedName;

/* Request structure for client login approval */
public class LoginApprovalRequest {
    @SerializedName("firebase_uid")
    public String firebaseUid;

    @SerializedName("login_type")
    public String loginType;

    @SerializedName("username")
    public String userName;

    @SerializedName("email")
    public String email;

    @SerializedName("status")
    public String status;
}
