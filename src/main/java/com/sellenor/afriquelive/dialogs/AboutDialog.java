/*
 * Dialog that shows the app name and "V. " plus the release version from Utils, and closes on a
 * tap outside it.
 */
package com.sellenor.afriquelive.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.sellenor.afriquelive.premium.R;
import com.sellenor.afriquelive.utils.Utils;

/**
 * Shows the app name and version.
 */
public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // nothing.
        setContentView(R.layout.dialog_about);
        setCanceledOnTouchOutside(true);
        Context context = getContext();
        ((TextView) findViewById(R.id.about_app_name)).setText(context.getString(R.string.app_name));
        ((TextView) findViewById(R.id.about_version)).setText("V. " + Utils.getReleaseVersion(context));
    }
}
