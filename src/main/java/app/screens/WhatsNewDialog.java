/*
 * Shows a "what's new" dialog that cannot be dismissed with Back or an outside tap. Its only exit
 * is the button, which sets the WHATS_NEW preference to true and then dismisses. onResume sizes
 * the window to the full screen width and three quarters of the screen height.
 */
package app.screens;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.auth.AppUtils;
import app.auth.DebouncedClickListener;

import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.Constants;

public class WhatsNewDialog extends DialogFragment {
    public WhatsNewDialog() {
        // Required empty public constructor
    }

    public static WhatsNewDialog newInstance() {
        WhatsNewDialog fragment = new WhatsNewDialog();
        // The arguments bundle is empty, so the dialog carries no input.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.whatsnew, container, false);

        ((Button) view.findViewById(R.id.understood)).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                // The preference is written before dismissing, so it is saved even though the
                // dialog then closes.
                AppUtils.setBooleanPreference(getContext(), "WHATS_NEW", true);
                dismiss();
            }
        });
        // With the dialog non-cancelable, the button is the only way to close it.
        setCancelable(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any failure while sizing, such as a missing dialog or window, is ignored and the default
        // size is kept.
        try {
            Window window = getDialog().getWindow();
            DisplayMetrics displayMetrics = Constants.getScreenSize(getContext());
            // Example: a 1080×2000 screen gives a 1080×1500 window. The cast truncates any
            // fractional height.
            window.setLayout(displayMetrics.widthPixels, (int) (displayMetrics.heightPixels * 0.75));
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {

        }
    }
}
