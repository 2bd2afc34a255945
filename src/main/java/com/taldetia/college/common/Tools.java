/*
 * Builds and immediately shows alert dialogs, returning each one so the caller can dismiss it
 * later. showGoDialog inflates a custom layout holding a message and a single tinted action
 * button, while showDialog uses the builder's standard message with positive and negative buttons.
 */
package com.taldetia.college.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldetia.college.R;

public class Tools {
    /**
     * message is a string resource id passed to setText(int). color is a packed color value, not a
     * color resource id, because ColorStateList.valueOf takes the color itself.
     */
    public static AlertDialog showGoDialog(Context context, int color, View.OnClickListener click, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = li.inflate(R.layout.layout_dialog_goto, null, false);

        builder.setView(v);

        TextView tvMessage =  v.findViewById(R.id.tvMessage);
        AppCompatButton btnAction = v.findViewById(R.id.btnAction);
        tvMessage.setText(message);

        btnAction.setSupportBackgroundTintList(ColorStateList.valueOf(color));

        // The dialog is created before the button listener is attached, so the listener can
        // capture it. A click closes the dialog and then runs click; a null click just closes it.
        final AlertDialog dialog = builder.create();

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (click != null)
                    click.onClick(v);
            }
        });

        dialog.show();

        return dialog;
    }


    public static AlertDialog showDialog(Context context, String positiveButton, AlertDialog.OnClickListener listener, String message, String negativeString, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        builder.setMessage(message);
        // Standard builder buttons close the dialog after their listener runs, so either button
        // dismisses it even when its listener is null.
        builder.setPositiveButton(positiveButton, listener);

        builder.setNegativeButton(negativeString, cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
