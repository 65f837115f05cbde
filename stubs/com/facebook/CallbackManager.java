// Stand-in for the Facebook SDK, a sign-in service that is not here (own code, not Facebook's): hands activity results on; with no Facebook app here there are none to hand on.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
