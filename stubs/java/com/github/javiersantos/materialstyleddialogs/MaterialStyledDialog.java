// Stand-in for MaterialStyledDialogs (com.github.javiersantos.materialstyleddialogs): not served by
// Maven Central. Like the library, a material-dialogs MaterialDialog whose custom view is a
// coloured header with the icon above the description. Only the members the app
// calls.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

public class MaterialStyledDialog {
    private final MaterialDialog dialog;

    private MaterialStyledDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public static class Builder {
        private final Context context;
        private final MaterialDialog.Builder builder;
        private CharSequence description;
        private int headerColor = 0xFF3F51B5;
        private Drawable icon;
        private boolean dialogAnimation, iconAnimation = true, darkerOverlay;
        private Style style = Style.HEADER_WITH_ICON;

        public Builder(Context context) {
            this.context = context;
            builder = new MaterialDialog.Builder(context);
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            builder.positiveText(text);
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            builder.negativeText(text);
            return this;
        }

        public Builder setHeaderColorInt(int color) {
            headerColor = color;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder withDialogAnimation(boolean animate) {
            dialogAnimation = animate;
            return this;
        }

        public Builder withIconAnimation(boolean animate) {
            iconAnimation = animate;
            return this;
        }

        public Builder withDarkerOverlay(boolean darker) {
            darkerOverlay = darker;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            builder.onPositive(callback);
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            builder.onNegative(callback);
            return this;
        }

        /**
         * Private in this stub, whereas the library's Builder.build is public; a dialog can be
         * obtained here only through show, which also opens it.
         */
        private MaterialStyledDialog build() {
            float density = context.getResources().getDisplayMetrics().density;
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            LinearLayout header = new LinearLayout(context);
            header.setGravity(Gravity.CENTER);
            header.setBackgroundColor(headerColor);
            header.setMinimumHeight((int) (120 * density));
            if (style == Style.HEADER_WITH_ICON && icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                if (iconAnimation) {
                    iconView.setScaleX(0f);
                    iconView.setScaleY(0f);
                    iconView.animate().scaleX(1f).scaleY(1f).setStartDelay(200).setDuration(300);
                }
                header.addView(iconView);
            }
            content.addView(header);
            TextView descriptionView = new TextView(context);
            descriptionView.setText(description);
            int pad = (int) (24 * density);
            descriptionView.setPadding(pad, pad, pad, 0);
            content.addView(descriptionView);
            MaterialDialog dialog = builder.customView(content, false).build();
            if (dialog.getWindow() != null) {
                if (darkerOverlay) dialog.getWindow().setDimAmount(0.8f);
                if (dialogAnimation) dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
            }
            return new MaterialStyledDialog(dialog);
        }

        public MaterialStyledDialog show() {
            MaterialStyledDialog styledDialog = build();
            styledDialog.dialog.show();
            return styledDialog;
        }
    }
}
