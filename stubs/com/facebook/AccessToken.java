// Stand-in for the Facebook SDK, a sign-in service that is not here (own code, not Facebook's):
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
