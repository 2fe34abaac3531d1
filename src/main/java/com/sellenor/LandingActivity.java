/*
 * Shows the landing_activity layout as its screen and does nothing else when it is created.
 */
package com.sellenor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sellenor.afriquelive.premium.R;

public class LandingActivity extends AppCompatActivity {

    private static final String TAG = LandingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_activity);

    }
}
