/*
 * Screen for changing the signed-in user's password, using three inputs: current, new and
 * confirmation. A click on the confirm button runs validation and then asks Firebase to update the
 * password. If Firebase demands a recent login, the user is reauthenticated with their email and
 * the typed old password, and the update is tried again. Both paths end in onPasswordUpdated, and
 * the activity's shared progress bar is shown while the request runs.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseAuthHelper;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;

public class PasswordSettingsFragment extends Fragment {
    /**
     * This is the activity's progress bar, taken in onCreateView, not a view of this fragment.
     */
    public ProgressBar progressBar;
    public TextInputLayout currentPasswordLayout;
    public TextInputLayout newPasswordLayout;
    public TextInputLayout confirmPasswordLayout;

    private void callSubmit() {
        submitPasswordChange();
    }

    /**
     * Last step of a password change, direct or retried after reauthentication. On success it
     * tells the user and leaves the screen. On failure it shows a message only while still
     * attached.
     */
    private void onPasswordUpdated(Task firstAttempt, Task update) {
        if (update.isSuccessful()) {
            try {
                progressBar.setVisibility(View.GONE);
                AppUtils.showToast(getActivity(), R.string.successful, 1500);
                getFragmentManager().popBackStack();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            if (getActivity() != null) // don't show error if we left the activity
                ((BasicActivity) getActivity()).displayMessage(R.string.failed_to_change_password, R.color.yellow_message, 5000);
        }
    }

    /**
     * After reauthentication succeeds, updatePassword is tried again and its result goes to
     * onPasswordUpdated. After a failure, the current-password field shows wrong_password and the
     * progress bar is hidden.
     */
    private void onReauthComplete(FirebaseUser user, String newPassword, Task firstAttempt, Task reauthentication) {
        if (reauthentication.isSuccessful()) {
            user.updatePassword(newPassword).addOnCompleteListener(task -> onPasswordUpdated(firstAttempt, task));
        } else {
            // wrong old password
            String errorMsg = getResources().getString(R.string.wrong_password);
            currentPasswordLayout.setError(errorMsg);
            currentPasswordLayout.setErrorEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A success is reported at once. When Firebase demands a recent login, the user is
     * reauthenticated with their email and the old password. Users without an email are not
     * retried, and other errors are recorded and reported.
     */
    private void onUpdatePasswordFailed(FirebaseUser user, String oldPassword, String newPassword, Task task) {
        if (task.isSuccessful()) {
            onPasswordUpdated(task, task);
        } else {
            try {
                // Rethrowing the task's exception lets the catch clauses tell a recent-login
                // demand apart from other errors.
                throw task.getException();
            } catch (FirebaseAuthRecentLoginRequiredException e) {
                // reauthenticate the user
                String email = user.getEmail();
                if (email != null) {
                    // try to reauthenticate with the old password
                    AuthCredential credentials = EmailAuthProvider.getCredential(email, oldPassword);

                    // The first task is passed along, so the retry's outcome can be handled like a
                    // direct update.
                    user.reauthenticate(credentials).addOnCompleteListener(reauthentication -> onReauthComplete(user, newPassword, task, reauthentication));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                onPasswordUpdated(task, task);
            }
        }
    }

    /**
     * Stops silently if validation fails or there is no currentUserProfile. Both passwords are
     * trimmed when read.
     */
    public final void submitPasswordChange() {
        if (!validateInputs())
            return;

        if (BasicActivity.currentUserProfile != null) {
            final FirebaseUser user = FirebaseAuthHelper.getCurrentUser();
            final String newPasswordString = AppUtils.getTextFromInputLayout(newPasswordLayout).trim();
            final String oldPasswordString = AppUtils.getTextFromInputLayout(currentPasswordLayout).trim();
            // All three fields are cleared before the request is sent, so the passwords don't stay
            // on screen whatever the outcome.
            AppUtils.setTextToInputLayout(currentPasswordLayout, "");
            AppUtils.setTextToInputLayout(newPasswordLayout, "");
            AppUtils.setTextToInputLayout(confirmPasswordLayout, "");
            // notify user
            progressBar.setVisibility(View.VISIBLE);
            user
                    .updatePassword(newPasswordString)
                    .addOnCompleteListener(task -> onUpdatePasswordFailed(user, oldPasswordString, newPasswordString, task));
        }
    }

    /**
     * Each required-field check runs separately, so every empty field shows its own error. Returns
     * true only when all three are filled and the new password equals the confirmation.
     */
    public final boolean validateInputs() {
        boolean isCurrentPasswordInvalid;
        boolean isNewPasswordInvalid;
        boolean isConfirmPasswordInvalid;
        String requiredFieldError = getString(R.string.required_field);

        isCurrentPasswordInvalid = !AppUtils.checkTextInputLayoutValueRequirement(currentPasswordLayout, requiredFieldError);
        isNewPasswordInvalid = !AppUtils.checkTextInputLayoutValueRequirement(newPasswordLayout, requiredFieldError);
        isConfirmPasswordInvalid = !AppUtils.checkTextInputLayoutValueRequirement(confirmPasswordLayout, requiredFieldError);
        // Passwords are compared only once both new fields are filled. A mismatch marks both
        // fields, shows a toast and returns false.
        if (!isNewPasswordInvalid && !isConfirmPasswordInvalid) {
            String newPassword = AppUtils.getTextFromInputLayout(newPasswordLayout);
            String confirmPassword = AppUtils.getTextFromInputLayout(confirmPasswordLayout);

            if (!newPassword.equals(confirmPassword)) {
                AppUtils.showToast(getActivity(), R.string.err_passwords_not_matching, 1500);
                newPasswordLayout.setErrorEnabled(true);
                confirmPasswordLayout.setErrorEnabled(true);
                newPasswordLayout.setError(getString(R.string.err_passwords_not_matching));
                confirmPasswordLayout.setError(getString(R.string.err_passwords_not_matching));
                return false;
            } else {
                newPasswordLayout.setErrorEnabled(false);
                confirmPasswordLayout.setErrorEnabled(false);
            }
        }
        return !isCurrentPasswordInvalid && !isNewPasswordInvalid && !isConfirmPasswordInvalid;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_settings, container, false);

        if (getActivity() != null) {
            ((BasicActivity) getActivity()).showBackButton(true);
            progressBar = ((BasicActivity) getActivity()).progressBar;
        }
        currentPasswordLayout = view.findViewById(R.id.account_edit_password_current_wrapper);
        newPasswordLayout = view.findViewById(R.id.account_edit_password_new_wrapper);
        confirmPasswordLayout = view.findViewById(R.id.account_edit_password_new_again_wrapper);
        // Clicks go through DebouncedClickListener, whose onSingleClick starts the submit.
        view.findViewById(R.id.account_edit_confirm_button).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                callSubmit();
            }
        });
        return view;
    }

    @Override
    public void onStop() {
        // The shared progress bar is hidden when the screen stops, so it doesn't stay visible on
        // the screen that follows.
        progressBar.setVisibility(View.GONE);
        super.onStop();
    }
}
