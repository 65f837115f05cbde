package app.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * A default {@link BitmapPool} implementation that does not attempt to reuse {@link Bitmap}s.
 */
public class DefaultBitmapPool implements BitmapPool {

  @Override
  public void clearMemory() {
    // Do nothing.
  }

  @Override
  public void trimMemory(int level) {

  }

  @Override
  public void put(Bitmap bitmap) {
    // The bitmap is recycled at once, so callers must not touch it after put.
    bitmap.recycle();
  }

  @Override
  @NonNull
  public Bitmap get(int width, int height, Bitmap.Config config) {
    return Bitmap.createBitmap(width, height, config);
  }

  @Override
  @NonNull
  public Bitmap getDirty(int width, int height, Bitmap.Config config) {
    // A newly created bitmap holds no earlier pixels, so clean and dirty requests match.
    return get(width, height, config);
  }
}
