/*
 * Builds a profile card for the signed-in user: the profile image view is made square, filled with
 * the user's photo or a default drawable, and the user's name and a QR code made from the current
 * user's uid are added. onCreateView keeps the inflated root in qrView, and onViewCreated then
 * looks up every child view through it, so the framework's call order (create, then view-created)
 * is relied on. The user data comes from the static BasicActivity.currentUserProfile and from
 * FirebaseAuthHelper.getCurrentUser().
 */
package app.screens;

import app.imaging.GlideApp;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppUtils;
import app.auth.FirebaseAuthHelper;


import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.UserProfile;

public class QrCodeFragment extends Fragment {
    /**
     * Root view saved by onCreateView; it is the same view that the framework passes to
     * onViewCreated.
     */
    public View qrView;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        qrView = inflater.inflate(R.layout.fragment_qr_code, container, false);
        return qrView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must be a BasicActivity, because the cast has no instanceof check and
        // any other host throws here.
        if(getActivity() != null)
            ((BasicActivity) getActivity()).showBackButton(true);
        //Profile photo
        ImageView profilePhoto = qrView.findViewById(R.id.profile_image);
        //Setting profile image
        try{
            // Width and height both take Constants.heightProfilePhoto, so the photo is square; if
            // this fails, the exception is recorded and the layout size is left as it was.
            ViewGroup.LayoutParams params = profilePhoto.getLayoutParams();
            params.height = Constants.heightProfilePhoto(getContext());
            params.width = Constants.heightProfilePhoto(getContext());
            profilePhoto.setLayoutParams(params);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        //Verification if current user has photo
        UserProfile currentUserProfile = BasicActivity.currentUserProfile;
        // This is true only when a profile exists and its photo is non-null; for example, a
        // profile whose photo is null gives false, so the default user_photo drawable is shown.
        boolean hasPhoto = !(currentUserProfile == null || currentUserProfile.getPhoto() == null
                || (BasicActivity.currentUserProfile.getPhoto() == null && FirebaseAuthHelper.getCurrentUser().getPhotoUrl() == null));
        //Verifying if user has photo
        if(hasPhoto){
            // A detached fragment has no context, so nothing is loaded and the view keeps its
            // layout image.
            if (getContext() != null) {
                //Setting profile image
                try {
                    //Loading profile image
                    GlideApp.with(getContext()).asBitmap()
                            .load(BasicActivity.currentUserProfile.getPhoto() != null? BasicActivity.currentUserProfile.getPhoto().getUrl() : FirebaseAuthHelper.getCurrentUser().getPhotoUrl())
                            .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.LOW).centerCrop().placeholder(R.drawable.loading_img).error(R.drawable.loading_img))
                            .transition(BitmapTransitionOptions.withCrossFade(1000)).into(profilePhoto);
                } catch (Exception e) {
                    //Loading default photo
                    profilePhoto.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.user_photo));
                }
            }
        }else {
            if (getContext() != null) {
                //Setting profile image
                try {
                    //Loading default photo
                    profilePhoto.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.user_photo));
                } catch (Exception e) {
                    //Show exception on logcat
                    e.printStackTrace();
                }
            }
        }
        //User name
        try{
            TextView userName = qrView.findViewById(R.id.user_name);
            // A null profile throws here and is swallowed, so the name text stays as it was in the
            // layout.
            userName.setText(BasicActivity.currentUserProfile.getName());
        }catch (Exception e){
            //Ignoring missing user profile
        }
        //User id
        Bitmap encodedQrCode = AppUtils.generateQrCodeImage(getContext(), FirebaseAuthHelper.getCurrentUser().getUid(), 0, 0);
        // When the QR generator returns null, the QR image view is left untouched.
        if(encodedQrCode != null){
            ImageView qrCodeImage = qrView.findViewById(R.id.qrcode_image);
            qrCodeImage.setImageBitmap(encodedQrCode);
        }
    }
}
