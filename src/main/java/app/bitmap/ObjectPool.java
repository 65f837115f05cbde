/*
 * Reuses Poolable objects: get polls the queue or calls create, and offer keeps at most 20,
 * dropping any extras.
 */
package app.bitmap;

import com.bumptech.glide.util.Util;
import java.util.Queue;

public abstract class ObjectPool<T extends Poolable> {
  public final Queue<T> queue = Util.createQueue(20);

  public T get() {
    T result = queue.poll();
    if (result == null) {
      result = create();
    }
    return result;
  }

  public void offer(T object) {
    if (queue.size() < 20) {
      queue.offer(object);
    }
  }

  public abstract T create();
}
