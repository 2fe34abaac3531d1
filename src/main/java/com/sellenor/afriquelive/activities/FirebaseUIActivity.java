/*
 * Runs a sign-in round trip: onCreate shows the layout and starts sign-in, and onActivityResult
 * handles the RC_SIGN_IN reply. On success, the signed-in Firebase user's email and display name
 * are saved to Settings, along with the photo URL when there is one. Account access is then set
 * and notifyProfileUpdate is called. On failure a login_failed message is shown, and the activity
 * finishes after any result.
 */
package com.sellenor.afriquelive.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.Utils;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class FirebaseUIActivity extends BaseActivity {
    @Override
    protected Handler getMsgHandler() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_ui);
        createSignInIntent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RC_SIGN_IN is handled here; other codes skip straight to finish().
        if (requestCode == RC_SIGN_IN) {
            IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                Settings.getInstance(FirebaseUIActivity.this).setUserEmail(user.getEmail());
                Settings.getInstance(FirebaseUIActivity.this).setUserNickname(user.getDisplayName());
                // Without a photo URL the stored avatar is left as it was.
                if (user.getPhotoUrl() != null) {
                    Settings.getInstance(FirebaseUIActivity.this).setHostAvatar(user.getPhotoUrl().toString());
                }
                mSettings.setAccountAccess(true);
                notifyProfileUpdate();

            } else {
                // Sign in failed or was canceled
                Utils.showInfo(FirebaseUIActivity.this,R.string.login_failed);
            }
        }
        // Runs for every request code and outcome, so one attempt closes the screen.
        finish();
    }

}
