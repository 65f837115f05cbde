package app.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * A strategy for storing pooled {@link android.graphics.Bitmap Bitmaps} under a key, looking
 * them up again and reporting their size.
 */
public interface LruPoolStrategy {
    /**
     * Puts the given {@link android.graphics.Bitmap} into the pool.
     */
    void put(Bitmap bitmap);

    /**
     * Returns a {@link android.graphics.Bitmap} with the exact given dimensions and
     * {@link android.graphics.Bitmap.Config} if one exists, otherwise {@code null}.
     *
     * @param width The ideal width of the {@link android.graphics.Bitmap}.
     * @param height The ideal height of the {@link android.graphics.Bitmap}.
     * @param config The ideal {@link android.graphics.Bitmap.Config} of the {@link android.graphics.Bitmap}.
     */
    @Nullable
    Bitmap get(int width, int height, Bitmap.Config config);

    /**
     * Removes and returns a pooled {@link android.graphics.Bitmap} if one exists, or null if the
     * pool is empty.
     */
    @Nullable
    Bitmap removeLast();

    /**
     * Returns a description of the given {@link android.graphics.Bitmap} for logging.
     *
     * @param bitmap The {@link android.graphics.Bitmap} to describe.
     */
    String logBitmap(Bitmap bitmap);

    /**
     * Size the pool counts for this bitmap; AttributeStrategy delegates the computation.
     */
    int getSize(Bitmap bitmap);

    /**
     * Text for a requested size and config, used in logs. AttributeStrategy gives, for example,
     * "[100x50], ARGB_8888".
     */
    String getKey(int with, int height, Bitmap.Config bitmapConfig);
}
