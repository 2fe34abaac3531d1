// Stand-in for FirebaseUI Auth's IdpResponse (FirebaseUI is unavailable). The stand-in
// sign-in screen (SignInActivity) sends no provider details, so there is nothing to read back.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    // Null when the flow was left without a result intent, as in FirebaseUI.
    public static IdpResponse fromResultIntent(Intent data) {
        return data == null ? null : new IdpResponse();
    }
}
