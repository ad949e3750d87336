// Stand-in for the Facebook SDK's CallbackManager: the app hands it every activity result, and it
// passes the ones of the Facebook requests it registered (the login) to their callbacks.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
