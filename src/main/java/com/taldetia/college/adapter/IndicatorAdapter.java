/*
 * Draws a horizontal step indicator: numbered circles joined by connector lines. The number of
 * steps is fixed at construction. setCurrentPosition moves the highlight and redraws every step.
 * Each bind compares a step's position with currentPosition to style it as completed, current or
 * upcoming.
 */
package com.taldetia.college.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldetia.college.R;

public class IndicatorAdapter extends RecyclerView.Adapter {

    private Context context;
    private int count;
    /**
     * Zero-based index of the active step; it defaults to 0, so the first step is current until
     * setCurrentPosition is called.
     */
    private int currentPosition;

    class IndicatorHolder extends RecyclerView.ViewHolder {
        TextView tvNumber;
        AppCompatImageView ivImage;
        View vLeftLine;
        View vRightLine;

        public IndicatorHolder(View itemView) {
            super(itemView);
            tvNumber = (TextView) itemView.findViewById(R.id.textView);
            ivImage = (AppCompatImageView) itemView.findViewById(R.id.ivImage);
            vLeftLine = itemView.findViewById(R.id.vLeftLine);
            vRightLine = itemView.findViewById(R.id.vRightLine);
        }
    }

    public IndicatorAdapter(Context context, int count) {
        this.context = context;
        this.count = count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((IndicatorHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public IndicatorHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lst_item_indicator, parent, false);
        return new IndicatorHolder(view);
    }

    public void bindHolder(IndicatorHolder holder, int position) {
        position = holder.getAdapterPosition();

        // Positions are zero-based, but the labels start at 1.
        holder.tvNumber.setText(String.valueOf(position + 1));
        // The first step has no left connector and the last step no right one; with a count of 1
        // both are hidden.
        if (position == 0) {
            holder.vLeftLine.setVisibility(View.INVISIBLE);
        } else {
            holder.vLeftLine.setVisibility(View.VISIBLE);
        }

        if (position == count - 1) {
            holder.vRightLine.setVisibility(View.INVISIBLE);
        } else {
            holder.vRightLine.setVisibility(View.VISIBLE);
        }
        int greenColor = ContextCompat.getColor(context, R.color.green);
        int grayColor = ContextCompat.getColor(context, R.color.lightGrayText);
        // With count 4 and currentPosition 2, steps 1 and 2 show a check on green with green
        // lines, step 3 shows its number on green with a green left and gray right line, and step
        // 4 is all gray.
        if (position < currentPosition) {
            holder.ivImage.setImageResource(R.drawable.ic_accept);
            holder.ivImage.setSupportBackgroundTintList(ColorStateList.valueOf(greenColor));
            holder.tvNumber.setVisibility(View.GONE);
            holder.vRightLine.getBackground().setColorFilter(greenColor, PorterDuff.Mode.SRC_ATOP);
            holder.vLeftLine.getBackground().setColorFilter(greenColor, PorterDuff.Mode.SRC_ATOP);
        } else if (position == currentPosition) {
            holder.ivImage.setSupportBackgroundTintList(ColorStateList.valueOf(greenColor));
            holder.tvNumber.setVisibility(View.VISIBLE);
            // Clearing the image removes a check left on a recycled completed step, so the number
            // shows instead.
            holder.ivImage.setImageDrawable(null);
            holder.vRightLine.getBackground().setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
            holder.vLeftLine.getBackground().setColorFilter(greenColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.ivImage.setSupportBackgroundTintList(ColorStateList.valueOf(grayColor));
            holder.tvNumber.setVisibility(View.VISIBLE);
            holder.ivImage.setImageDrawable(null);
            holder.vRightLine.getBackground().setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
            holder.vLeftLine.getBackground().setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public int getItemCount() {
        // count is set only in the constructor, so the number of steps stays fixed for the
        // adapter's life.
        return count;
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
        // Moving the index can change the style of several steps, so all rows are rebound.
        notifyDataSetChanged();
    }
}
