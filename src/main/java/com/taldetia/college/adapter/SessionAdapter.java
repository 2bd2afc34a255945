/*
 * Shows a unit's sessions as recycler rows styled as passed, locked or current, followed by one
 * extra row for the college plus entry. getItemCount reports one more than the session count, and
 * bindHolder treats any position past the last session as that extra row. The file also defines
 * OnItemClickListener, which DiscountCodeAdapter reuses. Row taps are passed to it with the
 * position given at bind time.
 */
package com.taldetia.college.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.Session;
import com.taldetia.college.R;
import com.taldetia.college.common.CommonUtils;

import java.util.List;

public class SessionAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Session> sessions;
    /**
     * Both colors are resolved once in the constructor and reused on every bind.
     */
    private int lockedColor;
    private int currentColor;


    class SessionHolder extends RecyclerView.ViewHolder {
        View panelMain;
        TextView tvName;
        TextView tvTitle;
        ImageView ivLock;
        ImageView ivIcon;


        public SessionHolder(View itemView) {
            super(itemView);
            panelMain = itemView.findViewById(R.id.panelMain);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            ivLock = (ImageView) itemView.findViewById(R.id.ivLock);
            ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
        }
    }

    private OnItemClickListener itemClickListener;

    /**
     * Receives the tapped row view and its position; for this adapter the position equals
     * sessions.size() on the college plus row.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public SessionAdapter(Context context, List<Session> sessions) {
        this.context = context;
        this.sessions = sessions;
        lockedColor = ContextCompat.getColor(context, R.color.lightGrayControlBgDisabled);
        currentColor = ContextCompat.getColor(context, R.color.medGrayText);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SessionHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public SessionHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.lst_item_session, parent, false);
        return new SessionHolder(view);
    }

    public void bindHolder(SessionHolder holder, final int position) {

        // With 5 sessions, positions 0 to 4 bind sessions and position 5 binds the college plus
        // row.
        if (position < sessions.size()) {
            // Visibility is reset first because a recycled holder may come from the extra row or
            // from a current session with its lock hidden.
            holder.ivIcon.setVisibility(View.GONE);
            holder.ivLock.setVisibility(View.VISIBLE);
            Session item = sessions.get(position);
            // Passed is checked before open; a session that is neither passed nor closed is the
            // current one and is shown without the lock icon.
            if (item.isPassed()) {
                holder.panelMain.setBackgroundResource(R.drawable.bg_unit_session_pass);
                holder.ivLock.setImageResource(R.drawable.ic_pass);
                holder.tvName.setTextColor(0xffffffff);
                holder.tvTitle.setTextColor(0xffffffff);

            } else if (!item.isOpen()) {
                holder.panelMain.setBackgroundResource(R.drawable.bg_unit_session_lock);
                holder.ivLock.setImageResource(R.drawable.ic_lock);
                holder.tvTitle.setTextColor(lockedColor);
                holder.tvName.setTextColor(lockedColor);
            } else {
                holder.panelMain.setBackgroundResource(R.drawable.bg_unit_session_current);
                holder.tvName.setTextColor(currentColor);
                holder.tvTitle.setTextColor(currentColor);
                holder.ivLock.setVisibility(View.GONE);
            }
            // The order number becomes text, with Persian digits only when the app language is fa.
            String sn = item.getOrder() + "";
            if (BaseActivity.language.equals("fa"))
                sn = CommonUtils.toPersianDigitsString(sn);
            holder.tvName.setText(sn);
            holder.tvTitle.setText(context.getString(R.string.day));
            // Types ending in review show the review title and hide the number; other types show
            // the day label and the number.
            if (item.getType().endsWith("review")) {
                holder.tvTitle.setText(context.getString(R.string.str_review));
                holder.tvName.setVisibility(View.GONE);
            } else {
                holder.tvName.setVisibility(View.VISIBLE);
            }
        } else {
            // The extra row sets the background, text colors and visibility it depends on, so a
            // recycled session row shows no lock, number or leftover colors.
            holder.panelMain.setBackgroundResource(R.drawable.bg_unit_session_pass);
            holder.tvName.setTextColor(0xffffffff);
            holder.tvTitle.setTextColor(0xffffffff);
            holder.ivLock.setVisibility(View.GONE);
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.tvName.setVisibility(View.GONE);
            holder.tvTitle.setText(context.getString(R.string.college_plus));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Uses the position passed at bind time, not the holder's adapter position, so
                    // the value stays fixed until the row is bound again.
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // one extra trailing item for the "college plus" entry
        return sessions.size() + 1;
    }

}
