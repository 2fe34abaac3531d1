/*
 * Spinner dialog with a wait message that back presses and outside taps cannot dismiss; callers
 * must close it themselves.
 */
package com.sellenor.afriquelive.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.sellenor.afriquelive.premium.R;

/**
 * An indeterminate, non-cancelable "please wait" dialog.
 */
public class CtrlProgressDialog extends ProgressDialog {

    public CtrlProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCancelable(false);
        setMessage(context.getString(R.string.please_wait));
    }
}
