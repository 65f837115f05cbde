package app.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/** An interface for an object that can pool {@link Bitmap}s. */
public interface BitmapPool {

  /**
   * Hands the given {@link Bitmap} over to the pool.
   *
   * @param bitmap The bitmap to add.
   */
  void put(Bitmap bitmap);

  /**
   * Returns a non-null {@link Bitmap} of the given dimensions and {@link Bitmap.Config}.
   *
   * @param width The width of the desired {@link Bitmap}.
   * @param height The height of the desired {@link Bitmap}.
   * @param config The {@link Bitmap.Config} of the desired {@link Bitmap}.
   */
  @NonNull
  Bitmap get(int width, int height, Bitmap.Config config);

  /**
   * Returns a non-null {@link Bitmap} of the given dimensions and {@link Bitmap.Config} whose
   * pixels need not be cleared.
   *
   * @param width The width of the desired {@link Bitmap}.
   * @param height The height of the desired {@link Bitmap}.
   * @param config The {@link Bitmap.Config} of the desired {@link Bitmap}.
   */
  @NonNull
  Bitmap getDirty(int width, int height, Bitmap.Config config);

  /**
   * Asks the pool to shrink for the given memory level; implementations that hold nothing may
   * ignore it.
   */
  void trimMemory(int level);

  /**
   * Drops every pooled bitmap; a pool that keeps none may do nothing.
   */
  void clearMemory();
}
