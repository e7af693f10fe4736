// Stand-in for the Facebook SDK's CallbackManager in this build: logins and shares report straight to
// their callbacks here, so no activity result belongs to Facebook.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Returns false even for the request codes of the SDK's own login and share.
                    return false;
                }
            };
        }
    }
}
