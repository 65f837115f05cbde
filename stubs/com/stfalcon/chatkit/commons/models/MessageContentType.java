// Stand-in for the chatkit library (not served by the registry; own code, not chatkit's): messages with more than text.
package com.stfalcon.chatkit.commons.models;

import androidx.annotation.Nullable;

public interface MessageContentType extends IMessage {
    interface Image extends IMessage {
        @Nullable
        String getImageUrl();
    }
}
