// Stand-in for the Firebase Instance ID SDK: the result of getInstanceId, carrying the token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
