/*
 * Builds and shows three MaterialDialog prompts from a given Context, each passing the same
 * BaseActivity font for both typeface arguments and running the caller's callback only when the
 * positive button is pressed.
 */
package com.taldetia.college.tools;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;

public class Dialogs {

    /**
     * The caller's onPositive is the only handler attached, so closing the dialog any other way
     * runs no code here.
     */
    public void purchasePackageDialog(Context context, MaterialDialog.SingleButtonCallback onPositive ){

        new MaterialDialog.Builder(context)
                .content(R.string.str_msg_finish_premium)
                .positiveText(R.string.commons_accept)
                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                .onPositive(onPositive)
                .show();

    }

    public void mciRegisterDialog(Context context, MaterialDialog.SingleButtonCallback onPositive) {

        new MaterialDialog.Builder(context)
                .content(R.string.str_msg_need_mci_premium)
                .positiveText(R.string.commons_accept)
                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                .onPositive(onPositive)
                .show();
    }

    /**
     * The cancel button gets no handler, so declining only closes the dialog and onPositive is not
     * called.
     */
    public void logoutConfirm(Context context, MaterialDialog.SingleButtonCallback onPositive) {

        new MaterialDialog.Builder(context)
                .content(R.string.str_msg_logout)
                .positiveText(R.string.yes)
                .negativeText(R.string.commons_cancel)
                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                .onPositive(onPositive)
                .show();

    }
}
