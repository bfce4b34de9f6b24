// Stand-in for the host bridge SDK's IGPUserObsv: told about login and logout.
package com.veltevio.sdk.access;

public interface IGPUserObsv {
    int LOGIN_SUCCESS = 0;
    int LOGIN_FAILURE = 1;
    int LOGOUT = 2;

    void onUserObsv(int resultCode, String uid, String token);
}
