// Stand-in for Google Play services' GoogleSignInOptions: what a Google sign-in asks for (the
// profile, the e-mail), built with its Builder.
package com.google.android.gms.auth.api.signin;

/**
 * Holds two flags that the sign-in screen reads; unlike the SDK's, DEFAULT_SIGN_IN asks for no
 * profile, so requestProfile() must be called.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false);

    private final boolean mRequestProfile;
    private final boolean mRequestEmail;

    private GoogleSignInOptions(boolean requestProfile, boolean requestEmail) {
        mRequestProfile = requestProfile;
        mRequestEmail = requestEmail;
    }

    public boolean isProfileRequested() {
        return mRequestProfile;
    }

    public boolean isEmailRequested() {
        return mRequestEmail;
    }

    public static final class Builder {
        private boolean mRequestProfile;
        private boolean mRequestEmail;

        public Builder(GoogleSignInOptions options) {
            mRequestProfile = options.mRequestProfile;
            mRequestEmail = options.mRequestEmail;
        }

        public Builder requestProfile() {
            mRequestProfile = true;
            return this;
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mRequestProfile, mRequestEmail);
        }
    }
}
