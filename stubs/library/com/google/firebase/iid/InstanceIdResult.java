// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase instance id).
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    /**
     * @return the registration token that addresses pushes to this install
     */
    public String getToken() {
        return token;
    }
}
