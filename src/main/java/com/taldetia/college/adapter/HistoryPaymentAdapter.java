/*
 * Lists past subscription orders as recycler rows. Each row shows the package title and subtitle,
 * the creation date and time, the price in rials, and a label tinted with the package's own color.
 * The constructor or setPayments supplies the list. bindHolder fills one row from the order at the
 * holder's adapter position.
 */
package com.taldetia.college.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldetia.college.R;
import com.taldetia.college.Data.OrderInfo;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.libs.DateFormatter;
import com.taldetia.college.libs.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryPaymentAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<OrderInfo> payments;


    class HistoryPaymentHolder extends RecyclerView.ViewHolder {
        /**
         * These fields use the app's TextView class from the libs package, not the platform one.
         */
        TextView tvPrice;
        TextView tvTitle;
        TextView tvSubTitle;
        TextView tvDate;
        View vLabel;

        public HistoryPaymentHolder(View itemView) {
            super(itemView);
            tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvSubTitle = (TextView) itemView.findViewById(R.id.tvSubTitle);
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            vLabel = itemView.findViewById(R.id.vLabel);
        }
    }

    public HistoryPaymentAdapter(Context context, ArrayList<OrderInfo> payments) {
        this.context = context;
        this.payments = payments;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HistoryPaymentHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public HistoryPaymentHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lst_item_history_payment, parent, false);
        return new HistoryPaymentHolder(view);
    }

    public void bindHolder(HistoryPaymentHolder holder, int position) {
        position = holder.getAdapterPosition();

        OrderInfo item = payments.get(position);
        // A new formatter on each bind gives the hour and minute in the device's default time
        // zone, appended after the DateFormatter date, such as the date followed by 14:05.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String date = DateFormatter.fromTimestamp(item.getCreateDate()).toString() + " " + formatter.format(new Date(item.getCreateDate()));
        holder.tvDate.setText(date);
        // Each order must carry a subscription package, since title, subtitle and label color all
        // come from it.
        holder.tvTitle.setText(item.getSubscriptionPackage().getTitle());
        holder.tvSubTitle.setText(item.getSubscriptionPackage().getSubtitle());
        // The price goes through formatNumberWithCommas and gets the rial unit after a space.
        holder.tvPrice.setText(CommonUtils.formatNumberWithCommas(item.getPrice()) + " " + context.getString(R.string.rial));

        // The package color must be a string Color.parseColor accepts, such as #FF8800, otherwise
        // parseColor throws IllegalArgumentException during the bind.
        holder.vLabel.getBackground().setColorFilter(Color.parseColor(item.getSubscriptionPackage().getColor()), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return payments == null ? 0 : payments.size();
    }

    public void setPayments(List<OrderInfo> payments) {
        this.payments = payments;
        notifyDataSetChanged();
    }
}
