package app.bitmap;

/**
 * A key that goes back to its pool once used.
 */
public interface Poolable {
    void recycle();
}
