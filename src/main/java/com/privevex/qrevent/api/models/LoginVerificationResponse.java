/*
 * Gson target for both requestApproval and verifyApproval replies. The success and error keys hold
 * the outcome, and the user object maps onto the nested details, which repeat the request's fields
 * plus an id and a modified date. Fields are public and also have plain getters and setters, so
 * callers may use either.
 */
package com.privevex.qrevent.api.models;

import com.google.gson.annotations.SerializedName;

/* Server response to the approval request */
public class LoginVerificationResponse {
    @SerializedName("error")
    public String mError;

    /**
     * Boxed Boolean, so it stays null when the reply has no success key; callers unboxing it need
     * a null check first.
     */
    @SerializedName("success")
    public Boolean mSuccess;

    /**
     * Stays null if the reply has no user object.
     */
    @SerializedName("user")
    public VerificationDetails mDetails;

    public String getmError() {
        return mError;
    }

    public void setmError(String mError) {
        this.mError = mError;
    }

    public Boolean getmSuccess() {
        return mSuccess;
    }

    public void setmSuccess(Boolean mSuccess) {
        this.mSuccess = mSuccess;
    }

    public VerificationDetails getmDetails() {
        return mDetails;
    }

    public void setmDetails(VerificationDetails mDetails) {
        this.mDetails = mDetails;
    }

    /* Nested class that stores the details from the server */
    public class VerificationDetails {
        /**
         * Each field below is read from the nested user object, and any key missing there leaves
         * its field null.
         */
        @SerializedName("id")
        public String mId;

        @SerializedName("firebase_uid")
        public String mFirebaseUid;

        @SerializedName("login_type")
        public String mLoginType;

        @SerializedName("username")
        public String mUsername;

        @SerializedName("email")
        public String mEmail;

        @SerializedName("status")
        public String mStatus;

        /**
         * Kept as the raw string the server sends; nothing here parses it as a date.
         */
        @SerializedName("modified_date")
        public String mModifiedDate;

        public String getmId() {
            return mId;
        }

        public void setmId(String mId) {
            this.mId = mId;
        }

        public String getmFirebaseUid() {
            return mFirebaseUid;
        }

        public void setmFirebaseUid(String mFirebaseUid) {
            this.mFirebaseUid = mFirebaseUid;
        }

        public String getmLoginType() {
            return mLoginType;
        }

        public void setmLoginType(String mLoginType) {
            this.mLoginType = mLoginType;
        }

        public String getmUsername() {
            return mUsername;
        }

        public void setmUsername(String mUsername) {
            this.mUsername = mUsername;
        }

        public String getmEmail() {
            return mEmail;
        }

        public void setmEmail(String mEmail) {
            this.mEmail = mEmail;
        }

        public String getmStatus() {
            return mStatus;
        }

        public void setmStatus(String mStatus) {
            this.mStatus = mStatus;
        }

        public String getmModifiedDate() {
            return mModifiedDate;
        }

        public void setmModifiedDate(String mModifiedDate) {
            this.mModifiedDate = mModifiedDate;
        }
    }
}
