/*
 * Shows a user's certificate test attempts as recycler rows with date, grade, difficulty level and
 * a status line. bindHolder first picks a label color from the grade. The attempt state then sets
 * the status text and for two states replaces the grade and the color. The color is applied to the
 * label last. The constructor or setItems supplies the list, and rows have no click handling.
 */
package com.taldetia.college.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.Data.TestStatus;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.libs.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class HistoryCertificateAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<TestStatus.TestAttempt> items;


    class HistoryCertificateHolder extends RecyclerView.ViewHolder {
        TextView tvGrade;
        TextView tvLevel;
        TextView tvStatus;
        TextView tvDate;
        View vLabel;

        public HistoryCertificateHolder(View itemView) {
            super(itemView);
            tvGrade = (TextView) itemView.findViewById(R.id.tvGrade);
            tvLevel = (TextView) itemView.findViewById(R.id.tvLevel);
            tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            vLabel = itemView.findViewById(R.id.vLabel);

            // The Georgia italic face is set once per inflated row, so binding never needs to set
            // it again.
            tvGrade.setTypeface(BaseActivity.georgiaItalicFont);

        }
    }

    public HistoryCertificateAdapter(Context context, ArrayList<TestStatus.TestAttempt> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HistoryCertificateHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public HistoryCertificateHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lst_item_history_certificate, parent, false);
        return new HistoryCertificateHolder(view);
    }

    public void bindHolder(HistoryCertificateHolder holder, int position) {
        // Overwrites the argument with the holder's adapter position before indexing the list.
        position = holder.getAdapterPosition();

        TestStatus.TestAttempt item = items.get(position);
        // The used timestamp becomes a date string whose digits are then converted by
        // toPersianDigitsString.
        String date = CommonUtils.toPersianDigitsString(DateFormatter.fromTimestamp(item.getUsedTime()).getDateString());
        holder.tvDate.setText(date);
        holder.tvGrade.setText(item.getGrade());

        // Levels 1 to 4 append a short difficulty word, so level 3 gives the level word plus the
        // medium word; any other level shows the level word alone.
        String levelType = context.getString(R.string.level);
        if (item.getLevel() == 1) {
            levelType += " " + context.getString(R.string.level_very_easy_short);
        } else if (item.getLevel() == 2) {
            levelType += " " + context.getString(R.string.level_easy_short);
        } else if (item.getLevel() == 3) {
            levelType += " " + context.getString(R.string.level_medium_short);
        } else if (item.getLevel() == 4) {
            levelType += " " + context.getString(R.string.level_hard_short);
        }
        holder.tvLevel.setText(levelType);

        // Light gray is the fallback for any grade outside A to F.
        int color = ContextCompat.getColor(context, R.color.light_gray_bg);

        if (item.getGrade().equals("A")) {
            color = ContextCompat.getColor(context, R.color.GradeA);
        } else if (item.getGrade().equals("B")) {
            color = ContextCompat.getColor(context, R.color.GradeB);
        } else if (item.getGrade().equals("C")) {
            color = ContextCompat.getColor(context, R.color.GradeC);
        } else if (item.getGrade().equals("D")) {
            color = ContextCompat.getColor(context, R.color.GradeD);
        } else if (item.getGrade().equals("E")) {
            color = ContextCompat.getColor(context, R.color.GradeE);
        } else if (item.getGrade().equals("F")) {
            color = ContextCompat.getColor(context, R.color.GradeF);
        }

        // not_started and in_progress hide the grade behind "?" and switch to the evaluation
        // color, replacing the grade color chosen above.
        if (item.getState().equals("not_started")) {
            holder.tvStatus.setText(R.string.successfulPayment);
            holder.tvGrade.setText("?");
            color = ContextCompat.getColor(context, R.color.evaluationColor);

        } else if (item.getState().equals("in_progress")) {
            holder.tvStatus.setText(R.string.notCompleteTest);
            color = ContextCompat.getColor(context, R.color.evaluationColor);
            holder.tvGrade.setText("?");

        } else if (item.getState().equals("test_completed")) {
            // A completed test with grade F is shown as failed; any other grade is shown as
            // waiting for information.
            if (item.getGrade().equals("F")) {
                holder.tvStatus.setText(R.string.fail);
            } else {
                holder.tvStatus.setText(R.string.pendingInformation);
            }

        } else if (item.getState().equals("user_info_completed")) {
            // The remaining states keep the grade color and only set the status text.
            holder.tvStatus.setText(R.string.pendingInsurance);

        } else if (item.getState().equals("done_issuing")) {
            holder.tvStatus.setText(R.string.issued);
        } else if (item.getState().equals("done_posting")) {
            holder.tvStatus.setText(R.string.sended);
        }

        // Tinting runs after both chains, so a state's color override wins over the grade color.
        holder.vLabel.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    public void setItems(List<TestStatus.TestAttempt> items) {
        this.items = items;
        // Replaces the list and rebinds every row.
        notifyDataSetChanged();
    }
}
