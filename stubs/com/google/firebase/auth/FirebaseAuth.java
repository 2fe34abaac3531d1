// Stand-in for the unavailable Firebase Auth library: holds the user signed in through the
// stand-in sign-in screen (com.firebase.ui.auth.SignInActivity), in memory for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized Task<Void> updateCurrentUser(FirebaseUser user) {
        mCurrentUser = user;
        return Tasks.forResult(null);
    }
}
