/*
 * Shows the signed-in user's profile form, fills it from the shared current profile, and saves
 * edits to Firestore, uploading a newly picked photo to Storage first when there is one.
 * onViewCreated calls initViews, which binds the views and then calls bindProfile with
 * BasicActivity.currentUserProfile. The confirm button runs fillProfileFromForm and then
 * saveProfileWithPhoto, which may go through compressPhoto, the Storage upload, resolveDownloadUrl
 * and onPhotoUploaded before saveToFirestore. photoPath, set in onActivityResult after the picker
 * returns, decides whether the upload branch runs. A successful save replaces the static
 * currentUserProfile and pops the back stack.
 */
package app.screens;

import app.imaging.GlideApp;
import com.bumptech.glide.request.RequestOptions;
import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.esafirm.imagepicker.features.ImagePicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.hbb20.CountryCodePicker;

import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;
import app.auth.DebouncedClickListener;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Image;
import project.iobird.menutiumandroid.models.UserProfile;

/**
 * Casts getActivity() to BasicActivity in several places, so the host must be a BasicActivity. The
 * public view fields are null until initViews has run.
 */
public class UserProfileFragment extends Fragment {

    /**
     * Holds the picked birthdate. It is replaced by a GMT instance each time the date dialog opens
     * and cleared when the field is emptied. fillProfileFromForm reads it only while the birthdate
     * field has text.
     */
    public Calendar birthdateCalendar;

    public TextInputLayout nameLayout;
    public TextInputLayout phoneLayout;
    public TextInputLayout emailLayout;
    public TextInputLayout birthdateLayout;
    public CountryCodePicker countryCodePicker;
    public RadioGroup genderGroup;
    public ShapedImageView profileImage;

    /**
     * Local file path of the image picked in onActivityResult, or null when none is pending. A
     * non-null value makes saveProfileWithPhoto upload. It is reset to null after every Firestore
     * write completes, whether the write succeeds or fails.
     */
    public String photoPath;
    /**
     * Borrowed from the host activity in onViewCreated, so it is null before then.
     */
    public ProgressBar progressBar;
    public View rootView;
    /**
     * Working copy that the confirm button fills from the form and saves.
     */
    public UserProfile profile;

    public UserProfileFragment() {
        birthdateCalendar = Calendar.getInstance();
        // Built once, when the fragment is constructed. fillProfileFromForm reads
        // currentUserProfile again only for the gender fallback and the photo.
        profile = new UserProfile(BasicActivity.currentUserProfile);
    }

    /**
     * Registered in initViews as the country-code picker's validity listener, so the phone error
     * appears and clears as the user types.
     */
    private void updatePhoneError(boolean valid) {
        if (valid) {
            phoneLayout.setErrorEnabled(false);
        } else {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.wrong_phone_pattern));
        }
    }

    /**
     * Continuation after putBytes. On success it chains to the download-URL task. On failure it
     * shows the failure message, hides the progress bar and returns null instead of a task.
     */
    private Task resolveDownloadUrl(StorageReference photoRef, Task task) {
        if (task.isSuccessful()) {
            return photoRef.getDownloadUrl();
        }
        ((BasicActivity) Objects.requireNonNull(getActivity()))
                .displayMessage(R.string.loading_image_to_database_failed, R.color.yellow_message, 4000);
        progressBar.setVisibility(View.GONE);
        return null;
    }

    /**
     * Sets the photo URL and storage reference string only when the URL task succeeded with a
     * result. It calls saveToFirestore in every case, so a failed upload still saves the other
     * fields with whatever photo fillProfileFromForm carried over.
     */
    private void onPhotoUploaded(StorageReference photoRef, UserProfile profile, Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            Image storageImage = new Image();
            Uri downloadUrl = (Uri) task.getResult();
            storageImage.setUrl(downloadUrl.toString());
            storageImage.setRef(photoRef.toString());
            profile.setPhoto(storageImage);
            // The fragment may be detached by the time the upload finishes.
            if (getActivity() != null) {
                ((BasicActivity) Objects.requireNonNull(getActivity())).hideMessage();
            }
        }
        saveToFirestore(profile);
    }

    /**
     * Returns a rotated copy of the bitmap. If creating that copy throws, it falls back to a
     * half-size copy that is not rotated. For example, a 1440x1080 bitmap rotated by 90 normally
     * becomes 1080x1440, and the fallback gives 720x540. If the fallback also throws, the input is
     * returned unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            } catch (Exception ignored) {}
        }
        return bitmap;
    }

    /**
     * Writes the whole profile with set() to users_profiles/<uid>. On success it shows a toast,
     * hides the back button, publishes the profile as currentUserProfile and pops the back stack.
     * On failure it shows the Firebase error message. An exception thrown before the request is
     * sent is only recorded to Crashlytics, and then the completion listener never runs.
     */
    public final void saveToFirestore(UserProfile profile) {
        try {
            FirebaseFirestore.getInstance()
                    .collection("users_profiles")
                    .document(FirebaseAuthHelper.getCurrentUser().getUid())
                    .set(profile)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            progressBar.setVisibility(View.GONE);
                            // After this, a later save uploads a photo only if the user picks an
                            // image again.
                            photoPath = null;
                            if (task.isSuccessful()){
                                if (getActivity() != null) {
                                    AppUtils.showToast(getActivity(), R.string.saved_settings, 1000);
                                    ((BasicActivity) getActivity()).showBackButton(false);
                                }
                                // Other screens that read the static field see the saved values
                                // from here on.
                                BasicActivity.currentUserProfile = profile;
                                if (getFragmentManager() != null) getFragmentManager().popBackStack();
                            } else {
                                try {
                                    ((BasicActivity) Objects.requireNonNull(getActivity()))
                                            .displayMessage(R.string.firebase_error, R.color.yellow_message, 4000);
                                } catch (Exception ignored) {}
                            }
                        }
                    });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Copies the form into the given profile. The phone comes from the picker as a full number
     * with a leading plus. Gender falls back to the current profile's gender when nothing is
     * checked. An existing photo is carried over from currentUserProfile, so a new photo replaces
     * it only later, in onPhotoUploaded.
     */
    public void fillProfileFromForm(UserProfile profile) {
        profile.setName(AppUtils.getTextFromInputLayout(nameLayout));
        profile.setEmail(AppUtils.getTextFromInputLayout(emailLayout));
        profile.setPhone(countryCodePicker.getFullNumberWithPlus());
        try { // BIRTHDATE
            // Only a date the user set is stored; an empty field stores none.
            profile.setBirthdate(birthdateCalendar != null && !TextUtils.isEmpty(AppUtils.getTextFromInputLayout(birthdateLayout)) ? birthdateCalendar.getTime() : null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try { // GENDER
            // When no button is checked, getCheckedRadioButtonId returns -1 and findViewById
            // returns null, which leads to the fallback below.
            RadioButton genderRadioButton = rootView.findViewById(genderGroup.getCheckedRadioButtonId());
            if (genderRadioButton == null || TextUtils.isEmpty(genderRadioButton.getText().toString())) {
                profile.setGender(BasicActivity.currentUserProfile.getGender());
            } else {
                // Compares the shown label with the localized male string, and any other non-empty
                // label is stored as "female".
                profile.setGender((genderRadioButton.getText().toString().equals(getResources().getString(R.string.male))) ? "male" : "female");
            }
        } catch (NullPointerException npe) {
            FirebaseCrashlytics.getInstance().recordException(npe);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (BasicActivity.currentUserProfile.getPhoto() != null) {
            profile.setPhoto(BasicActivity.currentUserProfile.getPhoto());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code that openImagePicker passes to start().
        if (requestCode == 330) {
            List<com.esafirm.imagepicker.model.Image> images = ImagePicker.getImages(data);
            if (images != null) {
                // The picker runs in single mode, so only the first entry is read. The image is
                // only previewed here, and the upload happens when the user confirms.
                photoPath = images.get(0).getPath();
                GlideApp.with(getContext())
                        .load(images.get(0).getPath())
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW)
                                .centerCrop()
                                .placeholder(R.drawable.user_photo)
                                .error(R.drawable.user_photo))
                        .transition(DrawableTransitionOptions.withCrossFade(1000))
                        .into(profileImage);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_user_profile_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // initViews and fillProfileFromForm look views up through rootView, so it must be set
        // before initViews runs.
        rootView = v;
        if (getActivity() != null) {
            ((BasicActivity) getActivity()).setTitle(R.string.user_profile);
        }
        if (getActivity() != null) {
            progressBar = ((BasicActivity) getActivity()).progressBar;
        }
        // Shows the back button only when there is a back-stack entry to pop.
        if (getActivity()!= null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ((BasicActivity) getActivity()).showBackButton(true);
        }
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, new Locale(Locale.getDefault().getLanguage(), Constants.country.getId()));
        initViews();

        rootView.findViewById(R.id.account_edit_confirm_button).setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onSingleClick(){
                try {
                    progressBar.setVisibility(View.VISIBLE);
                    // Form values must be copied into profile before the save reads it.
                    fillProfileFromForm(profile);
                    saveProfileWithPhoto(profile);
                } catch (Exception e) {
                    ((BasicActivity) getActivity()).displayMessage(R.string.firebase_error, R.color.yellow_message, 4000);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Hides the progress bar here because an exception means no save callback will
                    // do it.
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds a fresh profile with only the email, name and phone. Unlike fillProfileFromForm, it
     * sets no birthdate, gender or photo.
     */
    public UserProfile createProfileFromInputs() {
        UserProfile noviProfil = new UserProfile();
        noviProfil.setEmail(AppUtils.getTextFromInputLayout(emailLayout));
        noviProfil.setName(AppUtils.getTextFromInputLayout(nameLayout));
        noviProfil.setPhone(countryCodePicker.getFullNumberWithPlus());
        return noviProfil;
    }

    /**
     * Opens a single-image picker with folder view and no camera. Request code 330 is handled in
     * onActivityResult.
     */
    public final void openImagePicker() {
        ImagePicker.create(this)
                .single()
                .folderMode(true)
                .toolbarFolderTitle(getString(R.string.app_name))
                .showCamera(false)
                .theme(R.style.ImagePickerTheme)
                .start(330);
    }

    /**
     * For "delivery", "togo" and the two-space value, both the name and a valid phone number are
     * required. For "in_store", only the name is required. Any other value returns true without
     * checking. Both checks run before they are combined, so both fields can show errors at once.
     * saveProfileWithPhoto passes the two-space value to get the full check.
     */
    public boolean validateForOrderType(String orderType) {
        String required_field = getString(R.string.required_field);
        switch (orderType) {
            case "delivery":
            case "togo":
            case "  ":
                boolean nameFieldCheck = AppUtils.checkTextInputLayoutValueRequirement(nameLayout, required_field);
                boolean phoneFieldCheck = countryCodePicker.isValidFullNumber();
                // Sets the same phone error that updatePhoneError shows.
                if (countryCodePicker.isValidFullNumber()) phoneLayout.setErrorEnabled(false);
                else {
                    phoneLayout.setErrorEnabled(true);
                    phoneLayout.setError(getString(R.string.wrong_phone_pattern));
                }
                return  nameFieldCheck && phoneFieldCheck;
            case "in_store":
                return AppUtils.checkTextInputLayoutValueRequirement(nameLayout, required_field);
        }
        return true;
    }

    /**
     * Each group of views is bound in its own try block, so a failure in one group does not stop
     * the others. The field that came from sign-in is locked: the phone field for phone sign-in,
     * and the email field, filled from auth, otherwise.
     */
    public void initViews() {
        try {
            nameLayout = rootView.findViewById(R.id.account_edit_name_wrapper);
            phoneLayout = rootView.findViewById(R.id.account_edit_phone_wrapper);
            emailLayout = rootView.findViewById(R.id.account_edit_email_wrapper);
            genderGroup = rootView.findViewById(R.id.genderRadioGroup);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            countryCodePicker = rootView.findViewById(R.id.countryCodePicker);
            // Links the phone EditText so the picker can build the full number and report its
            // validity.
            countryCodePicker.registerCarrierNumberEditText(phoneLayout.getEditText());
            countryCodePicker.setPhoneNumberValidityChangeListener(this::updatePhoneError);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            profileImage = rootView.findViewById(R.id.profile_image);
            ViewGroup.LayoutParams layoutParams = profileImage.getLayoutParams();
            // The photo is sized as a square, using the same value for width and height.
            layoutParams.height = Constants.heightProfilePhoto(getContext());
            layoutParams.width = Constants.heightProfilePhoto(getContext());
            profileImage.setLayoutParams(layoutParams);
            profileImage.setOnClickListener(new DebouncedClickListener(){
                @Override
                public void onSingleClick() {
                    try {
                        // If the CAMERA permission is missing, it requests it with code 270, and
                        // this tap does not open the picker.
                        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[] { Manifest.permission.CAMERA }, 270);
                        } else
                            openImagePicker();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try { // BIRTHDATE
            birthdateLayout = rootView.findViewById(R.id.account_edit_birthdate);
            // Sets the chosen year, month and day, zeroes the hour, minute and second, switches
            // the zone to GMT, and shows the date in medium format. It writes to whichever
            // calendar the field holds when the dialog returns.
            DatePickerDialog.OnDateSetListener date = (datePicker, year, month, dayOfMonth) -> {
                birthdateCalendar.set(Calendar.YEAR, year);
                birthdateCalendar.set(Calendar.MONTH, month);
                birthdateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                birthdateCalendar.set(Calendar.HOUR_OF_DAY, 0);
                birthdateCalendar.set(Calendar.MINUTE, 0);
                birthdateCalendar.set(Calendar.SECOND, 0);
                birthdateCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                AppUtils.setTextToInputLayout(birthdateLayout, DateFormat.getDateInstance(DateFormat.MEDIUM).format(birthdateCalendar.getTime()));
            };
            // Tapping the field toggles it. Tapping a filled field clears both the text and the
            // calendar. Tapping an empty field opens the date dialog.
            birthdateLayout.getEditText().setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick() {
                    if (!TextUtils.isEmpty(AppUtils.getTextFromInputLayout(birthdateLayout))) {
                        birthdateCalendar.clear();
                        AppUtils.setTextToInputLayout(birthdateLayout, "");
                    } else {
                        // The default date and the maximum date are both today minus three years
                        // in GMT, and the minimum date is 100 years before that. For example, if
                        // the dialog is opened in year Y, the range runs from Y-103 to Y-3, on the
                        // same month and day.
                        birthdateCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        birthdateCalendar.set(Calendar.YEAR, birthdateCalendar.get(Calendar.YEAR) - 3);
                        try {
                            DatePickerDialog dpDialog = new DatePickerDialog(getContext(), date, birthdateCalendar.get(Calendar.YEAR), birthdateCalendar.get(Calendar.MONTH), birthdateCalendar.get(Calendar.DAY_OF_MONTH));
                            dpDialog.getDatePicker().setMaxDate(birthdateCalendar.getTimeInMillis());
                            // The calendar is cloned so that lowering the year for the minimum
                            // date does not move birthdateCalendar.
                            Calendar c = (Calendar) birthdateCalendar.clone();
                            c.set(Calendar.YEAR, birthdateCalendar.get(Calendar.YEAR) - 100);
                            dpDialog.getDatePicker().setMinDate(c.getTimeInMillis());
                            dpDialog.show();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (FirebaseAuthHelper.getProvider().equals("phone")) {
            try {
                phoneLayout.setFocusable(false);
                phoneLayout.setEnabled(false);
                // A number with "+" goes to the picker so it can split off the country code.
                // Otherwise the raw text goes into the field.
                if (FirebaseAuthHelper.getCurrentUser().getPhoneNumber().contains("+")) {
                    countryCodePicker.setFullNumber(FirebaseAuthHelper.getCurrentUser().getPhoneNumber());
                } else {
                    AppUtils.setTextToInputLayout(phoneLayout, FirebaseAuthHelper.getCurrentUser().getPhoneNumber());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            try {
                emailLayout.setFocusable(false);
                emailLayout.setEnabled(false);
                AppUtils.setTextToInputLayout(emailLayout, FirebaseAuthHelper.getEmail());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Binds currentUserProfile, not the profile field.
        bindProfile(BasicActivity.currentUserProfile);
    }

    /**
     * Decodes in two passes. The first pass reads only the dimensions. When the larger side
     * exceeds 1440, it requests a sample size of larger/1440 + 1. For a 4000x3000 image that is
     * 4000/1440 = 2, plus 1 = 3, and BitmapFactory may round that down to a power of two. The
     * bitmap is then rotated by EXIF and saved as JPEG at quality 50. It returns null when
     * decoding fails.
     */
    public final byte[] compressPhoto() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        final int REQUIRED_SIZE = 1440;
        int scale = 1;
        int biggerSize = Math.max(options.outHeight, options.outWidth);
        // Images whose larger side is 1440 or less are decoded at full size.
        if (biggerSize > REQUIRED_SIZE) {
            scale = biggerSize / REQUIRED_SIZE + 1;
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(photoPath, options);
        } else {
            bitmap = BitmapFactory.decodeFile(photoPath);
        }

        try {
            // If reading EXIF throws, the bitmap is kept as it is. Only the 90, 180 and 270
            // rotations are applied, and other orientation values leave it untouched.
            ExifInterface exif = new ExifInterface(photoPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
            }
        } catch (Exception ignored) {}
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } else return null;
    }

    /**
     * Runs the full name-and-phone check. With no picked photo it saves directly. Otherwise it
     * shows a message with duration 0 and uploads the compressed bytes, and the Firestore save
     * follows through onPhotoUploaded. If compression returns null, it shows the failure message
     * and saves without a new photo.
     */
    public final void saveProfileWithPhoto(UserProfile profile) {
        if (validateForOrderType("  ") && profile != null) {
            if (photoPath == null) saveToFirestore(profile);
            else {
                if (getActivity() != null) {
                    ((BasicActivity) getActivity()).displayMessage(R.string.loading_image_to_database, R.color.yellow_message, 0);
                }
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageReference = storage.getReference();
                // Every upload uses the same per-user path, so it overwrites the previous photo.
                StorageReference photoRef = storageReference.child(FirebaseAuthHelper.getCurrentUser().getUid()).child("photo_profile");
                byte[] photo = compressPhoto();
                if (photo != null) {
                    photoRef
                            .putBytes(photo)
                            .continueWithTask(task -> resolveDownloadUrl(photoRef, task))
                            .addOnCompleteListener(task -> onPhotoUploaded(photoRef, profile, task));
                } else {
                    ((BasicActivity) Objects.requireNonNull(getActivity()))
                            .displayMessage(R.string.loading_image_to_database_failed, R.color.yellow_message, 4000);
                    saveToFirestore(profile);
                }
            }
        } else {
            try {
                ((BasicActivity) Objects.requireNonNull(getActivity()))
                        .displayMessage(R.string.missing_fields, R.color.yellow_message, 4000);
            } catch (Exception ignored) {

            }
            // This branch saves nothing, so no save callback will hide the progress bar.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the form from the profile, with each field in its own try block so a missing view or a
     * null value skips only that field. The photo is skipped for a CheckoutFragment. Otherwise it
     * uses the stored photo URL, then the auth provider's photo URL, then the placeholder. An
     * empty share scope on the passed profile is set to "public".
     */
    public final void bindProfile(UserProfile profile) {
        // Loading profile photo
        try {
            if (!(this instanceof CheckoutFragment)) {
                if (profile.getPhoto() == null && FirebaseAuthHelper.getCurrentUser().getPhotoUrl() == null) {
                    if (getContext() != null) profileImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.user_photo));
                } else {
                    GlideApp.with(getContext())
                            .load(profile.getPhoto() != null ? profile.getPhoto().getUrl() : FirebaseAuthHelper.getCurrentUser().getPhotoUrl())
                            .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW)
                                    .centerCrop()
                                    .placeholder(R.drawable.user_photo)
                                    .error(R.drawable.user_photo))
                            .transition(DrawableTransitionOptions.withCrossFade(1000))
                            .into(profileImage);
                }
            }
        } catch (Exception e) {
            if (getContext() != null) profileImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.user_photo));
        }
        // Loading name
        try {
            AppUtils.setTextToInputLayout(nameLayout, profile.getName());
        } catch (Exception ignored) {
        }
        // LOADING PHONE
        String phone;
        try {
            if (!TextUtils.isEmpty(profile.getPhone())) {
                phone = profile.getPhone();
                // Uses the same "+" rule as the phone sign-in branch in initViews.
                if (phone.contains("+")) {
                    countryCodePicker.setFullNumber(phone);
                } else {
                    AppUtils.setTextToInputLayout(phoneLayout, profile.getPhone());
                }
            }
        } catch (Exception ignored) {
        }
        // Loading birthdate
        try {
            if (profile.getBirthdate() != null) {
                AppUtils.setTextToInputLayout(birthdateLayout, DateFormat.getDateInstance(DateFormat.MEDIUM).format(profile.getBirthdate()));
                // Keeps the calendar in step with the field, so saving without touching the field
                // stores the same date.
                birthdateCalendar.setTime(profile.getBirthdate());
            }
        } catch (Exception ignored) {
        }
        // LOADING GENDER
        try {
            if (profile.getGender() != null) {
                // Any value other than "male" checks the female button.
                genderGroup.check((profile.getGender().equals("male")) ? R.id.gender_male : R.id.gender_female);
            }
        } catch (Exception ignored) {
        }
        // Share orders
        try {
            if (TextUtils.isEmpty(profile.getOrdersShareScope())) {
                // This changes the passed object, which is currentUserProfile when called from
                // initViews.
                profile.setOrdersShareScope("public");
            }
        } catch (Exception ignored) {
        }
    }
}
