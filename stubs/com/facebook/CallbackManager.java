// Stand-in for com.facebook.CallbackManager (Facebook SDK): the sign-in service behind it cannot be reached here. The
// stand-in login answers its callback directly, so no activity result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here; the SDK's manager passes login results on to the
                    // registered callbacks.
                    return false;
                }
            };
        }
    }
}
