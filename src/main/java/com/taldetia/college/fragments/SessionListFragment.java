/*
 * Shows one unit's sessions as a swipeable card pager, with a numbered arrow strip above it, a
 * chat button for the unit's support teacher and an optional extra-media panel. onCreateView reads
 * the unit id and teacher from the arguments and wires the views. loadSessions then paints any
 * cached list at once and refreshes it from the server; both routes end in parseSessions, which
 * rebuilds the session list, the pager adapter and the strip. Locked pages may run a
 * CountDownTimer that reloads the list when it ends, and all timers are tracked in one list so
 * destroyItem and onDestroy can cancel them. Results from the session, chat and sign-in screens
 * come back through onActivityResult and trigger reloads or badge updates.
 */
package com.taldetia.college.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import com.squareup.picasso.Picasso;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.CollegePlusActivity;
import com.taldetia.college.Data.Session;
import com.taldetia.college.Data.Ticket;
import com.taldetia.college.Data.User;
import com.taldetia.college.QuestionTeacherActivity;
import com.taldetia.college.R;
import com.taldetia.college.SessionListActivity;
import com.taldetia.college.SessionViewActivity;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.NetworkUtils;
import com.zhy.magicviewpager.transformer.ScaleInTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionListFragment extends Fragment {
   /**
    * Colour strings loaded in onCreateView and read by every page as dayColors[position % 7].
    * Because the field is static, the last fragment to load them sets them for all instances.
    */
   private static String[] dayColors;
   /**
    * Unit title taken from the cached or server response. Because it is static, getSessionTitle
    * hands the same value to every SessionViewActivity launch, and the most recent load from any
    * instance wins.
    */
   private static String sessionTitle;
   private SessionListActivity activity;
   private RecyclerView indicatorList;
   /**
    * Fallback page titles from resources, indexed by pager position when a session has no title of
    * its own.
    */
   private String[] sessionTitles;
   private View teacherChatButton;
   private User teacher;
   /**
    * Raw text of the response's media field, set in parseSessions. It is passed as-is to
    * CollegePlusActivity and is also parsed as a JSON array to decide whether the extra-media
    * panel shows. It is null until the first parse.
    */
   private String mediaUrl;
   /**
    * Unread ticket total; loadUnreadCount adds one for each unread ticket it receives.
    */
   private int unreadCount;
   private View collegePlusButton;
   /**
    * Sessions sorted by order. Each parse replaces this with a new list: the indicator strip reads
    * this field, while the pager adapter keeps the list it was built with.
    */
   private ArrayList<Session> sessions = new ArrayList<>();
   /**
    * Unit id from the arguments. A value of -1 means none was given, and onCreateView then returns
    * the bare layout and loads nothing.
    */
   private long unitId = -1;
   /**
    * Pager index restored after each parse. It is set from the remembered last-visited session id
    * or by tapping a page, and is kept as is when no session matches.
    */
   private int currentPosition = 0;
   /**
    * Set in onDestroy so that loadSessions and the delayed tutorial runnable stop working on the
    * finished fragment.
    */
   private boolean detached = false;
   private int colorTheme;
   /**
    * Unread count passed in the arguments or returned by the chat screen; bindActions and
    * onActivityResult show it in the badge.
    */
   private int newMessageCount;
   private TextView unreadMessageView;
   private TextView teacherNameView;
   private ImageView teacherPictureView;
   private RelativeLayout collegePlusPanel;
   private TextView collegePlusTitleView;
   private TextView collegePlusDescView;
   private ImageView collegePlusIconView;
   private TextView titleView;
   private ViewPager sessionsPager;
   private View rootView;
   /**
    * Every running CountDownTimer started by startCountdown, so onDestroy can cancel them all.
    * destroyItem removes the timer tied to a page it discards.
    */
   private ArrayList<CountDownTimer> timers = new ArrayList<>();

   /**
    * Read by each page's start and panel click handlers to pass the unit title on to
    * SessionViewActivity.
    */
   static String getSessionTitle() {
      return sessionTitle;
   }

   @Override
   public void onAttach(Context context) {
      // The cast means only SessionListActivity can host this fragment. Its userProfile, loading
      // panel and shimmer calls are used throughout.
      activity = (SessionListActivity) context;
      super.onAttach(context);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Alongside code 100, code 888 comes back from QuestionTeacherActivity and code 102 from
      // AuthenticationActivity. Any other code, or any result other than RESULT_OK, is ignored.
      super.onActivityResult(requestCode, resultCode, data);
      // Code 100 is the session screen: the list is reloaded so grades and locks update.
      if (requestCode == 100 && resultCode == android.app.Activity.RESULT_OK) {
         // Reloads without a dialog, so the cached copy is painted first and the updated grades
         // then arrive from the network.
         loadSessions(false);
         if (data != null && data.hasExtra(ParamKey.ShowNextSession.name())) {
            // When the session screen asks for the next session, the host activity is marked OK.
            // After a 1.5 second delay the pager moves one page forward, or the whole activity
            // closes if the current page is a review session.
            activity.setResult(android.app.Activity.RESULT_OK);
            new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                  // The pager's current item is read when the delay ends, not when the runnable is
                  // posted, so a swipe in the meantime changes which session is checked.
                  if (!sessions.get(sessionsPager.getCurrentItem()).getType().equals("review")) {
                     sessionsPager.setCurrentItem(sessionsPager.getCurrentItem() + 1);
                  } else {
                     activity.finish();
                  }

               }
            }, 1500);
         }
      } else if (requestCode == 888 && resultCode == android.app.Activity.RESULT_OK) {
         if (data != null && data.hasExtra(ResponseField.new_message.name())) {
            // The chat screen reports the remaining unread count; zero or a missing value hides
            // the badge.
            newMessageCount = data.getIntExtra(ResponseField.new_message.name(), 0);
            if (newMessageCount > 0) {
               unreadMessageView.setText(String.valueOf(newMessageCount));
               unreadMessageView.setVisibility(View.VISIBLE);
            } else {
               unreadMessageView.setVisibility(View.GONE);
            }
         }
      } else if (requestCode == 102 && resultCode == android.app.Activity.RESULT_OK) {
         // Sign-in may return no intent, so one is created here to carry the Authorization flag up
         // to the host activity's result before the list is reloaded.
         if (data == null) {
            data = new Intent();
         }

         data.putExtra(ParamKey.Authorization.name(), true);
         activity.setResult(android.app.Activity.RESULT_OK, data);
         loadSessions(false);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.fragment_session_list, container, false);
      // The theme colour is read first because the tutorial overlays use it as their outer circle
      // colour.
      colorTheme = CommonUtils.getPrefInt(activity, ParamKey.ColorTheme.name());
      readArguments();
      // With no unit id, the layout is returned without wiring the views or loading data.
      if (unitId == -1L) {
         return rootView;
      } else {
         // Order matters here. Views must be found before bindActions fills them, and both must
         // happen before loadSessions, whose cached parse writes straight into the pager and the
         // indicator strip.
         dayColors = this.getResources().getStringArray(R.array.day_colors);
         setupViews();
         bindActions();
         loadSessions(false);
         loadUnreadCount();
         return rootView;
      }
   }

   /**
    * Copies the unit id, the teacher JSON and the unread count out of the arguments. Each key is
    * optional, and an absent key leaves its field at the default.
    */
   private void readArguments() {
      Bundle arguments = this.getArguments();
      if (arguments != null && arguments.containsKey(ResponseField.id.name())) {
         unitId = arguments.getLong(ResponseField.id.name());
      }

      if (arguments != null && arguments.containsKey(ResponseField.support.name())) {
         teacher = new User();

         try {
            // Malformed teacher JSON is ignored. The teacher object stays non-null, so bindActions
            // and the chat button still treat it as present.
            teacher.parseJson(new JSONObject(arguments.getString(ResponseField.support.name())));
         } catch (JSONException ignored) {
         }
      }

      if (arguments != null && arguments.containsKey(ResponseField.new_message.name())) {
         newMessageCount = arguments.getInt(ResponseField.new_message.name());
      }

   }

   private void setupViews() {
      indicatorList = (RecyclerView) rootView.findViewById(R.id.indicator);
      sessionsPager = (ViewPager) rootView.findViewById(R.id.vpSessions);
      // Keeps three pages on each side alive, so countdowns on nearby pages keep running while the
      // user swipes. Pages further away go through destroyItem, which cancels their timers.
      sessionsPager.setOffscreenPageLimit(3);
      sessionsPager.setPageTransformer(true, new ScaleInTransformer());
      sessionsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrollStateChanged(int position) {
         }

         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         }

         @Override
         public void onPageSelected(int position) {
            // The whole strip is rebound so both the old and the new current arrows repaint.
            // Beyond index 3 the strip jumps to its last item, otherwise to its first. The scroll
            // is posted so it runs after the pending rebind.
            if (indicatorList != null && indicatorList.getAdapter() != null) {
               indicatorList.getAdapter().notifyDataSetChanged();
               if (position > 3) {
                  indicatorList.post(new Runnable() {
                     @Override
                     public void run() {
                        indicatorList.scrollToPosition(sessions.size() - 1);
                     }
                  });
               } else {
                  indicatorList.post(new Runnable() {
                     @Override
                     public void run() {
                        indicatorList.scrollToPosition(0);
                     }
                  });
               }
            }

         }
      });
      titleView = (TextView) rootView.findViewById(R.id.tvTitle);
      unreadMessageView = (TextView) rootView.findViewById(R.id.tvUnreadMessage);
      teacherNameView = (TextView) rootView.findViewById(R.id.tvTeacherName);
      // behdadFont is a shared static typeface on BaseActivity and has to be applied to each text
      // view by hand.
      titleView.setTypeface(BaseActivity.behdadFont);
      teacherNameView.setTypeface(BaseActivity.behdadFont);
      teacherChatButton = rootView.findViewById(R.id.btnTeacherChat);
      collegePlusButton = rootView.findViewById(R.id.btnCollegePlus);
      teacherPictureView = (ImageView) rootView.findViewById(R.id.ivTeacherPicture);
      collegePlusIconView = (ImageView) rootView.findViewById(R.id.ivCollegePlus);
      collegePlusPanel = (RelativeLayout) rootView.findViewById(R.id.collegePlusPanel);
      collegePlusTitleView = (TextView) rootView.findViewById(R.id.tvCollegePlusTitle);
      collegePlusDescView = (TextView) rootView.findViewById(R.id.tvCollegePlusDesc);
      collegePlusTitleView.setTypeface(BaseActivity.behdadFont);
      collegePlusDescView.setTypeface(BaseActivity.behdadFont);
   }

   private void bindActions() {
      // Titles are loaded here, before loadSessions, because instantiateItem reads them for
      // untitled sessions.
      sessionTitles = getResources().getStringArray(R.array.session_list_title);
      if (teacher != null) {
         teacherNameView.setText(teacher.getFirstName() + " " + teacher.getLastName());
         // An empty picture path keeps the layout's own image instead of asking Picasso to load
         // nothing. The placeholder shows while a real picture downloads.
         if (!teacher.getProfilePicture().isEmpty()) {
            Picasso.with(activity).load(teacher.getProfilePicture()).placeholder(R.mipmap.img_default_supporter_avatar).into(teacherPictureView);
         }
      }

      teacherChatButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Chat requires a confirmed premium profile; otherwise the user is sent to sign in
            // with code 102, and that result reloads the list. The chat screen receives the unit
            // id and, when known, the teacher's raw JSON, and it reports back through code 888.
            if (activity.userProfile.isConfirmed() && activity.userProfile.isPremium()) {
               Intent intent = new Intent(activity, QuestionTeacherActivity.class);
               intent.putExtra(ResponseField.unit_id.name(), unitId);
               if (teacher != null) {
                  intent.putExtra(ResponseField.support.name(), teacher.getRawJson());
               }

               startActivityForResult(intent, 888);
            } else {
               Intent intent = new Intent(activity, AuthenticationActivity.class);
               startActivityForResult(intent, 102);
            }

         }
      });
      collegePlusButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Passes the raw media text, which is null if this runs before any response has been
            // parsed.
            Intent intent = new Intent(activity, CollegePlusActivity.class);
            intent.putExtra(ResponseField.media.name(), mediaUrl);
            startActivity(intent);
         }
      });
      // Sets the initial badge from the argument count. loadUnreadCount and the chat screen's
      // result overwrite it later.
      if (newMessageCount > 0) {
         unreadMessageView.setText(String.valueOf(newMessageCount));
         unreadMessageView.setVisibility(View.VISIBLE);
      } else {
         unreadMessageView.setVisibility(View.GONE);
      }

   }

   /**
    * Works out the remaining wait for a scheduled session from its stored timestamps: the time
    * elapsed since getCreatedAt is subtracted from the gap between getOpenTimestamp and
    * getLoadedAt. For example, a gap of 3,600,000 ms with 600,000 ms elapsed gives a diff of
    * 3,000,000 ms, so the countdown starts at 00:50:00.
    */
   private void startSessionTimer(TextView timerTextView, View timerOverlay, Session session) {
      long nowTimestamp = System.currentTimeMillis() - session.getCreatedAt();
      long openFutureDuration = session.getOpenTimestamp() - session.getLoadedAt();
      long diff = openFutureDuration - nowTimestamp;
      startCountdown(timerTextView, diff);
   }

   private void startCountdown(final TextView timerTextView, long diff) {
      // Only a positive wait starts a timer, and a running timer stops the host activity's shimmer
      // while it counts. A zero or negative wait shows 00:00:00 at once and leaves the shimmer
      // alone.
      if (diff > 0L) {
         activity.stopShimmer();
         CountDownTimer timer = new CountDownTimer(diff, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
               // Splits whole seconds into hours, minutes and seconds. With 3,725,400 ms left, sec
               // is 3725, which prints 01:02:05. Hours are not capped, so a wait of 100 hours or
               // more prints three hour digits.
               long sec = millisUntilFinished / 1000L;
               int hours = (int) (sec / 3600L);
               int minutes = (int) (sec % 3600L / 60L);
               long seconds = sec % 60L;
               String timerText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
               if (BaseActivity.language.equals("fa")) {
                  timerText = CommonUtils.toPersianDigitsString(timerText);
               }

               timerTextView.setText(timerText);
            }

            @Override
            public void onFinish() {
               // At zero, the shimmer resumes and the list is fetched again with a dialog. Dialog
               // mode skips the cache, so the page unlocks from server data.
               activity.startShimmer();
               loadSessions(true);
            }
         };
         // The tag lets destroyItem find and cancel this timer when its page is discarded, and the
         // list entry lets onDestroy cancel it.
         timerTextView.setTag(timer);
         timers.add(timer);
         timer.start();
      } else {
         timerTextView.setText("00:00:00");
      }

   }

   /**
    * showDialog picks the mode. False paints any cached copy first, then fetches under the host's
    * loading panel. True requires a network connection, ignores the cache, fetches behind a dialog
    * and shows a toast on failure. Both modes end in parseSessions.
    */
   private void loadSessions(final boolean showDialog) {
      if (detached) {
         return;
      }
      if (showDialog && !NetworkUtils.isNetworkAvailable(activity)) {
         Toast.makeText(activity, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
         return;
      } else {
         final String cached = Cache.getSessionList(activity, unitId);
         // A cached copy that fails to parse is skipped silently, and the network request below
         // still runs.
         if (!CommonUtils.isNullOrEmpty(cached) && !showDialog) {
            try {
               JSONObject response = new JSONObject(cached);
               sessionTitle = response.optString(ResponseField.title.name());
               parseSessions(response);
            } catch (JSONException ignored) {
            }
         }

         // The endpoint template is filled with the unit id and then the app language code.
         String endpoint = String.format(AppConfig.ApiEndpoints.UNITS, unitId, BaseActivity.language);
         ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
               // hasError stays true unless a 200 response contains a sessions key. Only then, and
               // only in dialog mode, is the network-error toast skipped.
               boolean hasError = true;

               try {
                  if (response.getStatusCode() == 200) {
                     JSONObject response1 = new JSONObject(response.getBody());
                     JSONObject unit = response1.optJSONObject(ResponseField.unit.name());
                     SessionListFragment.sessionTitle = unit.optString(ResponseField.title.name());
                     if (unit.has(ResponseField.sessions.name())) {
                        JSONArray sessionsArray = unit.optJSONArray(ResponseField.sessions.name());
                        // An empty sessions array shows an error whose retry repeats this call in
                        // the same mode. The empty array is not cached, so any older cached list
                        // stays.
                        if (sessionsArray.length() == 0) {
                           activity.showLoadingError(SessionListFragment.this.getString(R.string.str_error_no_data), new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                 loadSessions(showDialog);
                              }
                           });
                        } else {
                           // The fetch time is stamped into the unit under dateTime before
                           // caching. The cached copy and this parse therefore hand the same value
                           // to Session.parseJson as cacheTimestamp.
                           unit.put(ResponseField.dateTime.name(), System.currentTimeMillis());
                           Cache.putSessionsList(activity, unitId, unit.toString());
                           parseSessions(unit);
                        }

                        hasError = false;
                     }

                     try {
                        // Tutorial errors are swallowed so they cannot affect the list that was
                        // just loaded.
                        showTutorials();
                     } catch (Exception ignored) {
                     }
                  } else if (!CommonUtils.isNullOrEmpty(cached) && !showDialog) {
                     // If the status fails while a cached list is already shown, the loading panel
                     // is hidden so the cached pages stay usable.
                     activity.loadingPanel.setVisibility(View.GONE);
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }

               if (showDialog && hasError) {
                  Toast.makeText(activity, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
               }

            }
         };
         ContentValues payload = new ContentValues();
         // The request carries the profile key as its Authorization value.
         payload.put(ParamKey.Authorization.name(), activity.userProfile.getKey());
         if (detached) {
            return;
         } else {
            if (showDialog) {
               ApiClient.sendWithDialog(activity, endpoint, payload, callback, showDialog);
            } else {
               ApiClient.sendWithPanel(activity, endpoint, payload, callback, activity.loadingPanel);
            }

         }
      }
   }

   /**
    * Rebuilds the session list from a unit object, whether cached or fresh. It then replaces the
    * pager adapter and indicator strip and restores the last-visited page.
    */
   private void parseSessions(JSONObject response) {
      JSONArray responses = response.optJSONArray(ResponseField.sessions.name());
      // Id of the session last opened, stored under one preference key shared by every unit's
      // list; -1 when there is none.
      long lastVisitedSessionId = PreferenceHelper.getLong(activity, "lastSession", -1L);
      sessions = new ArrayList<>();
      // dateTime is the fetch time stamped in loadSessions, and server_timestamp comes from the
      // server. optLong returns 0 for either when it is absent.
      long cacheTimestamp = response.optLong(ResponseField.dateTime.name());
      long serverTimestamp = response.optLong(ResponseField.server_timestamp.name());
      mediaUrl = response.optString(ResponseField.media.name());

      for (int i = 0; i < responses.length(); ++i) {
         JSONObject item = responses.optJSONObject(i);
         Session session = (new Session()).parseJson(item, cacheTimestamp, serverTimestamp);
         sessions.add(session);
      }

      // Sorts by getOrder, ascending. Equal orders return 0, and because Collections.sort is
      // stable they keep the server's order. Orders arriving as 3, 1, 2 end up as 1, 2, 3.
      Collections.sort(sessions, new Comparator() {
         @Override
         public int compare(Object a, Object b) {
            return compareSessions((Session) a, (Session) b);
         }

         public int compareSessions(Session a, Session b) {
            if (a.getOrder() > b.getOrder()) {
               return 1;
            } else {
               return a.getOrder() < b.getOrder() ? -1 : 0;
            }
         }
      });

      // Scans every session, so if the id appears more than once the last index wins. No match
      // leaves currentPosition as it was.
      for (int i = 0; i < sessions.size(); ++i) {
         if (sessions.get(i).getId() == lastVisitedSessionId) {
            currentPosition = i;
         }
      }

      // An empty list leaves the previous adapter and strip in place.
      if (sessions.size() > 0) {
         sessionsPager.setAdapter(new SessionPagerAdapter(activity, sessions));
         setupIndicator();
         sessionsPager.setCurrentItem(currentPosition);
      }

      try {
         // The panel shows only when media parses as a non-empty JSON array. An object, plain text
         // or a missing field throws here, and the catch hides the panel.
         if ((new JSONArray(mediaUrl)).length() == 0) {
            collegePlusPanel.setVisibility(View.GONE);
         } else {
            collegePlusPanel.setVisibility(View.VISIBLE);
         }
      } catch (Exception e) {
         collegePlusPanel.setVisibility(View.GONE);
      }

   }

   /**
    * Builds a horizontal strip with one numbered arrow per session. Each item reads the sessions
    * field and the pager's current item at bind time, which is why onPageSelected only needs
    * notifyDataSetChanged. Tapping an item moves the pager to that page.
    */
   private RecyclerView setupIndicator() {
      int sessionColor = ContextCompat.getColor(activity, R.color.orange);
      int notPassColor = ContextCompat.getColor(activity, R.color.indicatorUnselectedColor);
      int color = ContextCompat.getColor(activity, R.color.indicatorPassColor);
      LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
      indicatorList.setLayoutManager(layoutManager);
      indicatorList.setAdapter(new RecyclerView.Adapter() {
         @Override
         public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.lst_item_indicator, parent, false);
            return new IndicatorViewHolder(v);
         }

         @Override
         public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            IndicatorViewHolder vh = (IndicatorViewHolder) holder;
            // Shape depends on position: the first item gets the start arrow, the last the end
            // arrow and the rest the centre arrow. A lone session is position 0, so it takes the
            // start shape.
            int colorRes = 0;
            if (position == 0) {
               colorRes = R.drawable.bg_indicator_start_arrow;
            } else if (position == sessions.size() - 1) {
               colorRes = R.drawable.bg_indicator_end_arrow;
            } else {
               colorRes = R.drawable.bg_indicator_center_arrow;
            }

            Session session = sessions.get(position);
            // The current page takes priority, then passed sessions, then the plain shape chosen
            // above.
            if (position == sessionsPager.getCurrentItem()) {
               if (position == 0) {
                  vh.icon.setImageResource(R.drawable.bg_indicator_start_arrow_current);
               } else if (position == sessions.size() - 1) {
                  vh.icon.setImageResource(R.drawable.bg_indicator_end_arrow_current);
               } else {
                  vh.icon.setImageResource(R.drawable.bg_indicator_center_arrow_current);
               }
            } else if (session.isPassed()) {
               if (position == 0) {
                  vh.icon.setImageResource(R.drawable.bg_indicator_start_arrow_pass);
               } else if (position == sessions.size() - 1) {
                  vh.icon.setImageResource(R.drawable.bg_indicator_end_arrow_pass);
               } else {
                  vh.icon.setImageResource(R.drawable.bg_indicator_center_arrow_pass);
               }
            } else {
               vh.icon.setImageResource(colorRes);
            }

            String text;
            // Labels are 1-based, and they use Persian digits when the app language is fa.
            if (BaseActivity.language.equals("fa")) {
               text = CommonUtils.toPersianDigits(position + 1);
            } else {
               text = "" + (position + 1);
            }

            vh.label.setText(text);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  sessionsPager.setCurrentItem(position);
               }
            });
         }

         @Override
         public int getItemCount() {
            return sessions.size();
         }

         class IndicatorViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            AppCompatImageView icon;

            public IndicatorViewHolder(View v) {
               super(v);
               label = (TextView) v.findViewById(R.id.textView);
               icon = (AppCompatImageView) v.findViewById(R.id.ivImage);
               label.setTypeface(BaseActivity.behdadFont);
            }
         }
      });
      indicatorList.setOverScrollMode(View.OVER_SCROLL_NEVER);
      return indicatorList;
   }

   /**
    * Runs after 500 ms so the target views are laid out, and rechecks detached so nothing shows on
    * a destroyed fragment. The teacher-chat tip is shown once, with its flag cleared before it
    * shows. Dismissing it calls this method again, which then falls through to the college-plus
    * tip if that flag is still set and the panel is visible.
    */
   private void showTutorials() {
      (new Handler()).postDelayed(new Runnable() {
         @Override
         public void run() {
            if (activity != null && !detached) {
               boolean tutorial = PreferenceHelper.getBoolean(activity, "teacherChatTutorial", true);
               if (tutorial && teacherPictureView != null) {
                  PreferenceHelper.setBoolean(activity, "teacherChatTutorial", false);
                  TapTargetView.showFor(activity,
                          TapTarget.forView(teacherPictureView, getString(R.string.str_msg_tutorial_teacher_chat)).outerCircleColorInt(colorTheme).drawShadow(true).tintTarget(true).cancelable(true).textTypeface(BaseActivity.behdadFont).titleTextSize(14).transparentTarget(true).targetRadius(60),
                          new TapTargetView.Listener() {
                             @Override
                             public void onTargetDismissed(TapTargetView co, boolean byTap) {
                                super.onTargetDismissed(co, byTap);
                                showTutorials();
                             }
                          });
               } else if (activity != null && !detached) {
                  boolean collegePlusTutorial = PreferenceHelper.getBoolean(activity, "collegePlusTutorial", true);
                  // parseSessions sets the panel's visibility, so this tip only appears when the
                  // unit has extra media.
                  if (collegePlusTutorial && collegePlusIconView != null && collegePlusPanel.getVisibility() == View.VISIBLE) {
                     PreferenceHelper.setBoolean(activity, "collegePlusTutorial", false);
                     TapTargetView.showFor(activity, TapTarget.forView(collegePlusIconView, getString(R.string.str_msg_tutorial_college_plus)).outerCircleColorInt(colorTheme).drawShadow(true).tintTarget(true).cancelable(true).textTypeface(BaseActivity.behdadFont).titleTextSize(14).transparentTarget(true).targetRadius(60));
                  }

               }
            }
         }
      }, 500L);
   }

   @Override
   public void onDestroy() {
      // The flag is set first so that any later callback or delayed runnable skips its work; then
      // every running countdown is cancelled.
      detached = true;
      for (CountDownTimer timer : timers) {
         timer.cancel();
      }
      timers.clear();
      super.onDestroy();
   }

   /**
    * Fetches the user's tickets in the background and counts those marked unread into unreadCount,
    * then posts the badge update to the UI thread. A non-200 status or bad JSON leaves the badge
    * as it was.
    */
   private void loadUnreadCount() {
      ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
         @Override
         public void onResponse(ServerResponse response) {
            if (response.getStatusCode() == 200) {
               try {
                  JSONObject json = new JSONObject(response.getBody());
                  JSONArray tickets = json.optJSONArray(ResponseField.results.name());

                  for (int i = 0; i < tickets.length(); ++i) {
                     Ticket ticket = new Ticket();
                     ticket.parseJson(tickets.optJSONObject(i));
                     if (ticket.isUnread()) {
                        ++unreadCount;
                     }
                  }

                  activity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        if (unreadCount > 0) {
                           unreadMessageView.setText(String.valueOf(unreadCount));
                           unreadMessageView.setVisibility(View.VISIBLE);
                        } else {
                           unreadMessageView.setVisibility(View.GONE);
                        }

                     }
                  });
               } catch (JSONException e) {
                  e.printStackTrace();
               }

            }
         }
      };
      ContentValues payload = new ContentValues();
      payload.put(ParamKey.Authorization.name(), activity.userProfile.getKey());
      String endpoint = String.format(AppConfig.ApiEndpoints.TICKETS, BaseActivity.language);
      ApiClient.sendInBackground(activity, endpoint, payload, callback);
   }

   /**
    * Points at the lock icon with the lock explanation. It returns quietly when the fragment has
    * no activity or the icon isn't found.
    */
   private void showLockTutorial(View view, int colorTheme) {
      if (activity == null) {
         return;
      }

      if (view == null) {
         return;
      }

      TapTargetView.showFor(activity,
              TapTarget.forView(view, getString(R.string.msg_session_list_lock_tutorial)).outerCircleColorInt(colorTheme).drawShadow(true).tintTarget(true).cancelable(true).outerCircleAlpha(0.65f).textTypeface(BaseActivity.behdadFont).titleTextSize(14).transparentTarget(true).targetRadius(60));
   }

   /**
    * Builds one card per session showing its free and lock state, a countdown for waiting
    * sessions, the title, the day colour and the grade rings. Each card opens SessionViewActivity
    * with code 100. The adapter keeps the list it was built with, so each parse creates a new
    * adapter.
    */
   class SessionPagerAdapter extends PagerAdapter {
      private LayoutInflater inflater;
      private Context context;
      private ArrayList<Session> sessions = new ArrayList<>();

      public SessionPagerAdapter(Context context, ArrayList<Session> sessions) {
         this.context = context;
         this.sessions = sessions;
      }

      @Override
      public int getCount() {
         return sessions.size();
      }

      @Override
      public Object instantiateItem(ViewGroup list, final int position) {
         final Session session = sessions.get(position);
         inflater = (LayoutInflater) context
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         final View itemView = inflater.inflate(R.layout.pager_item_session,
                 list, false);
         TextView titleText = (TextView) itemView.findViewById(R.id.tvTitle);
         titleText.setTypeface(BaseActivity.behdadFont);
         LinearLayout stats = (LinearLayout) itemView.findViewById(R.id.statsPanel);
         KenBurnsView banner = (KenBurnsView) itemView.findViewById(R.id.imgBanner);
         AppCompatImageView lock = ((AppCompatImageView) itemView.findViewById(R.id.ivLock));
         TextView timerText = (TextView) itemView.findViewById(R.id.tvTimer);
         View timerPanel = itemView.findViewById(R.id.panelTimer);
         TextView timerTitle = (TextView) itemView.findViewById(R.id.tvTimerTitle);
         LabelTextView freeLabel = (LabelTextView) itemView.findViewById(R.id.tvFree);
         freeLabel.setTypeface(BaseActivity.behdadFont);
         timerText.setTypeface(BaseActivity.behdadFont);
         timerTitle.setTypeface(BaseActivity.behdadFont);
         final View lockPanel = itemView.findViewById(R.id.panelLockPage);
         if (session.isFreeSession()) {
            freeLabel.setVisibility(View.VISIBLE);
         } else {
            freeLabel.setVisibility(View.GONE);
         }

         if (session.isOpen()) {
            lockPanel.setVisibility(View.GONE);
            lockPanel.setOnClickListener(null);
         } else {
            lockPanel.setVisibility(View.VISIBLE);
            // Tapping the lock recomputes the wait the same way startSessionTimer does. With an
            // open timestamp of -1, a user who is not both confirmed and premium is sent to sign
            // in with code 102 for a paid session, and anyone else sees the lock tip. A session
            // still waiting does nothing, and one whose wait has run out triggers a fresh fetch
            // with a dialog.
            lockPanel.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  long nowTimestamp = System.currentTimeMillis() - session.getCreatedAt();
                  long openFutureDuration = session.getOpenTimestamp() - session.getLoadedAt();
                  long diff = openFutureDuration - nowTimestamp;
                  if (session.getOpenTimestamp() == -1L || diff > 0L) {
                     if (session.getOpenTimestamp() == -1L && (!activity.userProfile.isConfirmed() || !activity.userProfile.isPremium()) && !session.isFreeSession()) {
                        Intent intent = new Intent(context, AuthenticationActivity.class);
                        SessionListFragment.this.startActivityForResult(intent, 102);
                     } else if (session.getOpenTimestamp() == -1L) {
                        showLockTutorial(itemView.findViewById(R.id.ivLock), colorTheme);
                     }
                  } else {
                     loadSessions(true);
                  }

               }
            });
            // Without an open timestamp, the timer stays hidden unless Session.getSessionOpenDate
            // returns a future time for this id. In that case the countdown runs to that time
            // instead.
            if (session.getOpenTimestamp() == -1L) {
               timerText.setVisibility(View.GONE);
               timerPanel.setVisibility(View.GONE);
               long sessionTime = Session.getSessionOpenDate(context, session.getId());
               if (sessionTime > System.currentTimeMillis()) {
                  timerText.setVisibility(View.VISIBLE);
                  timerPanel.setVisibility(View.VISIBLE);
                  startCountdown(timerText, sessionTime - System.currentTimeMillis());
               }
            } else {
               // Sessions with an open timestamp count down through startSessionTimer.
               startSessionTimer(timerText, lockPanel, session);
            }
         }

         // Review sessions get a fixed title and leave the stats panel as the layout sets it;
         // other sessions make the panel visible.
         if (sessions.get(position).getType().equals("review")) {
            titleText.setText(context.getString(R.string.str_review));
         } else {
            String title = session.getTitle();
            // sessions without a title fall back to the default title list
            if ((title == null || title.isEmpty()) && position < sessionTitles.length) {
               // For example, an untitled session on page 2 takes sessionTitles[2] when the array
               // has at least three entries; otherwise its empty title stays.
               title = sessionTitles[position];
            }

            titleText.setText(title);
            stats.setVisibility(View.VISIBLE);
         }

         TextView title1 = (TextView) itemView.findViewById(R.id.tvTitle1);
         TextView title2 = (TextView) itemView.findViewById(R.id.tvTitle2);
         TextView title3 = (TextView) itemView.findViewById(R.id.tvTitle3);
         title1.setTypeface(BaseActivity.behdadFont);
         title2.setTypeface(BaseActivity.behdadFont);
         title3.setTypeface(BaseActivity.behdadFont);
         Button startButton = (Button) itemView.findViewById(R.id.btnStart);
         startButton.setTypeface(BaseActivity.behdadFont);
         startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The start button and the whole panel open the session the same way. Both remember
               // the position and session id so that parseSessions can return to this page after
               // the reload that code 100 triggers.
               currentPosition = position;
               PreferenceHelper.setLong(context, "lastSession", session.getId());
               Intent intent = new Intent(context, SessionViewActivity.class);
               intent.putExtra(ResponseField.session.name(), session.getRawJson());
               intent.putExtra(ParamKey.Position.name(), position);
               intent.putExtra(ParamKey.Title.name(), getSessionTitle());
               SessionListFragment.this.startActivityForResult(intent, 100);
            }
         });
         itemView.findViewById(R.id.panelSession).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               currentPosition = position;
               PreferenceHelper.setLong(context, "lastSession", session.getId());
               Intent intent = new Intent(context, SessionViewActivity.class);
               intent.putExtra(ResponseField.session.name(), session.getRawJson());
               intent.putExtra(ParamKey.Position.name(), position);
               intent.putExtra(ParamKey.Title.name(), getSessionTitle());
               SessionListFragment.this.startActivityForResult(intent, 100);
            }
         });
         LinearLayout colorPanel = (LinearLayout) itemView.findViewById(R.id.colorPanel);
         // Colours cycle every seven pages, so page 9 uses entry 2.
         colorPanel.setBackgroundColor(Color.parseColor(dayColors[position % 7]));
         CircularProgressBar progressConversation = (CircularProgressBar) itemView.findViewById(R.id.progressConversation);
         CircularProgressBar progressPractice = (CircularProgressBar) itemView.findViewById(R.id.progressPractice);
         TextView learningScoreText = (TextView) itemView.findViewById(R.id.tvLearningScore);
         TextView conversationScoreText = (TextView) itemView.findViewById(R.id.tvConversationScore);
         TextView practiceScoreText = (TextView) itemView.findViewById(R.id.tvPracticeScore);
         learningScoreText.setTypeface(BaseActivity.robotoLightFont);
         conversationScoreText.setTypeface(BaseActivity.robotoLightFont);
         practiceScoreText.setTypeface(BaseActivity.robotoLightFont);
         // The first ring shows the integer mean of the two video grades; for example, 80 and 65
         // give 72. Review sessions keep the ring but print a dash instead of the numbers.
         int learningGrade = session.getConversationVideoGrade() + session.getLearningVideoGrade();
         learningGrade /= 2;
         progressConversation.setProgress((float) learningGrade);
         progressPractice.setProgress(session.getTestGrade());
         if (sessions.get(position).getType().equals("review")) {
            conversationScoreText.setText("-");
            learningScoreText.setText("-");
         } else {
            conversationScoreText.setText(String.valueOf(learningGrade));
            learningScoreText.setText(String.valueOf(session.getLearningVideoGrade()));
         }

         practiceScoreText.setText(String.valueOf(session.getTestGrade()));
         // Each ring switches to the correct-answer colour at 50 or more; lower grades keep the
         // ring's default colour.
         if (learningGrade > 49) {
            progressConversation.setColor(ContextCompat.getColor(context, R.color.trueAnswerPictureMultiple));
         }

         if (session.getTestGrade() > 49) {
            progressPractice.setColor(ContextCompat.getColor(context, R.color.trueAnswerPictureMultiple));
         }

         // The view itself is returned as the page key, and isViewFromObject compares keys by
         // identity.
         list.addView(itemView);
         return itemView;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         // Cancels the page's countdown if its timer text holds one, and drops it from the tracked
         // list before the view is removed.
         View timerView = ((View) object).findViewById(R.id.tvTimer);
         if (timerView != null && timerView.getTag() instanceof CountDownTimer) {
            ((CountDownTimer) timerView.getTag()).cancel();
            timers.remove(timerView.getTag());
         }
         container.removeView((View) object);
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
         return view == object;
      }
   }
}
