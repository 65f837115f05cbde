/*
 * Wraps Firebase Authentication for the login screen: anonymous sign-in, email/password sign-in
 * that falls back to registration, Google, phone and password-reset flows, and sign-out per linked
 * provider. Results go back through toasts, the fragment's progress bar, or an AuthListener set in
 * advance. All state is static: the shared auth instance, the listener, and an internet flag that
 * isDataConnected refreshes through a background probe. Most methods reassign the shared instance
 * before use, but anonymousAuthentication does not, so another method must have run first.
 */
package app.auth;

import app.screens.LoginFragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.MyApplication;

public class FirebaseAuthHelper {

    /**
     * Set through setAnonymousAuthListener and read only by anonymousAuthentication; when it is
     * null, anonymous sign-in results are dropped.
     */
    private static AuthListener mAnonymousAuthListener;
    private static FirebaseAuth mFirebaseAuth;
    private static GoogleSignInClient mGoogleSignInClient;
    /**
     * Written on the main thread by InternetCheckTask.onPostExecute; it stays true until a probe
     * reports failure.
     */
    public static boolean isInternetAvailable = true;
    /**
     * Counts consecutive failed probes across all task instances; it returns to 0 on a success or
     * after reaching 3.
     */
    private static byte httpConnectionCount;
    private static InternetCheckTask internetCheckTask;


    public static void setAnonymousAuthListener(AuthListener listener) {
        mAnonymousAuthListener = listener;
    }


    /**
     * Uses mFirebaseAuth without assigning it, so any method that sets it must have run first. On
     * success it bumps the anonymous client counter, passing a database URL from resources for one
     * build flavor and null otherwise, then notifies the listener.
     */
    public static void anonymousAuthentication(final Activity activity) {

        mFirebaseAuth.signInAnonymously().addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                if (AppUtils.isMenutiumFlavor()) {
                    AppUtils.incrementCounter("global_statistics", "anonymous_clients_count", 1, activity.getString(R.string.database_url));
                } else {
                    AppUtils.incrementCounter("global_statistics", "anonymous_clients_count", 1, null);
                }
                if (mAnonymousAuthListener != null) {
                    mAnonymousAuthListener.onAuthSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (mAnonymousAuthListener != null) {
                    mAnonymousAuthListener.onAuthFailed(e);
                }
            }
        });
    }

    /**
     * Checks run in order: empty or null, email format, then a minimum of 6 characters. The first
     * failure shows its toast and returns false. The progress bar is hidden on every path,
     * including success.
     */
    public static boolean checkEmailPass(LoginFragment loginFragment, String email, String pass) {
        if ((email == null) || (pass == null) || email.equals("") || pass.equals("")) {
            AppUtils.showToast(loginFragment.getActivity(), R.string.err_empty_fields, 1500);
            dismissLoading(loginFragment);
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AppUtils.showToast(loginFragment.getActivity(), R.string.err_invalid_email, 1500);
            dismissLoading(loginFragment);
            return false;
        }
        if (pass.length() < 6) {
            AppUtils.showToast(loginFragment.getActivity(), R.string.err_invalid_password, 1500);
            dismissLoading(loginFragment);
            return false;
        }
        dismissLoading(loginFragment);
        return true;
    }


    /**
     * A collision (the email is already registered) gets its own toast; any other failure is
     * reported to Crashlytics. The progress bar is hidden whether creation succeeded or not.
     */
    private static void createAccount(String email, String password, LoginFragment loginFragment) {
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        try {
                            throw task.getException();
                        } catch (FirebaseAuthUserCollisionException e) {
                            AppUtils.showToast(loginFragment.getActivity(), R.string.err_invalid_account, 2000);

                        } catch (Exception e) {
                            AppUtils.showToast(loginFragment.getActivity(), R.string.err_signing, 1500);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    dismissLoading(loginFragment);
                });
    }

    private static void dismissLoading(LoginFragment loginFragment) {
        loginFragment.progressBar.setVisibility(View.GONE);
    }

    /**
     * Any sign-in failure, such as a wrong password as well as an unknown account, leads to an
     * attempt to register the same credentials. A successful sign-in leaves the progress bar as it
     * is.
     */
    public static void emailAuth(final String email, final String password, final LoginFragment loginFragment) {
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        try {
                            createAccount(email, password, loginFragment);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
    }

    public static FirebaseUser getCurrentUser() {
        mFirebaseAuth = FirebaseAuth.getInstance();
        return mFirebaseAuth.getCurrentUser();
    }

    /**
     * Returns null when nobody is signed in or the user has no email, for example an anonymous
     * session.
     */
    public static String getEmail() {
        mFirebaseAuth = FirebaseAuth.getInstance();
        if (mFirebaseAuth.getCurrentUser() != null) {
            if (mFirebaseAuth.getCurrentUser().getEmail() != null) {
                return mFirebaseAuth.getCurrentUser().getEmail();
            }
        }
        return null;
    }


    /**
     * Returns the id of the last provider in the list that is not the email/password one. It
     * returns an empty string when there is no user or only email/password is linked.
     */
    public static String getProvider() {
        mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String providerId = "";
        if (user != null) {
            try {
                for (UserInfo profile : user.getProviderData()) {
                    if (!profile.getProviderId().equals("password")) { //check if it's not the mail provider
                        providerId = profile.getProviderId();
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return providerId;
    }

    /**
     * Falls back to the email when the display name is null or empty, so the result can still be
     * null. " - " is returned only when no user is signed in.
     */
    public static String getUsername() {
        mFirebaseAuth = FirebaseAuth.getInstance();
        String name;
        if (mFirebaseAuth.getCurrentUser() != null) {
            if (mFirebaseAuth.getCurrentUser().getDisplayName() != null && !mFirebaseAuth.getCurrentUser().getDisplayName().isEmpty()) {
                name = mFirebaseAuth.getCurrentUser().getDisplayName();
            } else {
                name = mFirebaseAuth.getCurrentUser().getEmail();
            }
        } else {
            name = " - ";
        }
        return name;
    }


    /**
     * Only the ID token is passed; the access token is null. The listener is tied to the activity,
     * and nothing is started if the fragment is detached. A successful sign-in does not hide the
     * progress bar here.
     */
    public static void googleAuth(final LoginFragment loginFragment, GoogleSignInAccount account) {
        mFirebaseAuth = FirebaseAuth.getInstance();
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        if (loginFragment.getActivity() != null) {
            mFirebaseAuth.signInWithCredential(credential)
                    .addOnCompleteListener(loginFragment.getActivity(), task -> {
                        if (!task.isSuccessful()) {
                            dismissLoading(loginFragment);
                            try {
                                throw task.getException();
                            } catch (FirebaseAuthUserCollisionException e) {
                                AppUtils.showToast(loginFragment.getActivity(), R.string.err_mail_already_used, 2000);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
        }
    }

    /**
     * The return value comes only from the system's active network state. As a side effect, it
     * starts a new HTTP probe unless one is already running, so isInternetAvailable is updated
     * later, not by this call.
     */
    public static boolean isDataConnected(Activity activity) {
        if (activity != null) {
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connMgr != null) {
                networkInfo = connMgr.getActiveNetworkInfo();
            }
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                if (internetCheckTask == null || !internetCheckTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    try {
                        AppUtils.cancelAsyncTask(internetCheckTask);
                    } catch (Exception ignored) {
                    }
                    internetCheckTask = new InternetCheckTask();
                    internetCheckTask.execute();
                }
            }
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return false;
    }


    // Probes a known host; reports no internet only after three failed checks in a row.
    public static class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {
        public boolean internetAvailable;

        /**
         * Starting from the current shared flag means a single failed probe never flips the
         * result; only a success or a third consecutive failure changes it.
         */
        public InternetCheckTask() {
            internetAvailable = isInternetAvailable;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            HttpURLConnection urlc = null;
            try {
                // HEAD with a 5 s connect and 6 s read timeout, so no body is downloaded. The
                // connection is opened through Firebase Performance instrumentation.
                urlc = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(MyApplication.getAppContext().getString(R.string.connectivity_check_url))).openConnection());
                urlc.setRequestMethod("HEAD");
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(5000);
                urlc.setReadTimeout(6000);
                urlc.connect();
                int responseCode = urlc.getResponseCode();
                // Any non-2xx code counts as a failure, the same as an exception. Example: two
                // failures leave the count at 2 with the flag unchanged; the third sets it false
                // and resets the count to 0.
                if (responseCode >= 200 && responseCode <= 299) {
                    internetAvailable = true;
                    httpConnectionCount = 0;
                } else {
                    httpConnectionCount++;
                    if (httpConnectionCount >= 3) {
                        internetAvailable = false;
                        httpConnectionCount = 0;
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                httpConnectionCount++;
                if (httpConnectionCount >= 3) {
                    internetAvailable = false;
                    httpConnectionCount = 0;
                }
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
            return internetAvailable;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                isInternetAvailable = result;
            } catch (Exception ignored) {
            }
        }

    }


    /**
     * Anonymous sessions count as signed out, which also makes logout do nothing for them.
     */
    public static boolean isUserSignedIn() {
        mFirebaseAuth = FirebaseAuth.getInstance();
        return (mFirebaseAuth.getCurrentUser() != null && !mFirebaseAuth.getCurrentUser().isAnonymous());
    }

    public static void logout(final Activity activity) {
        try {
            if (!isUserSignedIn()) {
                return;
            }
            // Each linked provider is handled separately. Google is signed out and then has its
            // access revoked once sign-out completes. Facebook's LoginManager is logged out. Any
            // other id, including "firebase", signs out of Firebase itself.
            for (UserInfo profile : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
                String providerId = profile.getProviderId();
                switch (providerId) {
                    case GoogleAuthProvider.PROVIDER_ID:
                        try {
                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestEmail()
                                    .build();
                            mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
                            mGoogleSignInClient.signOut().addOnCompleteListener(task -> mGoogleSignInClient.revokeAccess());
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        break;
                    case FacebookAuthProvider.PROVIDER_ID:
                        LoginManager.getInstance().logOut();
                        break;
                    case "firebase":
                    default:
                        FirebaseAuth.getInstance().signOut();
                        break;
                }
            }
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends the reset mail to the trimmed text of the input field. Success and failure are both
     * handled inside the completion callback, which first hides the progress bar.
     */
    public static void resetPassword(LoginFragment loginFragment, TextInputLayout mailInputLay, View opacityBkg) {
        mFirebaseAuth = FirebaseAuth.getInstance();
        if (loginFragment.getActivity() != null) {
            mFirebaseAuth.sendPasswordResetEmail(AppUtils.getTextFromInputLayout(mailInputLay).trim()).addOnCompleteListener(task -> {
                dismissLoading(loginFragment);
                if (task.isSuccessful()) {
                    AppUtils.showToast(loginFragment.getActivity(), R.string.redirected_to_email_app, 2000);
                    // The Handler binds to the thread running this callback. After 2 s, if the
                    // fragment is still attached, it clicks the background view and then opens an
                    // email app through the email category.
                    new Handler().postDelayed(() -> {
                        if (loginFragment.getActivity() == null)
                            return;
                        opacityBkg.performClick();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                        try {
                            loginFragment.getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // no email app installed
                        }
                    }, 2000);
                } else {
                    try {
                        throw task.getException();
                    } catch (Exception e) {
                        try {
                            mailInputLay.setError(loginFragment.getString(R.string.err_no_account_linked_to_email));
                            mailInputLay.setErrorEnabled(true);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
            });
        }
    }


    /**
     * Both outcomes only hide the progress bar. The listener is scoped to the activity, and
     * nothing starts if the fragment is detached.
     */
    public static void signInWithPhone(LoginFragment loginFragment, PhoneAuthCredential credential) {
        mFirebaseAuth = FirebaseAuth.getInstance();
        if (loginFragment.getActivity() != null) {
            mFirebaseAuth.signInWithCredential(credential).addOnCompleteListener(loginFragment.getActivity(), task -> {
                if (task.isSuccessful()) {
                    // Sign in success
                    dismissLoading(loginFragment);
                } else {
                    dismissLoading(loginFragment);
                }
            });
        }
    }

    /**
     * Receives the outcome of anonymousAuthentication, one callback per attempt, and only when it
     * is registered beforehand.
     */
    public interface AuthListener {
        void onAuthSuccess();

        void onAuthFailed(Exception e);
    }
}
