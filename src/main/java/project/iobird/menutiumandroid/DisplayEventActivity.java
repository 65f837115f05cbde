/*
 * Shows the first event passed in the "event" intent extra full screen, with its image, title and
 * description, and a countdown from 6000 ms that then forwards into the app. Forwarding is done by
 * navigateAwayNow, which opens the drawer screen for a signed-in, non-anonymous user and the
 * welcome screen otherwise, passing on all intent extras. Launches carrying "redirection" or
 * "FRAGMENT_LAUNCHED" forward at once. The countdown starts in onResume and is cancelled in
 * onPause, with countdownMillis keeping the remaining time in between. Back, a tap on the
 * countdown and the countdown's end all lead to navigateAwayNow.
 */
package project.iobird.menutiumandroid;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import com.bumptech.glide.request.RequestOptions;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;
import app.auth.FirebaseAuthHelper;

import java.util.ArrayList;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.Constants;
import project.iobird.menutiumandroid.models.Event;


import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

public class DisplayEventActivity extends AppCompatActivity {

    public TextView countdownText;
    public Animation countdownAnimation;
    public CountDownTimer countDownTimer = null;

    /**
     * Remaining countdown time in ms, which onTick writes back. A timer restarted after a pause
     * runs only what was left: paused at 3400 ms, it resumes with a 3400 ms timer.
     */
    public long countdownMillis = 6000;

    @Override
    public void onBackPressed() {
        // Back does not call super; it forwards after 500 ms, like the end of the countdown.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            navigateAwayNow();
        }, 500);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Redirected launches skip the screen and forward straight away.
        if(getIntent().getExtras() != null && (getIntent().getExtras().containsKey("redirection") || getIntent().getExtras().containsKey("FRAGMENT_LAUNCHED"))){
            navigateAwayNow();
        }else {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_display_event);
            this.findViewById(R.id.event_progress).setVisibility(View.VISIBLE);

            countdownText = findViewById(R.id.countdown_text);
            countdownAnimation = AnimationUtils.loadAnimation(this, R.anim.countdown_animation);

            try {
                // Unchecked cast of the extra; missing extras or a wrong type throw into the outer
                // catch, which reports the error and forwards. An empty list loads nothing, and
                // the screen waits for the countdown.
                ArrayList<Event> events = (ArrayList<Event>) getIntent().getExtras().get("event");
                if (AppUtils.isListFilled(events)) {
                    try {
                        GlideApp.with(this).load(events.get(0).getImage() != null ? events.get(0).getImage().getUrl() : null).apply(
                                Constants
                                        .getGlideRequestOptions(Constants.GlideQuality.LOW)
                                        .centerCrop()
                                        .placeholder(R.drawable.loading_img)
                                        .error(R.drawable.loading_img)
                        ).transition(DrawableTransitionOptions.withCrossFade(1000)).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // An image that cannot load skips the event and forwards at once.
                                DisplayEventActivity.this.findViewById(R.id.event_progress).setVisibility(View.GONE);
                                navigateAwayNow();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The title and description appear only once the image is ready,
                                // together with tap-to-skip on the countdown.
                                DisplayEventActivity.this.findViewById(R.id.event_progress).setVisibility(View.GONE);
                                ((TextView)DisplayEventActivity.this.findViewById(R.id.event_title)).setText(events.get(0).getTitle());
                                ((TextView)DisplayEventActivity.this.findViewById(R.id.event_description)).setText(events.get(0).getDescription());
                                findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
                                // Tapping the countdown forwards at once; further calls after that
                                // stop at the isFinishing check.
                                countdownText.setOnClickListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSingleClick() {
                                        navigateAwayNow();
                                    }
                                });
                                // Returning false lets Glide still put the drawable into
                                // event_img.
                                return false;
                            }
                        }).into((ImageView) findViewById(R.id.event_img));
                    }catch (Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        navigateAwayNow();
                    }

                }


            }catch(Exception ex){
                FirebaseCrashlytics.getInstance().recordException(ex);
                navigateAwayNow();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelTimers();
    }



    @Override
    public void onResume(){
        super.onResume();
        // Skipped for redirected launches, because onCreate then never set countdownText or the
        // animation.
        if(getIntent().getExtras() != null && (getIntent().getExtras().containsKey("redirection") ||getIntent().getExtras().containsKey("FRAGMENT_LAUNCHED"))){
            // Redirected launches leave without showing the countdown
        }else {
            startCountdown();
            countdownText.setVisibility(View.VISIBLE);
            findViewById(R.id.countdown_text_back).setVisibility(View.VISIBLE);
            try {
                countdownText.setText(String.valueOf(countdownMillis));
                countdownText.clearAnimation();
                countdownAnimation.reset();
                countdownText.startAnimation(countdownAnimation);

            } catch (Exception ex) {

            }
        }
    }

    public final void cancelTimers(){
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // Exceptions here are ignored, e.g. countdownAnimation is still null after a
            // redirected launch.
            countdownAnimation.cancel();
        }catch(Exception ex){

        }
    }

    public final void navigateAwayNow(){
        // A second delayed call (back pressed twice, or back and the countdown) leaves once only.
        if (isFinishing())
            return;

        try {
            // Signed-in, non-anonymous users go to DrawerActivity and anyone else to
            // WelcomeActivity.
            Intent intent = new Intent(this,FirebaseAuthHelper.getCurrentUser() != null && !FirebaseAuthHelper.getCurrentUser().isAnonymous() ? DrawerActivity.class : WelcomeActivity.class);
            if(getIntent().getExtras() != null){
                // Extras such as "redirection" are passed on, so the next screen sees them.
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();
        }catch(Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public final void startCountdown(){

        // Ticks every 1000 ms, starting from whatever countdownMillis holds.
        countDownTimer = new CountDownTimer(countdownMillis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                countdownMillis = millisUntilFinished;
                try {
                    // Shows whole seconds left: 4200 ms shows 4, and anything up to 1000 ms shows
                    // 0.
                    countdownText.setText(String.valueOf(countdownMillis > 1000 ? countdownMillis / 1000 : 0));
                    countdownText.clearAnimation();
                    countdownAnimation.reset();
                    countdownText.startAnimation(countdownAnimation);
                }catch (Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    try {
                        countdownText.setText("0");
                        countdownText.clearAnimation();
                        countdownAnimation.reset();
                        countdownText.startAnimation(countdownAnimation);
                    }catch (Exception ignored){

                    }
                }
            }

            @Override
            public void onFinish() {

                // The end shows "X" and forwards after 500 ms.
                countdownText.setText("X");
                final Handler handler = new Handler();
                handler.postDelayed(()->navigateAwayNow(),500);

            }
        };

        countDownTimer.start();

    }

}
