// Stand-in for the unavailable Firebase Auth library: the signed-in user.
// Made by the stand-in sign-in screen (com.firebase.ui.auth.SignInActivity) from what was typed in.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String mEmail;
    private final String mDisplayName;
    private final Uri mPhotoUrl;

    public FirebaseUser(String email, String displayName, Uri photoUrl) {
        mEmail = email;
        mDisplayName = displayName;
        mPhotoUrl = photoUrl;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
