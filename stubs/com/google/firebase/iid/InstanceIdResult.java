/*
 * Stand-in for Google's push service (Firebase instance id): the result that carries the token.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
