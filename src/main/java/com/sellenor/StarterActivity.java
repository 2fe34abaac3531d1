/*
 * Names CountryActivity as the launcher: one static method returns its class, and another reads
 * its static instance field each time it is called.
 */
package com.sellenor;

import android.app.Activity;
import android.os.Bundle;

import com.sellenor.afriquelive.activities.CountryActivity;

public class StarterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static CountryActivity getLauncheActivity() {
        return CountryActivity.instance;
    }

    public static Class getLauncherClass() {
        return CountryActivity.class;
    }

}
