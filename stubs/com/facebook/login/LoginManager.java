// Stand-in for the Facebook SDK, a sign-in service that is not here (own code, not Facebook's):
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
