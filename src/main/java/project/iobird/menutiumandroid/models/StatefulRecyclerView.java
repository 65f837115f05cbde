/*
 * A RecyclerView subclass whose two constructors and state save and restore overrides pass
 * straight through to RecyclerView, so the saved state is RecyclerView's own Parcelable.
 */
package project.iobird.menutiumandroid.models;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose saved state (scroll position) the screens keep and give back themselves.
 */
public class StatefulRecyclerView extends RecyclerView {
    public StatefulRecyclerView(@NonNull Context context) {
        super(context);
    }

    public StatefulRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Callers get back whatever RecyclerView saves and hand that same object to
     * onRestoreInstanceState.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }
}
