/*
 * Map view that, while a finger is down on it, stops enclosing views from taking over the touch
 * stream, so a scrolling parent does not take the gesture away while the map is being panned.
 */
package project.iobird.menutiumandroid.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class CustomMapView extends MapView {
    /**
     * Optional view to ask instead of the direct parent; when it is null, getParent() is used.
     */
    private ViewParent mViewParent;

    public CustomMapView(Context context) {
        super(context);
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMapView(Context context, AttributeSet attrs, int styleRes) {
        super(context, attrs, styleRes);
    }

    public CustomMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_DOWN blocks interception by the chosen parent and its ancestors for this gesture,
        // and ACTION_UP lifts the block; other actions pass straight through. The event itself is
        // still left to MapView's own handling.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mViewParent == null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    mViewParent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mViewParent == null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    mViewParent.requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setViewParent(@Nullable ViewParent mViewParent) {
        this.mViewParent = mViewParent;
    }
}
