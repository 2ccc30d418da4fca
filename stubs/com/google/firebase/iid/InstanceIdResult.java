// Stand-in for Firebase Instance ID's InstanceIdResult (not served here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
