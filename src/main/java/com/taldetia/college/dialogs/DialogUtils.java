/*
 * Builds two MaterialDialog prompts. One is a logout question with yes and cancel, whose positive
 * button runs the given callback. The other is a custom-view confirmation showing an image, a
 * message and one confirm button. Both use the font held in BaseActivity.
 */
package com.taldetia.college.dialogs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.libs.TextView;

public class DialogUtils {
    /**
     * Cancel just closes the dialog; only the positive button reaches the callback.
     */
    public void showLogoutDialog(Context context, final MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .content(R.string.str_msg_logout)
                .positiveText(R.string.yes)
                .negativeText(R.string.commons_cancel)
                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                .onPositive(callback)
                .show();
    }

    public void showConfirmDialog(Context context, int image, String message, final MaterialDialog.SingleButtonCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, because MaterialDialog attaches it through customView.
        View dialogView = inflater.inflate(R.layout.dialog_confirm, null, false);
        TextView messageTextView = (TextView) dialogView.findViewById(R.id.tvMessage);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.ivImage);
        View btnConfirm = dialogView.findViewById(R.id.btnConfirm);

        messageTextView.setText(message);
        imageView.setImageResource(image);

        // Passing true to customView wraps the custom view in a scroll view inside the dialog.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(dialogView, true)
                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                .backgroundColor(ContextCompat.getColor(context, R.color.formBackground))
                .show();

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs. The callback is optional and
                // gets a null DialogAction, because no standard dialog button was pressed.
                dialog.dismiss();
                if (callback != null)
                    callback.onClick(dialog, null);
            }
        });
    }
}
