// Stand-in for the Facebook SDK, a sign-in service that is not here (own code, not Facebook's):
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
