// Stand-in for Amazon In-App Purchasing 1.x's GetUserIdResponse: FAILED when the store has no user.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final String userId;

    GetUserIdResponse(String userId) {
        this.userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return userId != null ? GetUserIdRequestStatus.SUCCESSFUL : GetUserIdRequestStatus.FAILED;
    }

    public String getUserId() {
        return userId;
    }
}
