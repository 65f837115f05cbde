/*
 * Gives every ChildEventListener callback an empty body, including onCancelled. A subclass
 * therefore ignores any child event or cancellation it does not override.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

/**
 * A ChildEventListener that does nothing, so listeners override only what they need.
 */
public abstract class ChildEventAdapter implements ChildEventListener {
    @Override
    public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
    }

    @Override
    public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot snapshot) {
    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
    }

    /**
     * A cancelled query is dropped without logging or rethrowing unless a subclass overrides this.
     */
    @Override
    public void onCancelled(@NonNull DatabaseError error) {
    }
}
