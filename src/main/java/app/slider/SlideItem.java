package app.slider;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.imaging.GlideApp;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.Constants;


/**
 * Describes one slide: a title, one image source (a URL or a drawable), a scale type and an
 * optional click callback. The with* setters return this, so calls can be chained.
 */
public class SlideItem {

    public Context context;
    public ClickListener clickListener;
    public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    public String title;
    @DrawableRes
    public int imageRes;
    public String imageUrl;


    public SlideItem(Context context) {
        this.context = context;
    }


    /**
     * Does nothing when no listener is set. Only the item reaches the listener; the clicked view
     * is not passed on.
     */
    private void dispatchClick(SlideItem item, View view) {
        if (clickListener != null) {
            clickListener.onClick(item);
        }
    }


    public final void loadImage(View clickableLayout, ImageView image) {
        SlideItem item = this;
        // This is set before the try block, so the slide stays clickable even when the image load
        // throws. The listener field is read at click time, so a withClickListener call made after
        // createView still takes effect.
        clickableLayout.setOnClickListener(view -> dispatchClick(item, view));
        try {
            image.setScaleType(getScaleType());
            // A non-null URL wins; otherwise the drawable id is loaded.
            if (imageUrl != null) {
                GlideApp.with(context)
                        .load(Uri.parse(imageUrl))
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH)
                                .centerCrop()
                                .placeholder(R.drawable.loading_img)
                                .error(R.drawable.loading_img))
                        .transition(DrawableTransitionOptions.withCrossFade(1000)).into(image);
            } else {
                // Same request options as the URL branch; only the source differs.
                GlideApp.with(context)
                        .load(imageRes)
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH)
                                .centerCrop()
                                .placeholder(R.drawable.loading_img)
                                .error(R.drawable.loading_img))
                        .transition(DrawableTransitionOptions.withCrossFade(1000)).into(image);
            }
        } catch (Exception ex) {
            // Failures are recorded instead of rethrown, so one slide cannot abort building its
            // page.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }


    public final String getTitle() {
        return title;
    }

    public final ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * This function inflates the slide layout and binds its title and image
     *
     * @return View
     */
    public View createView() {
        // With a null parent the attachToRoot flag has no effect and the view comes back
        // unattached. The adapter adds it to the pager container itself.
        View view = LayoutInflater.from(context).inflate(R.layout.image_flipper_layout_item, null, true);

        ImageView image = view.findViewById(R.id.iv_auto_image_slider);
        TextView titleView = view.findViewById(R.id.tv_auto_image_slider);

        // Alpha runs from 0 to 255, so 80 leaves the title background about 31% opaque (80 / 255 ≈
        // 0.31).
        titleView.getBackground().setAlpha(80);
        titleView.setText(getTitle());

        loadImage(view, image);
        return view;
    }

    /**
     * This function allows you to add title to a slide
     *
     * @param title Title which should be displayed on the slide
     * @return SlideItem this
     */
    public SlideItem withTitle(final String title) {
        this.title = title;
        return this;
    }

    /**
     * This function allows you to add image to a slide
     *
     * @param imageRes Make sure you place image to .res/drawable folder
     * @return SlideItem this
     */
    public SlideItem withImageRes(@DrawableRes final int imageRes) {
        // check if image url is already set
        if (!TextUtils.isEmpty(imageUrl)) {
            // The two image sources exclude each other: once a URL is set, a drawable is rejected.
            throw new IllegalStateException("Can't set multiple images");
        }
        this.imageRes = imageRes;
        return this;
    }

    /**
     * This function is used to set scale type of the image.
     *
     * @param scaleType ScaleType of the image
     * @return SlideItem this
     */
    public SlideItem withScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    /**
     * Image url can be used to load image from internet
     *
     * @param imageUrl Url of your image
     * @return SlideItem this
     */
    public SlideItem withImageUrl(final String imageUrl) {
        // An imageRes of 0 means no drawable was set, because 0 is never a valid resource id.
        if (imageRes != 0) {
            throw new IllegalStateException("Can't set multiple images");
        }
        this.imageUrl = imageUrl;
        return this;
    }

    public interface ClickListener {
        void onClick(SlideItem item);
    }

    /**
     * Click Listener for image
     *
     * @param clickListener ClickListener
     * @return SlideItem this
     */
    public SlideItem withClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }


}
