/*
 * A bottom sheet that lets the user pick "public" or "private", reports the pick to a listener and
 * closes. newInstance stores the starting value in the arguments and the listener in a field.
 * onCreateView reads the value back, and onViewCreated marks the matching radio button and wires
 * the two rows.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.auth.DebouncedClickListener;
import app.auth.OnVisibilitySelectedListener;

import project.iobird.menutium.R;

public class VisibilityDialogFragment extends BottomSheetDialogFragment {
    public OnVisibilitySelectedListener listener;
    public LinearLayout publicLayout, privateLayout;
    public RadioButton publicRadio, privateRadio;
    public String visibility;

    /**
     * Only the visibility string goes into the arguments, which the system keeps when it recreates
     * the fragment. The listener lives only in the field.
     */
    public static VisibilityDialogFragment newInstance(String visibility, OnVisibilitySelectedListener listener) {
        Bundle args = new Bundle();
        args.putString("KEY_VISIBILITY", visibility);
        VisibilityDialogFragment fragment = new VisibilityDialogFragment();
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A value other than "public" or "private" leaves both radio buttons as they are.
     */
    public final void updateRadioButtons() {
        if (visibility.equals("public")) {
            publicRadio.setChecked(true);
            privateRadio.setChecked(false);
        } else if (visibility.equals("private")) {
            publicRadio.setChecked(false);
            privateRadio.setChecked(true);
        }
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) { // inflate the layout
        View rootView = inflater.inflate(R.layout.share_post_dialog, container, false);

        // Initialize views
        publicLayout = rootView.findViewById(R.id.layout_public);
        privateLayout = rootView.findViewById(R.id.layout_private);
        publicRadio = rootView.findViewById(R.id.radio_public);
        privateRadio = rootView.findViewById(R.id.radio_private);

        // Retrieve visibility from arguments if available
        if (getArguments() != null && getArguments().containsKey("KEY_VISIBILITY")) {
            // Without this key, visibility keeps its earlier value, which is null on a new
            // instance.
            visibility = getArguments().getString("KEY_VISIBILITY");
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A sheet recreated by the system has no listener to answer, so it closes.
        if (listener == null) {
            dismiss();
            return;
        }

        // Update radio buttons based on the given visibility
        updateRadioButtons();

        // Apply click listeners to each layout
        publicLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                listener.onVisibilitySelected("public");
                dismiss();
            }
        });

        privateLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick() {
                listener.onVisibilitySelected("private");
                dismiss();
            }
        });
    }
}
