package com.belnonex.pfu.cloudapi.bits;

/**
 * The outcome of one BITS upload step (create session, fragment, close session): the HTTP status
 * code the step succeeded with and the BITS session id.
 */
public class BitsResponseResult {

    private int mStatusCode = 0;

    private String mSessionId = null;

    public BitsResponseResult() {
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }
}
