/*
 * Pools bitmaps under an exact match of width, height and config. Both put and get take a recycled
 * Key from keyPool, fill it in, and pass it to groupedMap, which then owns it: the map either
 * stores it as a new group's key or returns it to the pool at once. groupedMap keeps bitmaps with
 * equal keys in one group and orders the groups, so removeLast drains from the end that get never
 * moves groups to.
 */
package app.bitmap;

import com.bumptech.glide.util.Util;
import android.graphics.Bitmap;

import androidx.annotation.VisibleForTesting;

/**
 * An {@link LruPoolStrategy} that uses {@link Bitmap#getWidth()},
 * {@link Bitmap#getHeight()} and {@link Bitmap#getConfig()} as the key lookup into the pool.
 */
public class AttributeStrategy implements LruPoolStrategy {
    public final KeyPool keyPool = new KeyPool();
    public final GroupedLinkedMap<AttributeStrategy.Key, Bitmap> groupedMap =
            new GroupedLinkedMap<>();

    /**
     * Example: 100, 200 and ARGB_8888 give "[100x200], ARGB_8888".
     */
    public static String keyString(int width, int height, Bitmap.Config config) {
        return "[" + width + "x" + height + "], " + config;
    }

    public static String bitmapKeyString(Bitmap bitmap) {
        return keyString(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }

    @Override
    public String getKey(int width, int height, Bitmap.Config bitmapConfig) {
        return keyString(width, height, bitmapConfig);
    }

    @Override
    public int getSize(Bitmap bitmap) {
        return Util.getBitmapByteSize(bitmap);
    }

    @Override
    public void put(Bitmap bitmap) {
        // The key must not be used after this call, because groupedMap.put may recycle it when an
        // equal key is already stored.
        AttributeStrategy.Key key = keyPool.get(bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getConfig());
        groupedMap.put(key, bitmap);
    }

    @Override
    public Bitmap get(int width, int height, Bitmap.Config config) {
        // On a miss, groupedMap.get keeps this key as the key of a new empty group and returns
        // null, so a lookup can add a group even when no bitmap is found.
        AttributeStrategy.Key key = keyPool.get(width, height, config);
        return groupedMap.get(key);
    }

    @Override
    public String logBitmap(Bitmap bitmap) {
        return bitmapKeyString(bitmap);
    }

    @Override
    public Bitmap removeLast() {
        return groupedMap.removeLast();
    }

    @Override
    public String toString() {
        return "AttributeStrategy:\n  " + groupedMap;
    }

    @VisibleForTesting
    public static class KeyPool extends ObjectPool<AttributeStrategy.Key> {

        /**
         * Pooled keys still hold the fields from their last use, so every field is overwritten
         * before the key is handed out.
         */
        public AttributeStrategy.Key get(int width, int height, Bitmap.Config config) {
            AttributeStrategy.Key result = get();
            result.init(width, height, config);
            return result;
        }

        @Override
        public AttributeStrategy.Key create() {
            return new AttributeStrategy.Key(this);
        }
    }

    @VisibleForTesting
    public static class Key implements Poolable {
        public final AttributeStrategy.KeyPool pool;
        public int width;
        public int height;
        public Bitmap.Config config;

        public Key(AttributeStrategy.KeyPool pool) {
            this.pool = pool;
        }

        public void init(int width, int height, Bitmap.Config config) {
            this.width = width;
            this.height = height;
            this.config = config;
        }

        @Override
        public void recycle() {
            // Returns the key to the pool that created it, which keeps it only while it holds
            // fewer than 20.
            pool.offer(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof AttributeStrategy.Key) {
                AttributeStrategy.Key other = (AttributeStrategy.Key) o;
                // Bitmap.Config is an enum, so comparing with == is exact here.
                return width == other.width && height == other.height && config == other.config;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Matches equals by hashing only width, height and config. Example: 100x200 with a
            // null config gives 31*100+200 = 3300, then 31*3300+0 = 102300.
            int result = width;
            result = 31 * result + height;
            result = 31 * result + (config != null ? config.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return keyString(width, height, config);
        }
    }
}
