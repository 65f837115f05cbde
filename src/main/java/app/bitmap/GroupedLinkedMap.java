/*
 * Groups values by key in a circular doubly linked list of LinkedEntry nodes around a sentinel
 * head, with keyToEntry indexing the nodes. get moves a key's group to the front and pops one
 * value from it. put adds the value to its group and places new groups at the back, which is where
 * removeLast starts. Keys are Poolable: when an equal key is already stored, the one passed in is
 * recycled.
 */
package app.bitmap;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple sparse array by Key that maintains ordering based on accesses via its Deque
 * style methods.
 */
public class GroupedLinkedMap<K extends Poolable, V> {
  public final LinkedEntry<K, V> head = new LinkedEntry<>();
  public final Map<K, LinkedEntry<K, V>> keyToEntry = new HashMap<>();

  /**
   * A node that has never been linked points to itself, so unlinking it changes nothing; this lets
   * makeHead and makeTail call it on new nodes.
   */
  public static <K, V> void unlink(LinkedEntry<K, V> entry) {
    entry.prev.next = entry.next;
    entry.next.prev = entry.prev;
  }

  /**
   * prev and next must already be set to the new neighbours before this splices the node in.
   */
  public static <K, V> void link(LinkedEntry<K, V> entry) {
    entry.prev.next = entry;
    entry.next.prev = entry;
  }

  @Nullable
  public V get(K key) {
    LinkedEntry<K, V> entry = keyToEntry.get(key);
    if (entry == null) {
      entry = new LinkedEntry<>(key);
      keyToEntry.put(key, entry);
    } else {
      // The stored key stays in use, so the equal caller key goes back to its pool.
      key.recycle();
    }

    makeHead(entry);

    // Returns the most recently added value of the group, or null when the group is empty.
    return entry.pop();
  }

  public final void makeHead(LinkedEntry<K, V> entry) {
    unlink(entry);

    entry.prev = head;
    entry.next = head.next;
    link(entry);
  }

  public final void makeTail(LinkedEntry<K, V> entry) {
    unlink(entry);

    entry.prev = head.prev;
    entry.next = head;
    link(entry);
  }

  public void put(K key, V value) {
    LinkedEntry<K, V> entry = keyToEntry.get(key);
    if (entry == null) {
      entry = new LinkedEntry<>(key);
      // New groups go just before head, the first place removeLast looks; existing groups keep
      // their position on put.
      makeTail(entry);
      keyToEntry.put(key, entry);
    } else {
      key.recycle();
    }

    entry.add(value);
  }

  @Nullable
  public V removeLast() {
    LinkedEntry<K, V> last = head.prev;

    // Walks back from the tail until it wraps to the sentinel, so an empty map returns null.
    while (!last.equals(head)) {
      V removed = last.pop();
      if (removed != null) {
        return removed;
      } else {
        // Empty entries are cleaned up here when they are reached during eviction.
        unlink(last);
        keyToEntry.remove(last.key);
        last.key.recycle();
      }

      // unlink leaves last.prev pointing at the old predecessor, so the walk continues correctly
      // after a group is removed.
      last = last.prev;
    }

    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("GroupedLinkedMap( ");
    boolean hadAtLeastOneItem = false;
    LinkedEntry<K, V> current = head.next;
    while (!current.equals(head)) {
      hadAtLeastOneItem = true;
      sb.append('{').append(current.key).append(':').append(current.size()).append("}, ");
      current = current.next;
    }
    if (hadAtLeastOneItem) {
      // Drops the trailing ", " after the last group.
      sb.delete(sb.length() - 2, sb.length());
    }
    return sb.append(" )").toString();
  }

  public static class LinkedEntry<K, V> {
    public final K key;
    /**
     * Self-links make a new node a one-element ring; the sentinel uses the no-arg constructor and
     * so has a null key.
     */
    public LinkedEntry<K, V> prev = this;
    public LinkedEntry<K, V> next = this;
    public List<V> values;

    public LinkedEntry() {
      this(null);
    }

    public LinkedEntry(K key) {
      this.key = key;
    }

    @Nullable
    public V pop() {
      final int size = size();
      return size > 0 ? values.remove(size - 1) : null;
    }

    public int size() {
      return values != null ? values.size() : 0;
    }

    public void add(V value) {
      if (values == null) {
        values = new ArrayList<>();
      }
      values.add(value);
    }
  }
}
