// Stand-in for the chatkit library (not served by the registry; own code, not chatkit's): loads an avatar or picture into a view.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

import androidx.annotation.Nullable;

public interface ImageLoader {
    void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload);
}
