/*
 * Builds the settings screen, or a sign-in prompt when no user is signed in, and opens the
 * profile, password, QR code and sign-in screens from it. The host activity is cast to
 * BasicActivity for its progress bar, back button and profile picture. visitCount decides whether
 * the user goes straight to sign-in or sees a message they can tap. Logging out signs the user
 * out, starts anonymous sign-in, and closes the activity once that finishes, whether it worked or
 * not.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseAuthHelper;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;

public class SettingsFragment extends Fragment {

    /**
     * Counts view creations of this fragment instance.
     */
    public int visitCount = 0;
    public ProgressBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        visitCount++;

        if (getActivity() != null) {
            progressBar = ((BasicActivity)getActivity()).progressBar;
            progressBar.setVisibility(View.GONE);
        }

        try {
            ((BasicActivity)getActivity()).showBackButton(false);
        }
        catch (Exception ignored) { }

        if(!FirebaseAuthHelper.isUserSignedIn()) {
            RelativeLayout notLoggedIn = (RelativeLayout) inflater.inflate(R.layout.not_signed_in, container, false);
            TextView mustSignIn = notLoggedIn.findViewById(R.id.must_sign_in_message);
            mustSignIn.setText(R.string.must_sign_in_to_access_settings);
            // Trace: the first creation raises the count to 1, opens sign-in and returns no view.
            // When the fragment is shown again, the count is 2, so the message is shown and the
            // count drops back to 1. Every later creation therefore shows the message as well.
            if (visitCount < 2) {
                mustSignIn.setVisibility(View.INVISIBLE);
                if (getActivity() != null) {
                    AppUtils.loadSignInFragment(getActivity().getSupportFragmentManager());
                }
                return null;
            }
            visitCount = 1;
            mustSignIn.setVisibility(View.VISIBLE);
            mustSignIn.setOnClickListener(this::openSignInScreen);
            return notLoggedIn;
        }

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_settings, container, false);

        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.drawer_settings));
        }
        TextView profileSettings = rootView.findViewById(R.id.profile_settings);
        LinearLayout passwordSettings = rootView.findViewById(R.id.security_settings);
        profileSettings.setOnClickListener(this::openProfileScreen);
        // Only accounts whose provider is firebase see password settings; for others the row is
        // hidden.
        if (FirebaseAuthHelper.getProvider().equals("firebase")) {
            passwordSettings.setVisibility(View.VISIBLE);
            passwordSettings.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    PasswordSettingsFragment fragment = new PasswordSettingsFragment();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                            .replace(R.id.drawer_container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
        else {
            passwordSettings.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.qrcode_settings).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                QrCodeFragment fragment = new QrCodeFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                        .replace(R.id.drawer_container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        rootView.findViewById(R.id.logout_settings).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // The progress bar stays visible until anonymous sign-in reports back or a call
                // throws.
                progressBar.setVisibility(View.VISIBLE);

                try {
                    FirebaseAuthHelper.logout(getActivity());

                    // The listener is set before anonymousAuthentication starts, so the result
                    // reaches these callbacks. Success and failure both close the activity.
                    FirebaseAuthHelper.setAnonymousAuthListener(new FirebaseAuthHelper.AuthListener() {
                        @Override
                        public void onAuthSuccess() {
                            progressBar.setVisibility(View.GONE);
                            ((BasicActivity)getActivity()).exitActivity();
                        }
                        @Override
                        public void onAuthFailed(Exception e) {
                            progressBar.setVisibility(View.GONE);
                            ((BasicActivity)getActivity()).exitActivity();
                        }
                    });

                    FirebaseAuthHelper.anonymousAuthentication(getActivity());
                }
                catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        ((BasicActivity)getActivity()).displayMessage(R.string.internal_error, R.color.red_message, 5000);
                    }
                }


            }
        });

        return rootView;
    }

    private void openSignInScreen(View v) {
        if (getActivity() != null) {
            AppUtils.loadSignInFragment(getActivity().getSupportFragmentManager());
        }
    }

    private void openProfileScreen(View v) {
        UserProfileFragment fragment = new UserProfileFragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_appear, R.anim.slide_in_disappear, R.anim.slide_away_appear, R.anim.slide_away_disappear)
                .replace(R.id.drawer_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen returns. Errors from the cast or the host calls are ignored.
        if (getActivity() != null) {
            try {
                ((BasicActivity) getActivity()).refreshProfilePicture();
                ((BasicActivity) getActivity()).showBackButton(false);
            }
            catch (Exception ignored) { }
        }
    }
}
