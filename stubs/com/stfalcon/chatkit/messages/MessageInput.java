// Stand-in for the chatkit library (not served by the registry; own code, not chatkit's): a text box and a send button.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MessageInput extends LinearLayout {
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    private final EditText input;
    private InputListener listener;

    public MessageInput(@NonNull Context context) { this(context, null); }

    public MessageInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Attributes reach only LinearLayout here, whereas chatkit's MessageInput also reads its
        // own styling attributes from them.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        input = new EditText(context);
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("Send");
        addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        send.setOnClickListener(v -> {
            if (listener != null && input.getText().length() > 0 && listener.onSubmit(input.getText())) input.setText("");
        });
    }

    public void setInputListener(InputListener listener) {
        this.listener = listener;
    }

    @NonNull
    public EditText getInputEditText() {
        return input;
    }
}
