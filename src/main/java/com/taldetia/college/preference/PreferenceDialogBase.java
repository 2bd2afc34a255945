package com.taldetia.college.preference;

import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

/**
 * Base of the settings dialogs whose layouts carry their own accept and cancel buttons, so the
 * dialog's built-in buttons are left out.
 */
public abstract class PreferenceDialogBase extends PreferenceDialogFragmentCompat {

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }
}
