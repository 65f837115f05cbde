/*
 * Drives a sign-in screen that accepts an email with password, a phone number verified by SMS
 * code, Google and, behind a build-flavor check, Facebook, all ending in Firebase Authentication.
 * onViewCreated reads the screen type, sets up the toolbar and gets FirebaseAuth; onStart then
 * runs bindViews to look up views and attach listeners, and registers the auth-state listener that
 * onStop removes. One login button serves both the email and the phone flow: its handler picks the
 * flow from the typed text and moves through steps tracked by verificationId and the password
 * field's visibility, so repeated clicks go from entry to verification. Whichever provider
 * succeeds, onAuthStateChanged reacts to the new Firebase user by filling gaps in its
 * users_profiles document, showing a welcome toast and removing the fragment from the back stack.
 */
package app.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.iwgang.countdownview.CountdownView;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseAuthHelper;

import com.facebook.login.LoginResult;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.WelcomeActivity;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.Image;
import project.iobird.menutiumandroid.models.UserProfile;

/**
 * The fragment passes itself to FirebaseAuthHelper for email, phone, Google and reset calls, and
 * its fields are public, so keep those calls in mind before changing what a field holds.
 */
public class LoginFragment extends Fragment {

    /**
     * Set in onViewCreated; bindViews and the editor actions find views through it, so they only
     * work after onViewCreated has run.
     */
    public View rootView;
    public TextInputLayout loginInput;
    public TextInputLayout passwordInput;
    /**
     * These three layouts are looked up in onViewCreated and switched between by
     * showResetPasswordLayout and showLoginButtons.
     */
    public View passwordLayout;
    public View loginButtonsLayout;
    public View resetLayout;
    public FirebaseAuth firebaseAuth;
    /**
     * Created in onViewCreated, added in onStart and removed in onStop, so auth events reach this
     * fragment only while it is started.
     */
    public FirebaseAuth.AuthStateListener authStateListener;
    public ProgressBar progressBar;
    /**
     * Created in bindViews when the flavor check passes, or on the first Facebook click otherwise;
     * onActivityResult hands every result other than the Google one to it.
     */
    public CallbackManager callbackManager;
    public LoginButton facebookLoginButton;
    /**
     * Read from the login field on each login click and, for phone numbers, rewritten with an
     * international prefix; sendVerificationCode sends this rewritten value.
     */
    public String loginText;
    public String passwordText;
    /**
     * Taken from the arguments in onViewCreated; 1 keeps the layout's own toolbar and back image
     * and leaves the activity back button alone on close, while any other value, 0 included, hides
     * that toolbar and uses the activity's back button.
     */
    public short authType;

    public TextInputLayout verificationCodeInput;
    public CountdownView countdownView;
    public View resendCodeContainer;
    public View resendCodeButton;
    /**
     * Non-null means a code was sent and the next login click checks the typed code instead of
     * sending one; that click sets it back to null whatever the outcome.
     */
    public String verificationId; //The verification ID received when the code is sent.
    /**
     * Null until the first onCodeSent, so the first send is a normal request and later sends pass
     * this token to force a resend.
     */
    public PhoneAuthProvider.ForceResendingToken resendToken; //The token used to force resend.
    /**
     * Built in bindViews and passed to every verifyPhoneNumber call, so the first send and each
     * resend report through the same handlers.
     */
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    /**
     * Built by createGoogleClient on the first Google click after each start and reused by later
     * clicks.
     */
    public GoogleSignInClient googleSignInClient;

    /**
     * The type goes through the arguments bundle, where onViewCreated reads it; for example
     * newInstance((short) 1) gives the layout with its own toolbar and back image.
     */
    public static LoginFragment newInstance(short type) {
        LoginFragment loginFragment = new LoginFragment();

        Bundle dataInBundle = new Bundle();
        dataInBundle.putSerializable("type", type);

        loginFragment.setArguments(dataInBundle);

        return loginFragment;
    }

    /**
     * Runs from onStart, so each time the fragment starts the views are looked up again, the click
     * and editor listeners are replaced and the verification callbacks are rebuilt; it needs
     * rootView from onViewCreated.
     */
    public final void bindViews() {
        loginInput = rootView.findViewById(R.id.login_input);
        passwordInput = rootView.findViewById(R.id.password_input);
        verificationCodeInput = rootView.findViewById(R.id.verification_code_input);
        resendCodeContainer = rootView.findViewById(R.id.resend_code_container);
        countdownView = rootView.findViewById(R.id.verification_code_counter);
        resendCodeButton = rootView.findViewById(R.id.verification_code_resend);
//      Listener to code resend button
        resendCodeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                resendCodeButton.setVisibility(View.INVISIBLE);
                sendVerificationCode();
            }
        });

        // Creating the manager up front gives onActivityResult a Facebook callback manager to
        // forward results to.
        if (AppUtils.isMenutiumFlavor()) {
            callbackManager = CallbackManager.Factory.create();
        }

        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                countdownView.stop(); //Will end counter
                FirebaseAuthHelper.signInWithPhone(LoginFragment.this, phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                // getResources needs the fragment attached and throws otherwise; the catch drops
                // that case, leaving the views in whatever state they were.
                try {
                    // Invalid credentials show the phone-format error on the login field, too many
                    // requests shows a Snackbar (duration 0 is Snackbar.LENGTH_LONG), and any
                    // other failure shows the device error on the login field.
                    if (e instanceof FirebaseAuthInvalidCredentialsException) {
                        //Invalid request
                        loginInput.setError(getResources().getString(R.string.wrong_phone_pattern));
                    } else if (e instanceof FirebaseTooManyRequestsException) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.attempt_limit_reached), 0).show();
                    } else {
                        Log.d("jdoe", "FirebaseException : " + e.getMessage());
                        loginInput.setErrorEnabled(true);
                        loginInput.setError(getResources().getString(R.string.device_not_allowed));
                    }
                    // Every failure case ends here, hiding progress, showing the resend button and
                    // stopping the counter, so the user can retry at once without waiting out the
                    // two minutes.
                    progressBar.setVisibility(View.GONE);
                    resendCodeButton.setVisibility(View.VISIBLE);
                    countdownView.stop(); //End counter
                    countdownView.setVisibility(View.INVISIBLE);

                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                // Both values are stored before the try, so the next login click can verify the
                // code even when the fragment is detached and the views cannot be updated.
                LoginFragment.this.verificationId = verificationId;
                LoginFragment.this.resendToken = token;
                try {
                    if (getActivity() != null) {
                        progressBar.setVisibility(View.GONE);
                        resendCodeButton.setVisibility(View.INVISIBLE);
                        countdownView.setVisibility(View.VISIBLE);
                        countdownView.start(120000); //Start counter (2 min)
                        // When the 120 s run out the counter is hidden and the resend button
                        // appears, which is the only route to a resend apart from a failed
                        // verification.
                        countdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                            @Override
                            public void onEnd(CountdownView cv) {
                                countdownView.stop(); //End counter
                                countdownView.setVisibility(View.INVISIBLE);
                                resendCodeButton.setVisibility(View.VISIBLE);
                            }
                        });
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.sms_sent), 0).show();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(@NonNull String verificationId) {
                try {
                    AppUtils.showToast(LoginFragment.this.getActivity(), R.string.verification_code_not_found, 4000);
                    LoginFragment.this.verificationId = verificationId;
                    progressBar.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        };

        // The same handler serves the email and phone flows; see handleLoginClick for how it picks
        // one.
        rootView.findViewById(R.id.login_button).setOnClickListener(this::handleLoginClick);
        // Resetting the shared counter on every start makes the next Google click build a fresh
        // sign-in client.
        WelcomeActivity.launchCount = 0;
        rootView.findViewById(R.id.google_login_button).setOnClickListener(this::handleGoogleLoginClick);
        if (AppUtils.isMenutiumFlavor()) {
            // The visible facebook_login_button forwards to this SDK LoginButton, which carries
            // the requested permissions and is bound to this fragment so its result comes back
            // through onActivityResult.
            facebookLoginButton = rootView.findViewById(R.id.facebook_LB);
            facebookLoginButton.setPermissions("public_profile", "email");
            facebookLoginButton.setFragment(this);
            rootView.findViewById(R.id.facebook_login_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.facebook_login_button).setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    // Nothing happens without a data connection; the callback is registered again
                    // on each click before the login window opens.
                    if (FirebaseAuthHelper.isDataConnected(getActivity())) {
                        //1- Check if facebook callback is already initialisee
                        if (callbackManager == null) {
                            callbackManager = CallbackManager.Factory.create();
                        }
                        //2- Register the facebook callback
                        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                progressBar.setVisibility(View.GONE);
                                signInWithFacebook(getActivity(), loginResult.getAccessToken());
                            }

                            @Override
                            public void onCancel() {
                                showSignInError();
                            }

                            @Override
                            public void onError(FacebookException error) {
                                showSignInError();
                            }
                        });
                        //3- Show facebook popup (Will trigger the callback)
                        facebookLoginButton.performClick();
                    }
                }
            });
        }
        rootView.findViewById(R.id.forgot_password).setOnClickListener(this::showResetPasswordLayout);
        rootView.findViewById(R.id.reset_password_button).setOnClickListener(this::handleResetPasswordClick);
        rootView.findViewById(R.id.back_button).setOnClickListener(this::showLoginButtons);

        // Enter or Done in either field acts like a press of the login button, through the two
        // editor-action methods below.
        if (loginInput.getEditText() != null) {
            loginInput.getEditText().setOnEditorActionListener(this::onEmailEditorAction);
        }
        if (passwordInput.getEditText() != null) {
            passwordInput.getEditText().setOnEditorActionListener(this::onPasswordEditorAction);
        }
    }

    /**
     * Turns the Facebook access token into a Firebase credential and signs in; the completion
     * listener is tied to the given activity, so it is dropped if that activity stops first, and
     * otherwise passes the result to handleSignInResult.
     */
    public final void signInWithFacebook(Activity activity, AccessToken token) {
        //Create firebase credential out of the facebook access token (That was gotten by the user manually though the facebook button)
        AuthCredential facebook_credential = FacebookAuthProvider.getCredential(token.getToken());

        //Use the facebook credential to trigger a firebase authentication
        firebaseAuth.signInWithCredential(facebook_credential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                handleSignInResult(task);
            }
        });
    }

    /**
     * On success it reads the user's users_profiles document, fills an empty email, empty name or
     * missing photo from the Firebase user, and writes the whole object back without merge; a
     * successful sign-in also triggers onAuthStateChanged, which merges into the same document.
     */
    private void handleSignInResult(Task authResultTask) {
        if (authResultTask.isSuccessful()) {
            // getCurrentUser is read after a successful sign-in, when Firebase has set the
            // signed-in user.
            FirebaseFirestore.getInstance().collection("users_profiles").document(FirebaseAuthHelper.getCurrentUser().getUid()).get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> labelTask) {
                            // A failed read leaves the stored profile as it is.
                            if (!labelTask.isSuccessful()) {
                                return;
                            }
                            DocumentSnapshot document = labelTask.getResult();
                            UserProfile userProfile;
                            // A missing document starts from an empty UserProfile, so all three
                            // fields below get filled from the Firebase user.
                            if (document != null && document.exists()) {
                                // If user exist in firestore get its data and then edit it later with facebook name
                                userProfile = document.toObject(UserProfile.class);
                            } else {
                                // Else create new profile
                                userProfile = new UserProfile();
                            }
                            //Set user email
                            try {
                                if (TextUtils.isEmpty(userProfile.getEmail())) {
                                    userProfile.setEmail(FirebaseAuthHelper.getCurrentUser().getEmail());
                                }
                                //Set user name
                                if (TextUtils.isEmpty(userProfile.getName())) {
                                    userProfile.setName(FirebaseAuthHelper.getUsername());
                                }
                                if (userProfile.getPhoto() == null) {
                                    userProfile.setPhoto(new Image("ref", FirebaseAuthHelper.getCurrentUser().getPhotoUrl().toString()));
                                }
                                // set without SetOptions.merge replaces the stored document with
                                // the fields of userProfile.
                                FirebaseFirestore.getInstance().collection("users_profiles").document(FirebaseAuthHelper.getCurrentUser().getUid()).set(userProfile);
                            } catch (Exception ignored) {
                            }
                        }
                    });
        } else {
            //Intercept if user is already registered with another signin method
            try {
                // Rethrowing the task's exception lets the catch clauses sort it by type; a null
                // exception becomes a NullPointerException and lands in the generic branch.
                throw Objects.requireNonNull(authResultTask.getException());
            } catch (FirebaseAuthUserCollisionException mailCollision) {
                if (getActivity() instanceof BasicActivity) {
                    ((BasicActivity) getActivity()).displayMessage(R.string.err_mail_already_used, R.color.yellow_message, 3000);
                } else {
                    try {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.err_mail_already_used), 0).show();
                    } catch (Exception ignore) {
                        AppUtils.showToast(getActivity(), R.string.err_mail_already_used, 5000);
                    }
                }
            } catch (Exception other) {
                // Any other failure shows the generic sign-in error and is recorded in
                // Crashlytics.
                showSignInError();
                FirebaseCrashlytics.getInstance().recordException(other);
                other.printStackTrace();
            }
        }
    }

    //#region ################### Buttons ###################
    private void handleGoogleLoginClick(View v) {
        // bindViews sets launchCount to 0 on each start, so the first click after a start builds
        // the Google client and raises the count, and later clicks reuse that client.
        if (FirebaseAuthHelper.isDataConnected(getActivity())) {
            if (WelcomeActivity.launchCount > 0) {
                startGoogleSignIn();
            } else {
                createGoogleClient();
                WelcomeActivity.launchCount++;
                startGoogleSignIn();
            }
        }
    }

    /**
     * For a phone number the first click sends an SMS code and reveals the code field, and the
     * next click signs in with the typed code; for an email the first click reveals the password
     * field, and the next click checks both values and signs in.
     */
    private void handleLoginClick(View v) {
        loginText = AppUtils.getTextFromInputLayout(loginInput);
        passwordText = AppUtils.getTextFromInputLayout(passwordInput);
        // Errors from the previous attempt are cleared before the new input is checked.
        loginInput.setErrorEnabled(false);
        passwordInput.setErrorEnabled(false);
        try {
            if (!FirebaseAuthHelper.isDataConnected(getActivity())) {
                return;
            }
            if (TextUtils.isEmpty(loginText)) {
                loginInput.setError(getResources().getString(R.string.required_field));
            } else if (getActivity() != null) {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // Spaces are removed only for this test: "+33 6 12" becomes "+33612" and counts as
                // a phone number, while text holding a letter or "@" goes to the email flow.
                if (loginText.replaceAll(" ", "").matches("[\\+0-9]+")) {
                    // Phone sign-in needs a phone-capable device with a ready SIM; otherwise the
                    // branch below explains which one is missing.
                    if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        String countryZipCode = "+" + AppUtils.getCountryZipCode(getActivity());
                        loginInput.setErrorEnabled(false);
                        // With a country code of +33, "0033612345678" becomes "+33612345678",
                        // "612345678" becomes "+33612345678", and text that already starts with
                        // "+" is kept as typed.
                        if (loginText.indexOf("00") == 0) {
                            loginText = loginText.replaceFirst("00", "+");
                        } else if (loginText.indexOf("+", 0) != 0 && !loginText.contains(countryZipCode)) {
                            loginText = countryZipCode + loginText;
                        }
                        // A stored verificationId means a code was already sent, so this click
                        // checks the typed code instead of sending another.
                        if (verificationId != null) {
                            try {
                                // Any exception from building the credential or starting sign-in
                                // is only recorded, with no message on screen.
                                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, AppUtils.getTextFromInputLayout(verificationCodeInput));
                                FirebaseAuthHelper.signInWithPhone(this, credential);
                            } catch (Exception exception) {
                                FirebaseCrashlytics.getInstance().recordException(exception);
                            }
                            // Cleared whatever the result, so after a wrong code the next click
                            // sends a new SMS, forced through resendToken.
                            verificationId = null;
                        } else {
                            // First phone step: swap the password field for the code field and
                            // resend controls, then send the SMS.
                            passwordInput.setVisibility(View.GONE);
                            verificationCodeInput.setVisibility(View.VISIBLE);
                            resendCodeContainer.setVisibility(View.VISIBLE);
                            sendVerificationCode();
                        }
                    } else if (tm != null) {
                        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            loginInput.setErrorEnabled(true);
                            loginInput.setError(getResources().getString(R.string.not_supporting_phone_auth));
                        } else if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                            loginInput.setErrorEnabled(true);
                            loginInput.setError(getResources().getString(R.string.needs_sim_card));
                        }
                    }
                } else {
                    // The email flow hides the phone controls in case an earlier phone attempt
                    // showed them.
                    verificationCodeInput.setVisibility(View.GONE);
                    resendCodeContainer.setVisibility(View.GONE);
                    // A visible password field means this is the second click, so the password is
                    // checked and sign-in is attempted.
                    if (passwordInput.getVisibility() == View.VISIBLE) {
                        if (TextUtils.isEmpty(passwordText)) {
                            passwordInput.setError(getResources().getString(R.string.required_field));
                        } else {
                            // Reopen Keyboard
                            passwordInput.getEditText().requestFocus();
                            // Progress is shown and emailAuth is called only when checkEmailPass
                            // accepts both values.
                            if (FirebaseAuthHelper.checkEmailPass(this, loginText, passwordText)) {
                                progressBar.setVisibility(View.VISIBLE);
                                FirebaseAuthHelper.emailAuth(loginText, passwordText, this);
                                AppUtils.hideSoftKeyboard(getActivity());
                            }
                        }
                    } else {
                        // First email click: no sign-in yet, just reveal the password field, focus
                        // it and open the keyboard.
                        passwordInput.setVisibility(View.VISIBLE);
                        if (passwordInput.getEditText() != null) {
                            passwordInput.setHint(getResources().getString(R.string.password));
                            // Reopen Keyboard
                            passwordInput.getEditText().requestFocus();
                            AppUtils.showSoftKeyboard(getActivity(), passwordInput.getEditText());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the click handling is recorded in Crashlytics and the screen stays
            // as it was.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Switches to reset mode: the login field now asks for an email, and the login buttons and
     * password layout are hidden.
     */
    private void showResetPasswordLayout(View v) {
        loginInput.setHint(getResources().getString(R.string.email));
        loginButtonsLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        resetLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Requires a data connection; null text or text that is not an email address shows the
     * invalid-email error, and a valid address is passed to resetPassword along with the back
     * button view.
     */
    private void handleResetPasswordClick(View v) {
        if (FirebaseAuthHelper.isDataConnected(getActivity())) {
            // Check if text in input is not null
            if (AppUtils.getTextFromInputLayout(loginInput) != null) {
                // If email is in right format
                if (Patterns.EMAIL_ADDRESS.matcher(AppUtils.getTextFromInputLayout(loginInput)).matches()) {
                    loginInput.setErrorEnabled(false);
                    FirebaseAuthHelper.resetPassword(this, loginInput, rootView.findViewById(R.id.back_button));
                } else {
                    loginInput.setErrorEnabled(true);
                    loginInput.setError(getResources().getString(R.string.err_invalid_email));
                }
            } else {
                loginInput.setErrorEnabled(true);
                loginInput.setError(getResources().getString(R.string.err_invalid_email));
            }
        }
    }

    /**
     * Undoes showResetPasswordLayout, bringing back the combined email-or-phone hint, the login
     * buttons and the password layout.
     */
    private void showLoginButtons(View v) {
        loginInput.setHint(getResources().getString(R.string.email_or_telephone));
        loginButtonsLayout.setVisibility(View.VISIBLE);
        resetLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returning false leaves the event unconsumed, so the keyboard's own handling still runs after
     * the login button is pressed.
     */
    private boolean onEmailEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            rootView.findViewById(R.id.login_button).performClick();
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            rootView.findViewById(R.id.login_button).performClick();
        }
        return false;
    }

    /**
     * Behaves the same as onEmailEditorAction, so Enter or Done in the password field also presses
     * the login button.
     */
    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            rootView.findViewById(R.id.login_button).performClick();
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            rootView.findViewById(R.id.login_button).performClick();
        }
        return false;
    }
    //#endregion ################### Buttons ###################

    private void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        // The keyboard is hidden on every auth change, sign-out included.
        AppUtils.hideSoftKeyboard(getActivity());
        FirebaseUser user = firebaseAuth.getCurrentUser();
        // Only a signed-in, non-anonymous user leads to the profile check; a sign-out or anonymous
        // user does nothing more.
        if (user != null && !user.isAnonymous()) {
            // Check if user already exist in firestore each time he signs in (normally it should exist on firebase but not on firestore (In case database is reset))
            FirebaseFirestore.getInstance().collection("users_profiles").document(user.getUid()).get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // A failed read leaves result null and is handled like a missing
                            // document, so it counts a new client and writes the fields the
                            // Firebase user has.
                            DocumentSnapshot result = null;
                            if (task.isSuccessful()) {
                                result = task.getResult();
                            }
                            Map<String, Object> profileMap = new HashMap<>();
                            // For an existing profile only fields that are empty in Firestore and
                            // present on the Firebase user go in the map; for example an empty
                            // stored name and a Google display name give a map holding just
                            // "name".
                            if (result != null && result.exists()) {
                                // If user exist in firestore then check if all is fine (details missed were removed from the database) and populate nullities of profile map
                                UserProfile userProfile = result.toObject(UserProfile.class);
                                if (userProfile != null) {
                                    if (TextUtils.isEmpty(userProfile.getEmail()) && user.getEmail() != null) {
                                        profileMap.put("email", user.getEmail());
                                    }
                                    if (TextUtils.isEmpty(userProfile.getPhone()) && user.getPhoneNumber() != null) {
                                        profileMap.put("phone", user.getPhoneNumber());
                                    }
                                    if (TextUtils.isEmpty(userProfile.getName()) && user.getDisplayName() != null) {
                                        profileMap.put("name", user.getDisplayName());
                                    }
                                }
                            } else {
                                // If user doesnt exist in firestore create a new profile for him
                                // Increment client count for Analytics
                                if (AppUtils.isMenutiumFlavor()) {
                                    AppUtils.incrementCounter("global_statistics", "clients_count", 1, getString(R.string.database_url));
                                }
                                AppUtils.incrementCounter("global_statistics", "clients_count", 1, null);
                                if (user.getEmail() != null) {
                                    profileMap.put("email", user.getEmail());
                                }
                                if (user.getPhoneNumber() != null) {
                                    profileMap.put("phone", user.getPhoneNumber());
                                }
                                if (user.getDisplayName() != null) {
                                    profileMap.put("name", user.getDisplayName());
                                }
                            }
                            // Nothing is written when every field is already filled; the merge
                            // keeps any stored fields not in the map.
                            if (!AppUtils.isMapEmpty(profileMap)) {// If the map is not empty, that means some details are missing/new
                                FirebaseFirestore.getInstance().collection("users_profiles").document(user.getUid())
                                        .set(profileMap, SetOptions.merge());
                            }
                            // Show Welcome Message
                            try {
                                String welcomeMessage = getResources().getString(R.string.welcome_user);
                                final int WELCOME_MSG_DURATION = 1500;
                                if (FirebaseAuthHelper.getUsername() != null) {
                                    welcomeMessage = welcomeMessage + "\n" + FirebaseAuthHelper.getUsername();
                                }
                                AppUtils.showToast(LoginFragment.this.getActivity(), welcomeMessage, WELCOME_MSG_DURATION);
                            } catch (Exception ignored) {
                            }
                            // Every provider's progress indicator ends here once a signed-in user
                            // has been handled.
                            progressBar.setVisibility(View.GONE);
                            // Close Login Screen
                            if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                if (getActivity() instanceof BasicActivity) {
                                    try {
                                        // With authType 1 the activity back button is left as it
                                        // is, since that layout has its own back image.
                                        if (authType != 1) {
                                            ((BasicActivity) getActivity()).showBackButton(false);
                                        }
                                        getActivity().getSupportFragmentManager().beginTransaction().remove(LoginFragment.this).commit();
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } catch (Exception exception) {
                                        FirebaseCrashlytics.getInstance().recordException(exception);
                                    }
                                } else if (getActivity() instanceof WelcomeActivity) {
                                    try {
                                        getActivity().getSupportFragmentManager().beginTransaction().remove(LoginFragment.this).commit();
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } catch (Exception exception) {
                                        FirebaseCrashlytics.getInstance().recordException(exception);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    //#region ################### Google Sign ###################
    public final void startGoogleSignIn() {
        // Needs googleSignInClient from createGoogleClient; the request code 320 is the one
        // onActivityResult checks for Google results.
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 320);
    }

    /**
     * Only runs while attached to an activity; the options ask Google for an ID token for the web
     * client ID and for the user's email.
     */
    public final void createGoogleClient() {
        if (getActivity() != null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        }
    }

    /**
     * Request code 320 is the Google sign-in result; every other result goes to the Facebook
     * callback manager, and any exception is printed and recorded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 320) {
                // getResult(ApiException.class) throws ApiException when the Google sign-in failed
                // or was cancelled, which shows the sign-in error.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    if (account != null) {
                        // Progress is shown after the account goes to googleAuth and hidden again
                        // by onAuthStateChanged or showSignInError.
                        FirebaseAuthHelper.googleAuth(this, account);
                        progressBar.setVisibility(View.VISIBLE);

                    } else {
                        showSignInError();
                    }
                } catch (ApiException ignored) {
                    showSignInError();
                }
            } else {
                // Pass the activity result back to the Facebook SDK
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Hides progress and shows the sign-in error, through BasicActivity's yellow message for 3000
     * ms or a Snackbar; if neither can be shown the error is dropped.
     */
    public final void showSignInError() {
        progressBar.setVisibility(View.GONE);
        try {
            if (getActivity() instanceof BasicActivity) {
                ((BasicActivity) getActivity()).displayMessage(R.string.err_signing, R.color.yellow_message, 3000);
            } else {
                Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.err_signing), 0).show();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Called by the first phone step of the login button and by the resend button; the progress
     * shown here is hidden by onCodeSent, onVerificationFailed or onCodeAutoRetrievalTimeOut.
     */
    public final void sendVerificationCode() {
        try {
            progressBar.setVisibility(View.VISIBLE);
            // The 120-second timeout matches the 120000 ms countdown started in onCodeSent. A resend
            // passes the token from onCodeSent so that it is forced.
            // loginText goes out as normalised above, with any typed spaces still in it, because
            // the spaces were removed only for the pattern test.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(loginText, 120, java.util.concurrent.TimeUnit.SECONDS, LoginFragment.this.getActivity(), verificationCallbacks, resendToken);
        } catch (Exception ignored) {
        }
    }
    //#endregion ################### Google Sign ###################


    // #region Default overrides
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the container adds it.
        return inflater.inflate(R.layout.login_layout, container, false);
    }

    /**
     * Runs before onStart, so everything bindViews and the auth listener use (rootView,
     * progressBar, the layouts and firebaseAuth) is set up here first.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        if (getActivity() != null) {
            // Keeps the keyboard closed when the screen opens; the login flow opens it itself when
            // the password field appears.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        progressBar = rootView.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(false);

        //Get the type of the module to choose the layout
        if (getArguments() != null && !getArguments().isEmpty()) {
            // newInstance stores a boxed Short under "type", and this cast unboxes it. The
            // arguments are kept, so a recreated fragment reads it again. With no arguments,
            // authType stays 0.
            authType = (short) getArguments().get("type");
        }
        // Type 1 keeps the layout's toolbar, halves the back image's measured size and makes it
        // act like the system back action.
        if (authType == (short) 1 && getContext() != null) {
            ImageView backButtonImage = rootView.findViewById(R.id.backBtnImage);
            backButtonImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup.LayoutParams params = backButtonImage.getLayoutParams();
            params.height = backButtonImage.getMeasuredHeight() / 2;
            params.width = backButtonImage.getMeasuredWidth() / 2;
            backButtonImage.setLayoutParams(params);
            backButtonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            // Other types hide the layout's toolbar and back image; a BasicActivity host shows its
            // own title and back button instead.
            rootView.findViewById(R.id.auth_toolbar).setVisibility(View.GONE);
            rootView.findViewById(R.id.backBtnImage).setVisibility(View.GONE);
            if (getActivity() instanceof BasicActivity) {
                getActivity().setTitle(R.string.sign_in_tab);
                ((BasicActivity) getActivity()).showBackButton(true);
            }
        }

        passwordLayout = rootView.findViewById(R.id.password_layout);
        loginButtonsLayout = rootView.findViewById(R.id.login_buttons_layout);
        resetLayout = rootView.findViewById(R.id.reset_layout);

        // Only created here; the listener is attached in onStart, after bindViews has set up the
        // views.
        firebaseAuth = FirebaseAuth.getInstance();
        // Use the app language for the messages sent by Firebase
        firebaseAuth.useAppLanguage();
        authStateListener = this::onAuthStateChanged;
    }

    /**
     * Adding an AuthStateListener calls it once with the current state, so an already signed-in
     * user goes straight through onAuthStateChanged and the screen closes.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindViews();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    /**
     * Removing the listener stops profile checks and closing the screen while the fragment is not
     * started.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }
    //#endregion Default overrides
}
