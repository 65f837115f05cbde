// Stand-in for the Facebook SDK, a sign-in service that is not here (own code, not Facebook's): a button whose sign-in is refused through the callback's onError.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends AppCompatButton {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) { this(context, null); }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Facebook");
    }

    public void setPermissions(String... permissions) {}

    public void setFragment(Fragment fragment) {}

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(new FacebookException("Facebook sign-in is not available")));
        }
        return handled;
    }
}
