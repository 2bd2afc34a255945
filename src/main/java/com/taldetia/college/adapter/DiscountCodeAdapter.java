/*
 * Binds a list of discount and gift codes into recycler rows, showing each code's status, a date
 * line, and an amount or gift label. The constructor or setItems supplies the list.
 * onCreateViewHolder inflates a row and onBindViewHolder hands it to bindHolder, which resets and
 * then restyles the reused views. Row taps go to an optional listener of the SessionAdapter click
 * type with the bound position, and the copy icon puts the code on the system clipboard.
 */
package com.taldetia.college.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldetia.college.R;
import com.taldetia.college.Data.DiscountInfo;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.libs.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class DiscountCodeAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<DiscountInfo> items;


    /**
     * Caches the row's views once per inflated layout; codeView is a platform TextView, while the
     * others use the app's own TextView class.
     */
    class DiscountCodeHolder extends RecyclerView.ViewHolder {
        private final TextView codeView;
        com.taldetia.college.libs.TextView tvTitle;
        com.taldetia.college.libs.TextView tvStatus;
        com.taldetia.college.libs.TextView tvAmount;
        com.taldetia.college.libs.TextView tvDate;
        ImageView ivDiscount;
        ImageView ivCopy;
        View vLabel;


        public DiscountCodeHolder(View itemView) {
            super(itemView);
            codeView = (TextView) itemView.findViewById(R.id.tvDiscountCode);
            tvTitle = (com.taldetia.college.libs.TextView) itemView.findViewById(R.id.tvTitle);
            tvStatus = (com.taldetia.college.libs.TextView) itemView.findViewById(R.id.tvStatus);
            tvAmount = (com.taldetia.college.libs.TextView) itemView.findViewById(R.id.tvAmount);
            tvDate = (com.taldetia.college.libs.TextView) itemView.findViewById(R.id.tvDate);
            ivDiscount = (ImageView) itemView.findViewById(R.id.ivDiscount);
            ivCopy = (ImageView) itemView.findViewById(R.id.ivCopy);
            vLabel = itemView.findViewById(R.id.vLabel);
        }
    }

    public DiscountCodeAdapter(Context context, ArrayList<DiscountInfo> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Optional; rows ignore taps while it is null.
     */
    private SessionAdapter.OnItemClickListener listener;

    public void setOnItemClickListener(SessionAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DiscountCodeHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public DiscountCodeHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lst_item_discount_code, parent, false);
        return new DiscountCodeHolder(view);
    }

    public void bindHolder(DiscountCodeHolder holder, int position) {
        // Reads the position from the holder rather than the argument; the click listener below
        // captures this final copy.
        final int adapterPosition = holder.getAdapterPosition();

        final DiscountInfo discountInfo = items.get(adapterPosition);
        // Makes the date line visible again, since a recycled row may have hidden it, and fills it
        // with the used time; the state branches below may overwrite or hide it.
        holder.tvDate.setVisibility(View.VISIBLE);
        holder.tvDate.setText(context.getString(R.string.usedIn) + " " + DateFormatter.fromTimestamp(discountInfo.getUsedTime()).toString());
        holder.tvTitle.setText(discountInfo.getTitle());
        holder.codeView.setText(discountInfo.getCode());
        // Clears strike-through first because a recycled row may still carry it from a used or
        // expired code.
        holder.codeView.setPaintFlags(holder.codeView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        int color;
        // not_used gets the not_used color on both status text and label. Every other state starts
        // with the other color on the status text, and only used or expired also tint the label
        // and strike the code through.
        if (discountInfo.getState().equals("not_used")) {
            color = ContextCompat.getColor(context, R.color.trueAnswerPictureMultiple);
            holder.tvStatus.setTextColor(color);
            holder.vLabel.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            holder.tvStatus.setText(R.string.notUsed);

            // An expiry of 0 or less shows no expiry, so the date line is hidden instead of
            // showing the used time.
            if (discountInfo.getExpireDate() > 0) {
                holder.tvDate.setText(context.getString(R.string.validateUntil) + " " + DateFormatter.fromTimestamp(discountInfo.getExpireDate()).toString());
            } else {
                holder.tvDate.setVisibility(View.INVISIBLE);
            }
        } else {
            color = ContextCompat.getColor(context, R.color.falseAnswerPictureMultiple);
            holder.tvStatus.setTextColor(color);

            if (discountInfo.getState().equals("used")) {
                holder.vLabel.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                holder.codeView.setPaintFlags(holder.codeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tvStatus.setText(R.string.used);
            } else if (discountInfo.getState().equals("expired")) {
                holder.codeView.setPaintFlags(holder.codeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.vLabel.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                holder.tvStatus.setText(R.string.expired);

                // Without an expiry date the line keeps the used-time text set above.
                if (discountInfo.getExpireDate() > 0) {
                    holder.tvDate.setText(context.getString(R.string.expiredIn) + " " + DateFormatter.fromTimestamp(discountInfo.getExpireDate()).toString());
                }
            }
        }

        // Type discount shows the percent icon and puts the amount, run through
        // formatNumberWithCommas, into the amount format string; any other type is shown as a gift
        // code.
        if (discountInfo.getType().equals("discount")) {
            holder.ivDiscount.setImageResource(R.drawable.ic_percent);

            String s = String.format(context.getString(R.string.amount), CommonUtils.formatNumberWithCommas(discountInfo.getDiscountAmount()));
            holder.tvAmount.setText(s);

        } else {
            holder.tvAmount.setText(R.string.giftCode);
            holder.ivDiscount.setImageResource(R.drawable.ic_gift);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, adapterPosition);
                }
            }
        });
        holder.ivCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is empty; only the code text is placed on the clipboard.
                ClipData clip = ClipData.newPlainText("", discountInfo.getCode());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                // The toast is shown whether or not a clipboard service was returned.
                Toast.makeText(context, R.string.clipboardCopyDescription, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before data arrives.
        return items == null ? 0 : items.size();
    }

    public void setItems(List<DiscountInfo> items) {
        this.items = items;
        // Rebinds every row, since no per-item change is reported.
        notifyDataSetChanged();
    }
}
