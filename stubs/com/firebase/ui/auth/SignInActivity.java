// Stand-in for FirebaseUI's sign-in screen (FirebaseUI and Firebase Auth are unavailable).
// A plain screen built in code: it signs in the email, name and photo URL typed into it through
// the stand-in FirebaseAuth and answers RESULT_OK, or answers RESULT_CANCELED on cancel or back.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class SignInActivity extends Activity {

    private EditText mEmail;
    private EditText mName;
    private EditText mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");
        setResult(RESULT_CANCELED);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        mEmail = new EditText(this);
        mEmail.setTag("email");
        mEmail.setHint("Email");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(mEmail);

        mName = new EditText(this);
        mName.setTag("name");
        mName.setHint("Name");
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        root.addView(mName);

        mPhoto = new EditText(this);
        mPhoto.setTag("photo");
        mPhoto.setHint("Photo URL (optional)");
        mPhoto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        root.addView(mPhoto);

        Button signIn = new Button(this);
        signIn.setTag("sign_in");
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        root.addView(signIn);

        Button cancel = new Button(this);
        cancel.setTag("cancel");
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        root.addView(cancel);

        setContentView(root);
    }

    private void signIn() {
        String email = mEmail.getText().toString().trim();
        // Only an @ in the email is checked, and no password or provider is asked for; FirebaseUI
        // instead signs the user in through a provider that confirms who they are.
        if (!email.contains("@")) {
            mEmail.setError("Enter an email address");
            return;
        }
        String name = mName.getText().toString().trim();
        String photo = mPhoto.getText().toString().trim();
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(email, name,
                photo.isEmpty() ? null : Uri.parse(photo)));
        // The empty intent carries none of the provider details FirebaseUI returns.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
