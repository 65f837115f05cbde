package app.auth;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that acts once per burst of taps: taps within a second of the last handled
 * one are ignored.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 1000;
    private long lastClick = -INTERVAL_MS;

    public DebouncedClickListener() {
    }

    public abstract void onSingleClick();

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < INTERVAL_MS) return;
        lastClick = now;
        onSingleClick();
    }
}
