/*
 * Shows one unit's sessions as a swipeable pager, with a matching row of numbered step indicators,
 * loading the session list from a local cache first and then from the server. onCreateView reads
 * the unit id, support profile and unread count from the arguments, wires the views, then calls
 * getSessionsFromServer. That method sends cached or fresh unit JSON through processSessionsList,
 * which rebuilds the sessions list, the pager adapter and the indicator adapter. Locked pages run
 * CountDownTimers kept in the shared timers list; a finished timer triggers a reload, and every
 * timer is cancelled on rebuild and in onDestroy. Results from the session, chat and
 * authentication screens return through onActivityResult and refresh the list or the unread badge.
 */
package com.taldetia.college;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.lid.lib.LabelTextView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.taldetia.college.Data.QuestionTeacher;
import com.taldetia.college.Data.Session;
import com.taldetia.college.Data.UserInfo;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.HttpResponse;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.PostRequest;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.SharedPreferencesHelper;
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.ServiceTools;
import com.squareup.picasso.Picasso;
import com.zhy.magicviewpager.transformer.ScaleInTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Can only be hosted by SessionListActivity, because onAttach casts the context to that class;
 * attaching it to any other activity throws ClassCastException.
 */
public class SessionListFragment extends Fragment {
    public static final int REQUEST_CODE_SESSION_VIEW = 100;
    public static final int REQUEST_CODE_AUTHENTICATION = 102;
    public static final int REQUEST_CODE_TICKETS = 888;
    /**
     * Loaded from R.array.day_colors in onCreateView and indexed by position % 7, so the array
     * needs at least seven parseable colour strings.
     */
    private static String[] dayColors;
    /**
     * Static, so it is shared by every instance; each list load overwrites it with the unit title,
     * and it is passed to SessionViewActivity as Keys.Title.
     */
    private static String unitName;
    private View view;
    private ViewPager vpSessions;
    private String[] sessionTitles;
    private RecyclerView indicatorRecyclerView;
    /**
     * Stays -1 when the arguments carry no id; onCreateView then returns the bare layout without
     * wiring views or sending requests.
     */
    private long unitId = -1;
    /**
     * processSessionsList replaces this with a new list rather than clearing it. The pager adapter
     * holds the list it was constructed with, while the indicator adapter reads this field on
     * every bind.
     */
    private ArrayList<Session> sessions = new ArrayList<>();
    /**
     * Index of the session whose id matches the "lastSession" preference, or of the last page
     * whose start button was tapped; the pager is moved here after each rebuild.
     */
    private int lastPosition = 0;
    private UserInfo teacherProfile;
    private TextView tvTeacherName;
    private SessionListActivity mContext;
    private ImageView ivTeacherPicture;
    /**
     * Raw JSON text of the unit's media array; it decides whether the college-plus panel is shown
     * and is handed to CollegePlusActivity unparsed.
     */
    private String mediaArray;
    /**
     * Set only in onDestroy; getSessionsFromServer and the delayed tutorial runnable check it so
     * that nothing new starts after the fragment is gone.
     */
    private boolean exitPage = false;
    private int color;
    private View btnTeacherChat, btnCollegePlus;
    private ImageView ivCollegePlus;
    private RelativeLayout collegePlusPanel;
    private TextView tvCollegePlusTitle, tvCollegePlusDesc;
    private int newMessageCount;
    private TextView tvUnreadMessage;
    private TextView tvTitle;
    /**
     * Starts at zero and is incremented once for each unread item parsed in getAllTicket; its
     * value then drives the unread badge.
     */
    private int numberOfNewTicket;
    /**
     * Running countdowns for locked pages. A timer removes itself in onFinish, destroyItem removes
     * a page's timer, and cancelTimers empties the list.
     */
    private ArrayList<CountDownTimer> timers = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        // The cast happens before super.onAttach, so a wrong host fails immediately instead of
        // failing later on a null mContext.
        mContext = (SessionListActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a session screen returns OK, the list reloads quietly: the cached copy is shown
        // first, then the server copy replaces it.
        if (requestCode == REQUEST_CODE_SESSION_VIEW && resultCode == Activity.RESULT_OK) {
            getSessionsFromServer(false);
            if (data != null && data.hasExtra(Keys.ShowNextSession.name())) {
                // After 1500 ms the pager moves one page forward, unless the current session has
                // type "review"; in that case the activity returns RESULT_OK and closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!sessions.get(vpSessions.getCurrentItem()).getType().equals("review")) {
                            vpSessions.setCurrentItem(vpSessions.getCurrentItem() + 1);
                        } else {
                            mContext.setResult(Activity.RESULT_OK);
                            mContext.finish();
                        }
                    }
                }, 1500);
            }
        } else if (requestCode == REQUEST_CODE_TICKETS && resultCode == Activity.RESULT_OK) {
            // The chat screen returns its current unread count; any value of zero or less hides
            // the badge.
            if (data != null && data.hasExtra(ServerKeys.new_message.name())) {
                newMessageCount = data.getIntExtra(ServerKeys.new_message.name(), 0);
                if (newMessageCount > 0) {
                    tvUnreadMessage.setText(String.valueOf(newMessageCount));
                    tvUnreadMessage.setVisibility(View.VISIBLE);
                } else {
                    tvUnreadMessage.setVisibility(View.GONE);
                }
            }
        } else if (requestCode == REQUEST_CODE_AUTHENTICATION && resultCode == Activity.RESULT_OK) {
            // A successful authentication is passed up to the activity's caller as
            // Authorization=true. The list reloads because session locks may now differ.
            if (data == null)
                data = new Intent();
            data.putExtra(Keys.Authorization.name(), true);
            mContext.setResult(Activity.RESULT_OK, data);
            getSessionsFromServer(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_session_list, container, false);
        // Theme colour read from preferences; it is used as the outer-circle colour of every
        // tutorial overlay.
        color = Utils.getIntKeyFromSharedPreferences(mContext, Keys.ColorTheme.name());
        initArguments();
        // Without a unit id there is nothing to load, so the layout is returned empty.
        if (unitId == -1) {
            return view;
        }
        // The order matters: init finds the views that initView configures, and
        // getSessionsFromServer must come after both because processSessionsList uses vpSessions
        // and collegePlusPanel.
        dayColors = getResources().getStringArray(R.array.day_colors);
        init();
        initView();
        getSessionsFromServer(false);
        getAllTicket();
        return view;
    }

    /**
     * Reads three optional arguments: the unit id as a long, the support profile as a JSON string,
     * and the initial unread count as an int.
     */
    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ServerKeys.id.name()))
            unitId = arguments.getLong(ServerKeys.id.name());
        if (arguments != null && arguments.containsKey(ServerKeys.support.name())) {
            teacherProfile = new UserInfo();
            try {
                // If the JSON is malformed, the exception is ignored and teacherProfile stays a
                // fresh, unfilled UserInfo rather than null, so initView still reads its fields.
                teacherProfile.setFromJson(new JSONObject(arguments.getString(ServerKeys.support.name())));
            } catch (JSONException e) {
            }
        }
        if (arguments != null && arguments.containsKey(ServerKeys.new_message.name())) {
            newMessageCount = arguments.getInt(ServerKeys.new_message.name());
        }
    }

    private void init() {
        indicatorRecyclerView = view.findViewById(R.id.indicator);
        vpSessions = view.findViewById(R.id.vpSessions);
        // Keeps up to three pages on each side of the current one instantiated, so their countdown
        // timers keep running while off screen.
        vpSessions.setOffscreenPageLimit(3);
        vpSessions.setPageTransformer(true, new ScaleInTransformer());
        vpSessions.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Rebinding every indicator item moves the "current" highlight to the new page. Pages
            // above index 3 scroll the strip to its end, and the others scroll it to the start;
            // for example, selecting page 5 jumps to the last indicator and page 2 jumps to the
            // first. post defers the scroll until after the rebind.
            @Override
            public void onPageSelected(int position) {
                // reload indicator recyclerView
                if (indicatorRecyclerView != null && indicatorRecyclerView.getAdapter() != null) {
                    indicatorRecyclerView.getAdapter().notifyDataSetChanged();
                    if (position > 3) {
                        indicatorRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                indicatorRecyclerView.scrollToPosition(sessions.size() - 1);
                            }
                        });
                    } else {
                        indicatorRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                indicatorRecyclerView.scrollToPosition(0);
                            }
                        });
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tvTitle = view.findViewById(R.id.tvTitle);
        tvUnreadMessage = view.findViewById(R.id.tvUnreadMessage);
        tvTeacherName = view.findViewById(R.id.tvTeacherName);
        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        tvTeacherName.setTypeface(BaseActivity.DEFAULT_FONT);
        btnTeacherChat = view.findViewById(R.id.btnTeacherChat);
        btnCollegePlus = view.findViewById(R.id.btnCollegePlus);
        ivTeacherPicture = view.findViewById(R.id.ivTeacherPicture);
        ivCollegePlus = view.findViewById(R.id.ivCollegePlus);
        collegePlusPanel = view.findViewById(R.id.collegePlusPanel);
        tvCollegePlusTitle = view.findViewById(R.id.tvCollegePlusTitle);
        tvCollegePlusDesc = view.findViewById(R.id.tvCollegePlusDesc);
        tvCollegePlusTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        tvCollegePlusDesc.setTypeface(BaseActivity.DEFAULT_FONT);
    }

    private void initView() {
        // Fallback page titles, indexed by pager position, for sessions whose own title is empty.
        sessionTitles = getResources().getStringArray(R.array.session_list_title);
        if (teacherProfile != null) {
            tvTeacherName.setText(teacherProfile.getFirstName() + " " + teacherProfile.getLastName());

            // Picasso is only called when the picture string is non-empty; the getter must
            // therefore return a non-null string.
            if (!teacherProfile.getProfilePicture().isEmpty()) {
                Picasso.with(mContext).load(teacherProfile.getProfilePicture())
                        .placeholder(R.mipmap.img_default_supporter_avatar).into(ivTeacherPicture);
            }
        }

        btnTeacherChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chat with the support profile needs a confirmed premium account. Any other user
                // is sent to AuthenticationActivity, and its OK result reloads the list.
                if (SessionListActivity.userInfo.isConfirmed() && SessionListActivity.userInfo.isPremium()) {
                    Intent intent = new Intent(mContext, QuestionTeacherActivity.class);
                    intent.putExtra(ServerKeys.unit_id.name(), unitId);
                    if(teacherProfile!=null)
                        intent.putExtra(ServerKeys.support.name(), teacherProfile.getStringJson());
                    // Started for a result so the chat screen can report the new unread count back
                    // through REQUEST_CODE_TICKETS.
                    startActivityForResult(intent, REQUEST_CODE_TICKETS);
                } else {
                    startActivityForResult(new Intent(mContext, AuthenticationActivity.class), REQUEST_CODE_AUTHENTICATION);
                }
            }
        });
        // Opens the same screen, with the same extra, as openCollegePlus.
        btnCollegePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CollegePlusActivity.class);
                intent.putExtra(ServerKeys.media.name(), mediaArray);
                startActivity(intent);
            }
        });
        // Shows the count from the arguments until getAllTicket or the chat screen replaces it.
        if(newMessageCount>0){
            tvUnreadMessage.setText(String.valueOf(newMessageCount));
            tvUnreadMessage.setVisibility(View.VISIBLE);
        }else {
            tvUnreadMessage.setVisibility(View.GONE);
        }
    }

    private void startTimer(final TextView tvTimer, View panelLock, Session session) {
        // Remaining milliseconds until the session opens, measured on the server clock and
        // corrected for local time passed since the list was fetched. Example: openDate 10,000,000
        // and serverTime 9,000,000 leave 1,000,000 ms at fetch time; if dateTime was 400,000 ms
        // ago, dif = 600,000 ms, which is ten minutes.
        long dif = session.getOpenDate() - session.getServerTime() - (System.currentTimeMillis() - session.getDateTime());
        startTimer(tvTimer, dif);
    }

    /**
     * Only a positive dif starts a ticking CountDownTimer; zero or a negative value just shows
     * zeros.
     */
    private void startTimer(final TextView tvTimer, long dif) {
        if (dif > 0) {
            // The toolbar animation stays stopped while a countdown runs; onFinish, or a rebuild
            // that cancels the timers, restarts it.
            mContext.stopToolbarAnimation();
            timers.add(new CountDownTimer(dif, 1000) {
                @Override
                public void onTick(long l) {
                    // Converts remaining milliseconds into H:M:S. Example: 3,725,000 ms gives 3725
                    // s, then 1 h, 2 min and 5 s, shown as "01:02:05". Hours are not wrapped at
                    // 24, so two days show as "48:00:00".
                    l = l / 1000;
                    int hours = (int) (l / 3600);
                    int minutes = (int) ((l % 3600) / 60);
                    long seconds = l % 60;
                    String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    // When the selected language is "fa", the formatted string is passed through
                    // Utils.formatNumber before display.
                    if (BaseActivity.selectedLanguage.equals("fa"))
                        timeString = Utils.formatNumber(timeString);
                    tvTimer.setText(timeString);
                }

                @Override
                public void onFinish() {
                    // Removes itself from the shared list, then reloads with a visible loading
                    // state so the newly opened session's state is fetched.
                    timers.remove(this);
                    mContext.startToolbarAnimation();
                    getSessionsFromServer(true);
                }
            }.start());
            // The newest timer is stored on its TextView so destroyItem can find and cancel it
            // when the page is dropped.
            tvTimer.setTag(timers.get(timers.size() - 1));

        } else {
            tvTimer.setText("00:00:00");
        }
    }

    /**
     * showLoading true means a user-triggered reload: it needs a connection, skips the cache and
     * uses the blocking loading indicator. False shows any cached list first and refreshes in the
     * background into the activity's panelLoadingView.
     */
    private void getSessionsFromServer(final boolean showLoading) {
        if (exitPage)
            return;
        if (showLoading && !ServiceTools.isOnline(mContext)) {
            Toast.makeText(mContext, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
        } else {
            // The cached unit JSON for this unit id; it is only rendered on quiet reloads.
            final String unit = Cache.getSessionList(mContext, unitId);
            if (!Utils.isEmpty(unit) && !showLoading) {
                try {
                    JSONObject jUnit = new JSONObject(unit);
                    unitName = jUnit.optString(ServerKeys.title.name());
                    processSessionsList(jUnit);
                } catch (JSONException e) {
                }
            }
            String url = ProjectInfo.Urls.unitSessionList;
            // The URL template is filled with the unit id and the selected language, in that
            // order.
            url = String.format(url, unitId, BaseActivity.selectedLanguage);
            final PostRequest.RequestResponse response = new PostRequest.RequestResponse() {
                @Override
                public void onReady(HttpResponse response) {
                    boolean showError = false;
                    try {
                        // A 200 response wraps the unit under "unit". An empty sessions array
                        // shows a no-data title whose retry click calls this method again with the
                        // same flag.
                        if (response.getStatus() == 200) {
                            JSONObject jUnit = new JSONObject(response.getResult());
                            jUnit = jUnit.optJSONObject(ServerKeys.unit.name());
                            unitName = jUnit.optString(ServerKeys.title.name());
                            if (jUnit.has(ServerKeys.sessions.name())) {
                                JSONArray array = jUnit.optJSONArray(ServerKeys.sessions.name());
                                if (array.length() == 0) {
                                    mContext.showLoadingTitle(getString(R.string.str_error_no_data), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            getSessionsFromServer(showLoading);
                                        }
                                    });
                                } else {
                                    // Stamps the local fetch time before caching. When the cached
                                    // copy is reused later, timers subtract the full time elapsed
                                    // since this fetch, not since the cache read.
                                    jUnit.put(ServerKeys.dateTime.name(), System.currentTimeMillis());
                                    Cache.putSessionsList(mContext, unitId, jUnit.toString());
                                    processSessionsList(jUnit);
                                }
                            } else {
                                showError = true;
                            }
                            // Any exception from the tutorial overlay is swallowed so that it
                            // cannot disturb the loaded list.
                            try{
                                showTutorials();
                            }catch (Exception ignored){}
                        } else {
                            showError = true;
                            // On a non-200 response with a cached list already on screen, only the
                            // loading panel is hidden, so the cached sessions stay visible.
                            if (!Utils.isEmpty(unit) && !showLoading) {
                                mContext.panelLoadingView.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showError = true;
                    }
                    // Network errors are only reported for user-triggered loads; quiet refreshes
                    // fail silently.
                    if (showLoading && showError)
                        Toast.makeText(mContext, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                }
            };
            ContentValues values = new ContentValues();
            // Every request carries the user's key under Keys.Authorization.
            values.put(Keys.Authorization.name(), BaseActivity.userInfo.getKey());
            // Checked again because the fragment may have been destroyed while the cached list was
            // rendering.
            if (!exitPage) {
                if (showLoading)
                    PostRequest.sendRequest(mContext, url, values, response, showLoading);
                else
                    PostRequest.sendRequest(mContext, url, values, response, mContext.panelLoadingView);
            }
        }
    }

    private void initSessionList() {
    }

    /**
     * Rebuilds the sessions and both adapters from a unit object, whether cached or fresh; the
     * object is expected to contain the sessions array.
     */
    private void processSessionsList(JSONObject jUnit) {
        JSONArray array = jUnit.optJSONArray(ServerKeys.sessions.name());
        long lastSessionId = SharedPreferencesHelper.getLong(mContext, "lastSession", -1);
        sessions = new ArrayList<>();

        long dateTime = jUnit.optLong(ServerKeys.dateTime.name());
        long serverTime = jUnit.optLong(ServerKeys.server_timestamp.name());
        mediaArray = jUnit.optString(ServerKeys.media.name());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Each Session receives the fetch time and the server timestamp so its lock countdown
            // can be computed later.
            Session session = new Session().setJson(json, dateTime, serverTime);
            sessions.add(session);
        }
        // Sorts ascending by order, using comparisons instead of subtraction so large order values
        // cannot overflow; Collections.sort is stable, so sessions with equal order keep their
        // JSON order.
        Collections.sort(sessions, new Comparator<Session>() {
            @Override
            public int compare(Session o1, Session o2) {
                return o1.getOrder() > o2.getOrder() ? 1 : (o1.getOrder() < o2.getOrder() ? -1 : 0);
            }
        });
        // If several sessions match, the last match wins. If none match, lastPosition keeps its
        // previous value, which starts at 0.
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).getId() == lastSessionId)
                lastPosition = i;
        }

        if (sessions.size() > 0) {
            // Old countdowns are cancelled before the new pages start their own, and the toolbar
            // animation they stopped is restarted.
            if (!timers.isEmpty()) {
                cancelTimers();
                mContext.startToolbarAnimation();
            }
            // A fresh pager adapter and indicator adapter are built on every load. The pager is
            // then moved to the remembered session.
            vpSessions.setAdapter(new SessionPagerAdapter(mContext, sessions));
            initRecyclerViewIndicator();

            vpSessions.setCurrentItem(lastPosition);
        }
        // The panel is shown only for a non-empty JSON array: "[]" hides it, and text that is not
        // a JSON array also hides it through the catch.
        try {
            JSONArray jsonArray = new JSONArray(mediaArray);
            if (jsonArray.length() == 0) {
                collegePlusPanel.setVisibility(View.GONE);
            } else {
                collegePlusPanel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            collegePlusPanel.setVisibility(View.GONE);
        }
    }

    @NonNull
    private RecyclerView initRecyclerViewIndicator() {
        final int currentColor = ContextCompat.getColor(mContext, R.color.orange);
        final int normalColor = ContextCompat.getColor(mContext, R.color.indicatorUnselectedColor);
        final int passColor = ContextCompat.getColor(mContext, R.color.indicatorPassColor);

        indicatorRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        indicatorRecyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.lst_item_indicator, parent, false);
                return new MyHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int position) {
                int resId;
                MyHolder holder = (MyHolder) holder1;
                // The shape comes from the position: start arrow for the first item, end arrow for
                // the last, centre arrow for the rest. The state comes next, with current winning
                // over passed, and passed over plain. With a single session, position 0 is also
                // the last, but the start shape is used because position 0 is tested first.
                if (position == 0) {
                    resId = R.drawable.bg_indicator_start_arrow;
                } else if (position == sessions.size() - 1) {
                    resId = R.drawable.bg_indicator_end_arrow;
                } else {
                    resId = R.drawable.bg_indicator_center_arrow;
                }

                Session session = sessions.get(position);
                if (position == vpSessions.getCurrentItem()) {
                    if (position == 0) {
                        holder.ivImage.setImageResource(R.drawable.bg_indicator_start_arrow_current);
                    } else if (position == sessions.size() - 1) {
                        holder.ivImage.setImageResource(R.drawable.bg_indicator_end_arrow_current);
                    } else {
                        holder.ivImage.setImageResource(R.drawable.bg_indicator_center_arrow_current);
                    }
                } else if (session.isPass()) {
                    if (position == 0) {
                        holder.ivImage.setImageResource(R.drawable.bg_indicator_start_arrow_pass);
                    } else if (position == sessions.size() - 1) {
                        holder.ivImage.setImageResource(R.drawable.bg_indicator_end_arrow_pass);
                    } else {
                        holder.ivImage.setImageResource(R.drawable.bg_indicator_center_arrow_pass);
                    }
                } else {
                    holder.ivImage.setImageResource(resId);
                }
                // Shows a 1-based number, so item 0 reads "1"; for "fa" the number goes through
                // Utils.formatNumber.
                if (BaseActivity.selectedLanguage.equals("fa"))
                    holder.tvIndex.setText(Utils.formatNumber((position + 1)));
                else
                    holder.tvIndex.setText("" + (position + 1));
                // Tapping an indicator moves the pager, and the page listener then rebinds the
                // strip to move the highlight.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vpSessions.setCurrentItem(position);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return sessions.size();
            }

            // Holds the index text and the arrow image of one indicator item.
            class MyHolder extends RecyclerView.ViewHolder {

                TextView tvIndex;
                AppCompatImageView ivImage;

                public MyHolder(View itemView) {
                    super(itemView);
                    tvIndex = itemView.findViewById(R.id.textView);
                    ivImage = itemView.findViewById(R.id.ivImage);

                    tvIndex.setTypeface(BaseActivity.DEFAULT_FONT);
                }
            }
        });
        indicatorRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        return indicatorRecyclerView;
    }


    /**
     * The cached copy of the session is handled immediately. The server copy is always cached, but
     * it is only passed to checkTypeSession when no cached copy existed, so the next screen opens
     * once. Errors are shown only when there was nothing cached.
     */
    private void getSessionFromServer(final Session session) {
        final String res = Cache.getSession(mContext, session.getId());
        if (!Utils.isEmpty(res)) {
            try {
                // Zero fetch and server times are passed because this path uses only the session
                // type and exercise id, not lock timing.
                final Session session1 = new Session().setJson(new JSONObject(res), 0, 0);
                checkTypeSession(session1);
            } catch (JSONException e) {
            }
        }
        final PostRequest.RequestResponse response = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse response) {
                boolean showError = false;
                try {
                    if (response.getStatus() == 200) {
                        JSONObject jUnit = new JSONObject(response.getResult());
                        jUnit = jUnit.optJSONObject(ServerKeys.session.name());
                        if (jUnit.has(ServerKeys.id.name())) {
                            Session session = new Session().setJson(jUnit, 0, 0);
                            Cache.putSession(mContext, session.getId(), jUnit.toString());
                            if (Utils.isEmpty(res))
                                checkTypeSession(session);
                        } else
                            showError = true;
                    } else
                        showError = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError = true;
                }
                if (showError && Utils.isEmpty(res)) {
                    Toast.makeText(mContext, getString(R.string.str_error_in_network), Toast.LENGTH_SHORT).show();
                }
            }
        };

        String url = ProjectInfo.Urls.sessionView;
        url = String.format(url, session.getId(), BaseActivity.selectedLanguage);
        ContentValues values = new ContentValues();
        values.put(Keys.Authorization.name(), BaseActivity.userInfo.getKey());
        // Picks the loading mode of the request from whether a cached copy was found.
        if (res == null)
            PostRequest.sendRequest(mContext, url, values, response, true);
        else
            PostRequest.sendRequest(mContext, url, values, response, false);
    }

    /**
     * Only sessions of type "review" lead anywhere: they open ExerciseViewActivity for their first
     * exercise id, without autoplay; other types do nothing.
     */
    private void checkTypeSession(Session session) {
        if (session.getType().equals("review")) {
            Intent intent = new Intent(mContext, ExerciseViewActivity.class);
            intent.putExtra(Keys.AutoPlay.name(), false);
            intent.putExtra(ServerKeys.id.name(), session.getExerciseId(0));
            intent.putExtra(ServerKeys.session_id.name(), session.getId());
            startActivityForResult(intent, REQUEST_CODE_SESSION_VIEW);
        }
    }

    /**
     * Public entry point that opens CollegePlusActivity with the unit's media JSON, the same as
     * the panel button.
     */
    public void openCollegePlus() {
        Intent intent = new Intent(mContext, CollegePlusActivity.class);
        intent.putExtra(ServerKeys.media.name(), mediaArray);
        startActivity(intent);
    }

    /**
     * After 500 ms, shows at most one of two one-time overlays: the teacher chat hint first, then
     * the college-plus hint if its panel is visible. Each preference flag is cleared before its
     * overlay shows, so dismissing it never repeats it. Dismissing the first calls this method
     * again, which chains to the second.
     */
    private void showTutorials() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay can outlive the fragment, so the runnable stops once the context is
                // missing or the page has closed.
                if(mContext == null || exitPage){
                    return;
                }
                if (SharedPreferencesHelper.getBoolean(mContext, "teacherChatTutorial", true) && ivTeacherPicture!=null) {
                    SharedPreferencesHelper.putBoolean(mContext, "teacherChatTutorial", false);
                    TapTargetView.showFor(mContext,
                            TapTarget.forView(ivTeacherPicture, getString(R.string.str_msg_tutorial_teacher_chat))
                                    .outerCircleColorInt(color)      // Specify a color for the outer circle
                                    .drawShadow(true)                // Whether to draw a drop shadow or not
                                    .tintTarget(true)
                                    .cancelable(true)
                                    .textTypeface(BaseActivity.DEFAULT_FONT)
                                    .titleTextSize(14)
                                    .transparentTarget(true)
                                    .targetRadius(60),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                                    super.onTargetDismissed(view, userInitiated);
                                    showTutorials();
                                }
                            });
                } else if (mContext != null && !exitPage && SharedPreferencesHelper.getBoolean(mContext, "collegePlusTutorial", true) && ivCollegePlus!=null && collegePlusPanel.getVisibility()==View.VISIBLE) {
                    SharedPreferencesHelper.putBoolean(mContext, "collegePlusTutorial", false);
                    TapTargetView.showFor(mContext,
                            TapTarget.forView(ivCollegePlus, getString(R.string.str_msg_tutorial_college_plus))
                                    .outerCircleColorInt(color)      // Specify a color for the outer circle
                                    .drawShadow(true)                // Whether to draw a drop shadow or not
                                    .tintTarget(true)
                                    .cancelable(true)
                                    .textTypeface(BaseActivity.DEFAULT_FONT)
                                    .titleTextSize(14)
                                    .transparentTarget(true)
                                    .targetRadius(60));
                }
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        // The flag is set before the timers are cancelled, so any late network callback or timer
        // reload is skipped.
        exitPage = true;
        cancelTimers();
        super.onDestroy();
    }

    /**
     * Cancels every running countdown and empties the list; called on destroy and before each
     * rebuild.
     */
    private void cancelTimers() {
        for (CountDownTimer timer : timers)
            timer.cancel();
        timers.clear();
    }

    /**
     * Inner pager adapter over the sessions list it was given. It relies on the outer fragment for
     * the timers, the title and colour arrays, startTimer and getSessionsFromServer.
     */
    class SessionPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private ArrayList<Session> sessions = new ArrayList<>();
        private Context mContext;

        public SessionPagerAdapter(Context context, ArrayList<Session> sessions) {
            mContext = context;
            this.sessions = sessions;
        }

        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Session session = sessions.get(position);
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View v = inflater.inflate(R.layout.pager_item_session, container, false);
            final TextView tvTitle = v.findViewById(R.id.tvTitle);
            tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
            LinearLayout statsPanel = v.findViewById(R.id.statsPanel);

            KenBurnsView imgBanner = v.findViewById(R.id.imgBanner);

            AppCompatImageView view1 = v.findViewById(R.id.ivLock);
            final TextView tvTimer = v.findViewById(R.id.tvTimer);
            final View panelTimer = v.findViewById(R.id.panelTimer);
            TextView tvTimerTitle = v.findViewById(R.id.tvTimerTitle);
            LabelTextView tvFree = v.findViewById(R.id.tvFree);

            tvFree.setTypeface(BaseActivity.DEFAULT_FONT);
            tvTimer.setTypeface(BaseActivity.DEFAULT_FONT);
            tvTimerTitle.setTypeface(BaseActivity.DEFAULT_FONT);

            final View panelLock = v.findViewById(R.id.panelLockPage);
            // The free label is shown only for free sessions.
            if (session.isFreeSession()) {
                tvFree.setVisibility(View.VISIBLE);
            } else {
                tvFree.setVisibility(View.GONE);
            }
            // Open sessions hide the lock overlay and drop its click handler, so a reused view
            // keeps no stale listener.
            if (session.isOpen()) {
                panelLock.setVisibility(View.GONE);
                panelLock.setOnClickListener(null);
            } else {
                panelLock.setVisibility(View.VISIBLE);
                panelLock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        // Uses the same remaining-time formula as startTimer, and an openDate of
                        // -1 means the server gave no open date. A passed open date triggers a
                        // loud reload so the page can unlock. With no open date, a user without a
                        // confirmed premium account is sent to authentication for paid sessions;
                        // otherwise the lock tutorial is shown. A future open date makes the click
                        // do nothing.
                        long dif = session.getOpenDate() - session.getServerTime() - (System.currentTimeMillis() - session.getDateTime());
                        if (session.getOpenDate() != -1 && dif <= 0) {
                            getSessionsFromServer(true);
                        } else {
                            if (session.getOpenDate() == -1) {
                                if (!SessionListActivity.userInfo.isConfirmed() || !SessionListActivity.userInfo.isPremium()) {
                                    if (!session.isFreeSession()) {
                                        startActivityForResult(new Intent(mContext, AuthenticationActivity.class), REQUEST_CODE_AUTHENTICATION);
                                        return;
                                    }
                                }
                                showTutorial(v.findViewById(R.id.ivLock), color);
                            }
                        }
                    }
                });

                // Without a server open date, the countdown relies on a locally stored open time
                // and is shown only while that time is still in the future.
                if (session.getOpenDate() == -1) {
                    tvTimer.setVisibility(View.GONE);
                    panelTimer.setVisibility(View.GONE);
                    long sessionOpenDate = Session.getSessionOpenDate(mContext, session.getId());
                    if (sessionOpenDate > System.currentTimeMillis()) {
                        tvTimer.setVisibility(View.VISIBLE);
                        panelTimer.setVisibility(View.VISIBLE);
                        startTimer(tvTimer, sessionOpenDate - System.currentTimeMillis());
                    }
                } else {
                    // Otherwise the countdown uses the server open date; the timer views keep
                    // their layout visibility.
                    startTimer(tvTimer, panelLock, session);
                }
            }

            // Review sessions get a fixed title and banner. Other sessions fall back to the
            // position's entry in sessionTitles when their own title is empty and the position is
            // inside that array.
            if (sessions.get(position).getType().equals("review")) {
                tvTitle.setText(mContext.getString(R.string.str_review));
                imgBanner.setImageDrawable(getResources().getDrawable(R.mipmap.img_review_banner));
            } else {
                String title = session.getTitle();
                if ((title == null || title.isEmpty()) & position < sessionTitles.length) {
                    title = sessionTitles[position];
                }
                tvTitle.setText(title);

                statsPanel.setVisibility(View.VISIBLE);
                // Banners follow pager position: positions 0 to 4 get their own images, and every
                // later page shares the sixth.
                if (position == 0) {
                    imgBanner.setImageDrawable(getResources().getDrawable(R.mipmap.img_classroom_1));
                } else if (position == 1) {
                    imgBanner.setImageDrawable(getResources().getDrawable(R.mipmap.img_classroom_2));
                } else if (position == 2) {
                    imgBanner.setImageDrawable(getResources().getDrawable(R.mipmap.img_classroom_3));
                } else if (position == 3) {
                    imgBanner.setImageDrawable(getResources().getDrawable(R.mipmap.img_classroom_4));
                } else if (position == 4) {
                    imgBanner.setImageDrawable(getResources().getDrawable(R.mipmap.img_classroom_5));
                } else {
                    imgBanner.setImageDrawable(getResources().getDrawable(R.mipmap.img_classroom_6));
                }
            }


            TextView tvTitle1 = v.findViewById(R.id.tvTitle1);
            tvTitle1.setTypeface(BaseActivity.DEFAULT_FONT);
            TextView tvTitle2 = v.findViewById(R.id.tvTitle2);
            tvTitle2.setTypeface(BaseActivity.DEFAULT_FONT);
            TextView tvTitle3 = v.findViewById(R.id.tvTitle3);
            tvTitle3.setTypeface(BaseActivity.DEFAULT_FONT);

            Button btnStart = v.findViewById(R.id.btnStart);
            btnStart.setTypeface(BaseActivity.DEFAULT_FONT);
            // The button and the whole panel do the same thing: they remember the position and
            // store the session id as "lastSession", so the next rebuild reselects it, then open
            // SessionViewActivity for a result.
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastPosition = position;
                    SharedPreferencesHelper.putLong(mContext, "lastSession", session.getId());
                    Intent intent = new Intent(mContext, SessionViewActivity.class);
                    intent.putExtra(ServerKeys.session.name(), session.getJsonString());
                    intent.putExtra(Keys.Position.name(), position);
                    intent.putExtra(Keys.Title.name(), unitName);
                    startActivityForResult(intent, REQUEST_CODE_SESSION_VIEW);
                }
            });
            v.findViewById(R.id.panelSession).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastPosition = position;
                    SharedPreferencesHelper.putLong(mContext, "lastSession", session.getId());
                    Intent intent = new Intent(mContext, SessionViewActivity.class);
                    intent.putExtra(ServerKeys.session.name(), session.getJsonString());
                    intent.putExtra(Keys.Position.name(), position);
                    intent.putExtra(Keys.Title.name(), unitName);
                    startActivityForResult(intent, REQUEST_CODE_SESSION_VIEW);
                }
            });

            LinearLayout colorPanel = v.findViewById(R.id.colorPanel);
            // Colours repeat every seven pages; for example, position 9 uses index 2.
            // Color.parseColor throws on a string it cannot parse.
            colorPanel.setBackgroundColor(Color.parseColor(dayColors[position % 7]));

            CircularProgressBar progressConversation = v.findViewById(R.id.progressConversation);
            CircularProgressBar progressPractice = v.findViewById(R.id.progressPractice);
            TextView tvLearningScore = v.findViewById(R.id.tvLearningScore);
            TextView tvConversationScore = v.findViewById(R.id.tvConversationScore);
            TextView tvPracticeScore = v.findViewById(R.id.tvPracticeScore);

            tvLearningScore.setTypeface(BaseActivity.Roboto_Light);
            tvConversationScore.setTypeface(BaseActivity.Roboto_Light);
            tvPracticeScore.setTypeface(BaseActivity.Roboto_Light);

            // The conversation ring shows the integer mean of the conversation and learning
            // scores, so 75 and 80 give 77. Review pages still set the ring but show "-" as text.
            int learningGrade = (session.getConversationScore() + session.getLearningScore()) / 2;
            progressConversation.setProgress(learningGrade);
            progressPractice.setProgress(session.getPracticeScore());
            if (sessions.get(position).getType().equals("review")) {
                tvConversationScore.setText("-");
                tvLearningScore.setText("-");
            } else {
                tvConversationScore.setText(String.valueOf(learningGrade));
                tvLearningScore.setText(String.valueOf(session.getLearningScore()));
            }
            tvPracticeScore.setText(String.valueOf(session.getPracticeScore()));
            // Scores of 50 or more switch a ring to the trueAnswerPictureMultiple colour. The
            // conversation ring tests the raw conversation score, not the averaged value it
            // displays.
            if (session.getConversationScore() > 49) {
                progressConversation.setColor(ContextCompat.getColor(mContext, R.color.trueAnswerPictureMultiple));
            }
            if (session.getPracticeScore() > 49) {
                progressPractice.setColor(ContextCompat.getColor(mContext, R.color.trueAnswerPictureMultiple));
            }

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The timer tagged on the page's TextView is cancelled and dropped from the shared
            // list when the pager discards the page.
            Object timer = ((View) object).findViewById(R.id.tvTimer).getTag();
            if (timer instanceof CountDownTimer) {
                ((CountDownTimer) timer).cancel();
                timers.remove(timer);
            }
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own root view, which is what instantiateItem returns.
            return view == object;
        }
    }

    /**
     * Counts unread items in the results array and shows the total on the badge, replacing the
     * count taken from the arguments.
     */
    private void getAllTicket() {
        final PostRequest.RequestResponse response = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse response) {
                if(response.getStatus() == 200){
                    try {
                        JSONObject object = new JSONObject(response.getResult());
                        JSONArray result = object.optJSONArray(ServerKeys.results.name());
                        for(int i = 0; i < result.length();i++){
                            QuestionTeacher questionTeacher = new QuestionTeacher();
                            questionTeacher.parseJson(result.optJSONObject(i));
                            if(questionTeacher.isUnRead())
                                numberOfNewTicket++;
                        }
                        // The badge update is posted to the UI thread because the thread the
                        // callback runs on is not fixed here.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(numberOfNewTicket>0){
                                    tvUnreadMessage.setText(String.valueOf(numberOfNewTicket));
                                    tvUnreadMessage.setVisibility(View.VISIBLE);
                                }else {
                                    tvUnreadMessage.setVisibility(View.GONE);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ContentValues values = new ContentValues();
        // This request takes its key from SessionListActivity.userInfo, while the session requests
        // use BaseActivity.userInfo.
        values.put(Keys.Authorization.name(), SessionListActivity.userInfo.getKey());
        String url = ProjectInfo.Urls.tickets;
        PostRequest.sendRequest(mContext, url, values, response);

    }

    /**
     * Shows the lock explanation overlay on the given view. Unlike the two one-time tutorials,
     * nothing is stored, so it appears on every qualifying tap.
     */
    private void showTutorial(View view, int color) {
        if (mContext != null && view != null) {
            TapTargetView.showFor(mContext,
                    TapTarget.forView(view, getString(R.string.msg_session_list_lock_tutorial))
                            .outerCircleColorInt(color)      // Specify a color for the outer circle
                            .drawShadow(true)                // Whether to draw a drop shadow or not
                            .tintTarget(true)
                            .cancelable(true)
                            .outerCircleAlpha(0.65f)
                            .textTypeface(BaseActivity.DEFAULT_FONT)
                            .titleTextSize(14)
                            .transparentTarget(true)
                            .targetRadius(60));
        }
    }
}
