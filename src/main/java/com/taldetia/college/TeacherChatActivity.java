/*
 * Shows one support-ticket conversation between a student and a teacher and lets the student add
 * text messages to it. onCreate reads the unit, ticket id, cached messages and supporter from the
 * launching intent, binds the views, and then either waits for a first message (new ticket) or
 * fetches the thread from the server after a short delay. Sending appends a local,
 * not-yet-delivered message to the shared messages list and hands it to sendFirstMessage, which
 * creates the ticket on the first send and posts replies after that. The RecyclerView adapter
 * draws each row from messages, and non-student rows carrying audio get play controls backed by
 * one shared MediaPlayer.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.taldetia.college.Data.Message;
import com.taldetia.college.Data.User;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * userProfile, language and behdadFont are inherited, not declared here; every network callback
 * below hops back to the UI thread with runOnUiThread before touching views.
 */
public class TeacherChatActivity extends BaseActivity {
    private RecyclerView messageList;
    private AppCompatButton sendButton;
    private EditText messageInput;
    /**
     * Backing list for the adapter, in display order, so new messages go at the end and scrolling
     * targets size() - 1; loadMessages swaps in a new list instead of editing this one.
     */
    private List<Message> messages = new ArrayList<>();
    private User user;
    /**
     * Sent with the ticket-creation request and with every reply.
     */
    private long unitId;
    /**
     * True when the screen opens without an existing ticket: loadMessages is skipped, the keyboard
     * is raised, and the first send creates the ticket and clears this flag.
     */
    private boolean isNewMessage;
    /**
     * Ticket id from the intent or from the create response; it is formatted into the reply and
     * detail URLs.
     */
    private long ticketId;
    /**
     * True from the create request until its 200 response is handled, so replies written in that
     * window are queued instead of going to a URL built from a ticket id that is not known yet.
     */
    private boolean creatingTicket;
    /**
     * Replies held back during ticket creation, sent in the order written once the ticket id
     * arrives.
     */
    private List<Message> pendingReplies = new ArrayList<>();
    /**
     * One player shared by all audio rows; it is replaced when a different URL is tapped and
     * released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Row whose controls mirror the current player: updateProgress moves its seek bar, and its
     * button and circle are reset when another row is tapped.
     */
    private TeacherChatActivity.ChatViewHolder playingHolder;
    /**
     * Cleared for 100 ms after a seek-bar touch so the 200 ms progress polling does not overwrite
     * the position the user just chose.
     */
    private boolean progressUpdatesEnabled = true;
    /**
     * URL currently loaded into mediaPlayer; tapping a row with the same URL toggles play and
     * pause instead of loading it again.
     */
    private String playingUri = "";
    private TeacherChatActivity activity;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_chat);
        activity = this;
        analytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        analytics.logEvent("ticket_open", bundle);

        // Each extra is optional and read only when present, so a missing key leaves the field at
        // its default (0, false, null or the empty list).
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(ResponseField.unit_id.name()))
                unitId = extras.getLong(ResponseField.unit_id.name());
            if (extras.containsKey(ResponseField.new_message.name()))
                isNewMessage = extras.getBoolean(ResponseField.new_message.name());
            if (extras.containsKey(ResponseField.ticket.name()))
                ticketId = extras.getLong(ResponseField.ticket.name());
            // Messages passed as a JSON string fill the list right away; a parse error is logged
            // and whatever was parsed before it stays in the list.
            if (extras.containsKey(ResponseField.ticketmessage_set.name())) {
                try {
                    JSONArray jsonArray = new JSONArray(extras.getString(ResponseField.ticketmessage_set.name()));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Message message = new Message();
                        message.parseJson(jsonArray.optJSONObject(i));
                        messages.add(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The supporter is only parsed when supplied; the adapter loads answerer avatars only
            // when user is non-null.
            if (extras.containsKey(ResponseField.support.name())) {
                user = new User();
                try {
                    user.parseJson(new JSONObject(extras.getString(ResponseField.support.name())));
                } catch (JSONException ignored) {
                }
            }
            // An opening from a push notification is reported back to the server along with the
            // device token.
            if (extras.containsKey(ResponseField.notificationId.name())) {
                registerDeviceToken(extras);
            }
        }
        // bindViews must run before the focus, adapter and listener setup below, since they all
        // use the bound views.
        setupToolbar();
        bindViews();
        focusInputIfNew();
        setupRecyclerView();
        // An existing ticket is refreshed from the server; a new one has nothing to fetch until
        // the first message creates it.
        if (!isNewMessage)
            loadMessages();
        setupListeners();
        // Users with neither premium nor credit see a greyed send button; the click handler then
        // shows the warning dialog instead of sending.
        if (!userProfile.isPremium() && !userProfile.hasCredit()) {
            sendButton.getBackground().setColorFilter(ContextCompat.getColor(activity,
                    R.color.darkGrayText), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Runs only when a token is available; the server response is ignored, so a failure here has
     * no effect on the chat.
     */
    private void registerDeviceToken(Bundle extras) {
        if (FirebaseInstanceId.getInstance() != null && FirebaseInstanceId.getInstance().getToken() != null) {
            ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(ServerResponse response) {
                }
            };
            ContentValues params = new ContentValues();
            params.put(ResponseField.token.name(), FirebaseInstanceId.getInstance().getToken());
            params.put(ResponseField.push_message.name(), extras.getInt(ResponseField.notificationId.name()));

            ApiClient.sendInBackground(activity, AppConfig.ApiEndpoints.PUSH_OPENED, params, callback);
        }
    }

    /**
     * The half-second delay lets the requestFocus posted in setupListeners run and the layout
     * settle before the keyboard is requested.
     */
    private void focusInputIfNew() {
        if (isNewMessage)
            messageInput.postDelayed(new Runnable() {
                public void run() {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
    }

    private void setupListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked users get a dialog whose text depends on whether they have ever paid,
                // and accepting opens AuthenticationActivity at page position 1.
                if (!userProfile.isPremium() && !userProfile.hasCredit()) {
                    int messageId;
                    if (!userProfile.hasPayment()) {
                        messageId = R.string.finishCreditWarningFirstPayment;
                    } else {
                        messageId = R.string.finishCreditWarning;
                    }
                    new MaterialDialog.Builder(activity)
                            .content(messageId)
                            .positiveText(R.string.commons_accept)
                            .typeface(behdadFont, behdadFont)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Intent i = new Intent(activity, AuthenticationActivity.class);
                                    i.putExtra(ParamKey.PagePosition.name(), 1);
                                    startActivity(i);
                                }
                            })
                            .show();
                } else {
                    // An empty input sends nothing and shows a required-field toast.
                    if (!messageInput.getText().toString().isEmpty()) {
                        // The local copy is shown at once; sender 0 selects the person layout in
                        // the adapter, and isStudent with parsed unset shows the progress spinner
                        // until the server confirms.
                        final Message message = new Message();
                        message.setTime(System.currentTimeMillis());
                        message.setId(1000L); // temporary id
                        message.setText(messageInput.getText().toString());
                        message.setSender(0);
                        message.setStudent(true);
                        message.setDateText(DateFormatter.fromTimestamp(message.getTime()).toString());
                        // Date and time texts are built locally in the same form the adapter joins
                        // with a space, for example a message sent at 14:05:09 gets time text
                        // "14:05:09".
                        message.setTimeText(new SimpleDateFormat("HH:mm:ss").format(new Date(message.getTime())));
                        messages.add(message);
                        messageList.getAdapter().notifyDataSetChanged();
                        messageInput.setText("");
                        // The message is already in the list, so the callbacks only need to set it
                        // parsed and refresh the adapter.
                        sendFirstMessage(message);
                        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                        // Scrolling is posted so it runs after the adapter has laid out the row
                        // just added.
                        messageList.post(new Runnable() {
                            @Override
                            public void run() {
                                messageList.scrollToPosition(messages.size() - 1);
                            }
                        });

                        Bundle bundle = new Bundle();
                        analytics.logEvent("send_ticket_select", bundle);
                    } else {
                        Toast.makeText(activity, R.string.msg_error_required_fields, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's send action goes through the same click handler, so the credit
                // check and empty-text check apply to it too.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendButton.performClick();
                    return true;
                }
                return false;
            }
        });
        messageInput.post(new Runnable() {
            public void run() {
                messageInput.requestFocus();
            }
        });
        // After half a second the list jumps to its last message when messages came in the intent;
        // for a fetched thread the list may still be empty then.
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (messages.size() > 0 && messageList != null) {
                    messageList.scrollToPosition(messages.size() - 1);
                }
            }
        }, 500);
    }

    /**
     * Chooses between three paths: ticket creation for the first message of a new ticket, queuing
     * while that creation is in flight, and an ordinary reply otherwise.
     */
    private void sendFirstMessage(final Message message) {
        if (isNewMessage) {
            // The flags flip before the request is sent, so a second quick send takes the queue
            // branch instead of creating another ticket.
            isNewMessage = false;
            creatingTicket = true;
            ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(ServerResponse response) {
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject object = new JSONObject(response.getBody());
                            // The id from the response makes later replies target this ticket;
                            // setResult(RESULT_OK) tells the caller the ticket list changed.
                            ticketId = object.optLong(ResponseField.ticket.name());
                            message.setParsed(true);
                            setResult(RESULT_OK);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (messageList != null && messageList.getAdapter() != null) {
                                        messageList.getAdapter().notifyDataSetChanged();
                                    }
                                    // Replies written while the ticket was being created go out now.
                                    creatingTicket = false;
                                    // By now isNewMessage and creatingTicket are both false, so
                                    // each queued message takes the reply branch with the new
                                    // ticketId.
                                    for (Message pending : pendingReplies)
                                        sendFirstMessage(pending);
                                    pendingReplies.clear();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            String url = AppConfig.ApiEndpoints.TICKET_CREATE;
            ContentValues params = new ContentValues();
            params.put(ResponseField.unit_id.name(), unitId);
            params.put(ResponseField.first_message_text.name(), message.getText());
            params.put(ParamKey.Authorization.name(), userProfile.getKey());
            ApiClient.sendInBackground(activity, url, params, callback);
        } else {
            // Queued messages keep their spinner until the flush after creation sends them.
            if (creatingTicket) {
                pendingReplies.add(message);
                return;
            }
            ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(ServerResponse response) {
                    // Only a 200 marks the message delivered; any other status leaves its spinner
                    // showing.
                    if (response.getStatusCode() == 200) {
                        try {
                            setResult(RESULT_OK);
                            message.setParsed(true);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (messageList != null && messageList.getAdapter() != null) {
                                        messageList.getRecycledViewPool().clear();
                                        messageList.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // The ticket id is formatted into the endpoint template as a string.
            String url = String.format(AppConfig.ApiEndpoints.TICKET_REPLY, ticketId + "");
            ContentValues params = new ContentValues();
            params.put(ResponseField.unit_id.name(), unitId);
            params.put(ParamKey.Authorization.name(), userProfile.getKey());
            params.put(ResponseField.text.name(), message.getText());
            ApiClient.sendInBackground(activity, url, params, callback);
        }
    }

    private void setupRecyclerView() {
        messageList.setLayoutManager(new LinearLayoutManager(activity));
        messageList.setAdapter(createChatAdapter());
    }

    /**
     * The adapter reads the activity's messages field on every call, so replacing that list in
     * loadMessages is enough for it to show the new data.
     */
    private RecyclerView.Adapter createChatAdapter() {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = null;
                // View type is the message's sender: 0 gets the student layout, any other value
                // the teacher layout.
                if (viewType == 0) {
                    view = inflater.inflate(R.layout.lst_item_chat_person, parent, false);
                    return new ChatViewHolder(view);
                } else {
                    view = inflater.inflate(R.layout.lst_item_chat_teacher, parent, false);
                    return new ChatViewHolder(view);
                }
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder_abstract, int position) {
                final ChatViewHolder holder = (ChatViewHolder) holder_abstract;
                // The holder's adapter position is used, and a position past the end of the list
                // leaves the row unbound rather than throwing.
                int pos = holder_abstract.getAdapterPosition();
                if (pos >= messages.size())
                    return;
                Message message = messages.get(pos);

                // Message text is HTML; API 24 and up need the explicit legacy mode flag, older
                // versions use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.messageText.setText(CommonUtils.trimTrailingWhitespace(Html.fromHtml(message.getText(), Html.FROM_HTML_MODE_LEGACY)));
                } else {
                    holder.messageText.setText(CommonUtils.trimTrailingWhitespace(Html.fromHtml(message.getText())));
                }
                holder.dateText.setText(message.getDateText() + " " + message.getTimeText());
                // Student rows show a spinner until the server confirms the message and a send
                // icon after, and use the profile picture when one is set.
                if (message.isStudent()) {
                    if (message.isParsed()) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.sendIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.sendIcon.setVisibility(View.GONE);
                    }
                    if (!CommonUtils.isNullOrEmpty(userProfile.getProfilePicture()))
                        Picasso.with(activity)
                                .load(userProfile.getProfilePicture())
                                .placeholder(R.mipmap.img_default_avatar)
                                .into(holder.avatar);
                } else {
                    if (user != null) {
                        Picasso.with(activity)
                                .load(message.getAnswererPicture())
                                .placeholder(R.mipmap.img_default_supporter_avatar)
                                .into(holder.avatar);
                    }

                    // A non-student row shows either text or audio controls, never both; the
                    // progress circle is made visible and then hidden on the next frame so it
                    // stays idle until a tap starts loading.
                    if (CommonUtils.isNullOrEmpty(message.getAudio())) {
                        holder.seekBar.setVisibility(View.GONE);
                        holder.playPauseButton.setVisibility(View.GONE);
                        holder.progressCircle.setVisibility(View.GONE);
                        holder.messageText.setVisibility(View.VISIBLE);
                    } else {
                        holder.messageText.setVisibility(View.GONE);
                        holder.seekBar.setVisibility(View.VISIBLE);
                        holder.playPauseButton.setVisibility(View.VISIBLE);
                        holder.progressCircle.setVisibility(View.VISIBLE);
                        holder.itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.progressCircle.hide();
                            }
                        });
                        // Binding only wires the play button; nothing is loaded or played until
                        // the user taps it.
                        playVoiceMessage(message.getAudio(), holder);
                    }
                }
            }

            @Override
            public int getItemCount() {
                // A null list counts as zero rows.
                return messages == null ? 0 : messages.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Must stay in step with onCreateViewHolder, which treats 0 as the student layout.
                return messages.get(position).getSender();
            }
        };
    }

    private void bindViews() {
        messageList = (RecyclerView) findViewById(R.id.recyclerView);
        sendButton = (AppCompatButton) findViewById(R.id.btnSend);
        messageInput = (EditText) findViewById(R.id.txtMessage);
        sendButton.setTypeface(behdadFont);
        messageInput.setTypeface(behdadFont);
    }

    /**
     * The request is posted half a second later, and on a 200 the parsed ticketmessage_set fully
     * replaces the shown messages, including any intent-supplied ones; a JSON error leaves the old
     * list in place.
     */
    private void loadMessages() {
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(ServerResponse response) {
                        if (response.getStatusCode() == 200) {
                            try {
                                setResult(RESULT_OK);
                                JSONObject json = new JSONObject(response.getBody());
                                JSONArray jsonArray = json.optJSONArray(ResponseField.ticketmessage_set.name());
                                messages = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Message message = new Message();
                                    message.parseJson(jsonArray.optJSONObject(i));
                                    messages.add(message);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (messageList != null && messageList.getAdapter() != null) {
                                            messageList.getRecycledViewPool().clear();
                                            messageList.getAdapter().notifyDataSetChanged();
                                        }
                                    }
                                });
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                };
                String url = String.format(AppConfig.ApiEndpoints.TICKET_DETAIL, ticketId + "", language);
                ContentValues params = new ContentValues();
                params.put(ParamKey.Authorization.name(), userProfile.getKey());
                ApiClient.sendInBackground(activity, url, params, callback);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        // Clearing messageList makes the late network callbacks skip their UI updates, since each
        // checks it for null first.
        messageList = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Sets up the play button of one audio row; the MediaPlayer and playingHolder are shared, so
     * tapping a row takes playback over from any other row.
     */
    private void playVoiceMessage(final String audioUrl, final TeacherChatActivity.ChatViewHolder holder) {
        // With max 99 the bar spans 100 steps, matching the percentages used for seeking and
        // buffering.
        holder.seekBar.setMax(99); // 100% (0~99)

        holder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a different row first resets the old row's seek bar, circle and button
                // icon.
                if (playingHolder == null || holder.equals(playingHolder)) {
                } else {
                    playingHolder.seekBar.setProgress(0);
                    playingHolder.progressCircle.hide();
                    playingHolder.playPauseButton.setImageResource(R.drawable.ic_play);
                }
                boolean preparing = false;
                // A new URL releases the old player and prepares a fresh one asynchronously; the
                // circle spins until onPrepared starts playback.
                if (!audioUrl.equals(playingUri)) {
                    try {
                        if (mediaPlayer != null)
                            mediaPlayer.release();
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(activity, Uri.parse(audioUrl));
                        mediaPlayer.prepareAsync();

                        holder.progressCircle.show();
                        playingUri = audioUrl;
                        preparing = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Clearing playingUri after a failed setup means the next tap on this row
                        // tries a fresh player again.
                        playingUri = "";
                        return;
                    }
                }
                playingHolder = holder;
                // Listeners are set on each tap so they point at the holder just tapped, even when
                // the player is reused.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        holder.playPauseButton.setImageResource(R.drawable.exo_controls_pause);
                        holder.progressCircle.hide();
                        updateProgress();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        holder.playPauseButton.setImageResource(R.drawable.ic_play);
                    }
                });
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        // Buffering percent shows as the secondary progress, for example 60 fills
                        // 60 of the bar's 100 steps.
                        holder.seekBar.setSecondaryProgress(percent);
                    }
                });

                holder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // While playing, a touch seeks to the bar's current progress: with a
                        // 180000 ms duration and progress 50 that is (180000 / 100) * 50 = 90000
                        // ms. Returning false lets the SeekBar still handle the touch itself.
                        if (mediaPlayer.isPlaying()) {
                            progressUpdatesEnabled = false;
                            SeekBar sb = (SeekBar) view;
                            int playPositionInMillisecconds = (mediaPlayer.getDuration() / 100) * sb.getProgress();
                            mediaPlayer.seekTo(playPositionInMillisecconds);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressUpdatesEnabled = true;
                                }
                            }, 100);
                        }
                        return false;
                    }
                });

                // A new player starts in onPrepared. Otherwise the same tap pauses a playing
                // player or starts a stopped one.
                if (preparing) {
                } else if (!mediaPlayer.isPlaying()) {
                    // Same URL: a paused or finished player is started again with polling resumed,
                    // and a playing one is paused.
                    mediaPlayer.start();
                    holder.playPauseButton.setImageResource(R.drawable.exo_controls_pause);
                    updateProgress();
                } else {
                    mediaPlayer.pause();
                    holder.playPauseButton.setImageResource(R.drawable.ic_play);
                }
            }

            // Polls every 200 ms while the player is playing and stops by itself once it pauses or
            // completes; progress is position over duration as a percent, for example 45000 of
            // 180000 ms gives 25.
            private void updateProgress() {
                if (mediaPlayer == null)
                    return;
                if (progressUpdatesEnabled) {
                    playingHolder.seekBar.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration()) * 100));
                }
                if (mediaPlayer.isPlaying()) {
                    Runnable progressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            updateProgress();
                        }
                    };
                    new Handler().postDelayed(progressRunnable, 200);
                }
            }
        });
    }

    /**
     * Holds both row layouts' views; the audio views are only used on teacher rows and the send
     * icon and spinner only on student rows.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        ImageView sendIcon;
        ProgressBar progressBar;
        TextView messageText;
        TextView dateText;
        AppCompatImageView playPauseButton;
        FABProgressCircle progressCircle;
        SeekBar seekBar;

        public ChatViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
            sendIcon = (ImageView) itemView.findViewById(R.id.ivSend);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            messageText = (TextView) itemView.findViewById(R.id.tvMessage);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            playPauseButton = (AppCompatImageView) itemView.findViewById(R.id.btnPlayPause);
            progressCircle = (FABProgressCircle) itemView.findViewById(R.id.fabProgressCircle);
            seekBar = (SeekBar) itemView.findViewById(R.id.seekBar);

            messageText.setTypeface(behdadFont);
            dateText.setTypeface(behdadFont);

        }
    }
}
