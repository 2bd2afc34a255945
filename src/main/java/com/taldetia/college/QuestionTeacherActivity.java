/*
 * Lists the user's tickets with the teacher and opens the chat for one of them or for a new
 * question. loadTickets fetches TICKETS under the loading panel and replaces the list the adapter
 * reads. It shows the empty panel when there are none and sets the number of unread tickets as
 * this screen's result. Every chat starts with request 100 through chatIntent, which passes on the
 * unit id and support text this screen received. A RESULT_OK from the chat reloads the list and so
 * updates that result.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.taldetia.college.Data.Ticket;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's questions to the teacher (tickets), unread answers marked. A ticket opens in
 * TeacherChatActivity, and so does a new question. The caller gets the unread count back as
 * new_message.
 */
public class QuestionTeacherActivity extends BaseActivity {
    private Context context;
    /**
     * Taken from the intent, and 0 when the extra is absent.
     */
    private long unitId;
    /**
     * Passed on to every chat, but only when the caller gave it.
     */
    private String support;
    /**
     * Replaced, not cleared, on each load. The adapter reads this field on every call, so the new
     * list shows after notifyDataSetChanged.
     */
    private List<Ticket> tickets = new ArrayList<>();
    private RecyclerView ticketList;
    private View noDataPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_teacher);
        context = this;
        unitId = getIntent().getLongExtra(ResponseField.unit_id.name(), 0);
        support = getIntent().getStringExtra(ResponseField.support.name());

        setupToolbar();
        bindLoadingPanel();
        noDataPanel = findViewById(R.id.panelNoData);
        ticketList = (RecyclerView) findViewById(R.id.rvTickets);
        ticketList.setLayoutManager(new LinearLayoutManager(context));
        ticketList.setAdapter(new TicketAdapter());

        findViewById(R.id.btnNewQuestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = chatIntent();
                // Here new_message is a boolean flag telling the chat to start a new question. The
                // result this screen returns uses the same key for an int count.
                intent.putExtra(ResponseField.new_message.name(), true);
                startActivityForResult(intent, 100);
            }
        });
        loadTickets();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A question sent or an answer read changes the list and the unread count.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            loadTickets();
        }
    }

    private Intent chatIntent() {
        Intent intent = new Intent(context, TeacherChatActivity.class);
        intent.putExtra(ResponseField.unit_id.name(), unitId);
        if (support != null) {
            intent.putExtra(ResponseField.support.name(), support);
        }
        return intent;
    }

    private void loadTickets() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Any status but 200 keeps the old list and the old result.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray results = new JSONObject(response.getBody()).optJSONArray(ResponseField.results.name());
                        // Built as a separate list, so the shown list changes only after the whole
                        // array has been read.
                        List<Ticket> loaded = new ArrayList<>();
                        int unreadCount = 0;
                        for (int i = 0; i < results.length(); i++) {
                            Ticket ticket = new Ticket();
                            ticket.parseJson(results.optJSONObject(i));
                            loaded.add(ticket);
                            // For example, three tickets of which two are unread give a result of
                            // 2.
                            if (ticket.isUnread())
                                unreadCount++;
                        }
                        tickets = loaded;
                        ticketList.getAdapter().notifyDataSetChanged();
                        noDataPanel.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);

                        Intent result = new Intent();
                        result.putExtra(ResponseField.new_message.name(), unreadCount);
                        // Set on every successful load, so the caller gets the count from the
                        // latest load when this screen closes.
                        setResult(RESULT_OK, result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), userProfile.getKey());
        // The tickets endpoint is formatted with the app's language, and the user's key authorises
        // the request.
        ApiClient.sendWithPanel(this, String.format(AppConfig.ApiEndpoints.TICKETS, language), params, callback, loadingPanel);
    }

    private class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketHolder> {

        class TicketHolder extends RecyclerView.ViewHolder {
            ImageView avatar;
            TextView titleText;
            TextView messageText;
            TextView dateText;
            View unreadView;

            TicketHolder(View itemView) {
                super(itemView);
                avatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
                titleText = (TextView) itemView.findViewById(R.id.tvTitle);
                messageText = (TextView) itemView.findViewById(R.id.tvMessage);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
                unreadView = itemView.findViewById(R.id.vUnread);
                // The fonts are set once, when the holder is made; binding only changes the texts.
                titleText.setTypeface(behdadFont);
                messageText.setTypeface(behdadFont);
                dateText.setTypeface(behdadFont);
            }
        }

        @Override
        public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TicketHolder(LayoutInflater.from(context).inflate(R.layout.lst_item_ticket, parent, false));
        }

        @Override
        public void onBindViewHolder(TicketHolder holder, int position) {
            final Ticket ticket = tickets.get(position);
            holder.titleText.setText(ticket.getUnitTitle());
            if (ticket.getLastMessageText() != null) {
                // The last message is HTML. Html.fromHtml can leave trailing newlines after a
                // paragraph, and these are trimmed so the preview does not end in blank lines.
                holder.messageText.setText(CommonUtils.trimTrailingWhitespace(Html.fromHtml(ticket.getLastMessageText())));
                holder.dateText.setText(ticket.getLastMessageDate() + " " + ticket.getLastMessageTimeText());
            } else {
                holder.messageText.setText("");
                holder.dateText.setText("");
            }
            holder.unreadView.setVisibility(ticket.isUnread() ? View.VISIBLE : View.GONE);
            if (!CommonUtils.isNullOrEmpty(ticket.getAnswererPicture())) {
                Picasso.with(context).load(ticket.getAnswererPicture()).placeholder(R.mipmap.img_default_supporter_avatar).into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.mipmap.img_default_supporter_avatar);
            }
            // A new listener on each bind captures this row's ticket, so the chat gets that
            // ticket's id and messages.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = chatIntent();
                    intent.putExtra(ResponseField.ticket.name(), ticket.getId());
                    intent.putExtra(ResponseField.ticketmessage_set.name(), ticket.getMessages());
                    startActivityForResult(intent, 100);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tickets.size();
        }
    }
}
