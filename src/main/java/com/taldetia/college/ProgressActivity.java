/*
 * Shows the learner's progress: a stacked bar chart of unit grades, four colored skill rings and a
 * month calendar that marks app visits and passed sessions. onCreate binds the views and draws the
 * calendar with no server data, then loadProgress fetches one JSON response. The response's
 * calendar entries feed updateCalendar, its skills set the rings, and its successes feed
 * buildBarChart. The days array is shared by loadCalendar, updateCalendar and the calendar
 * adapter, so changing a CalendarDay and notifying the adapter redraws that cell.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.db.chart.model.BarSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;
import com.db.chart.view.StackBarChartView;
import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.easing.BounceEase;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.DateFormatter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgressActivity extends BaseActivity {

    private LineChartView lineChart;
    private RecyclerView calendarView;
    private StackBarChartView barChart;
    /**
     * One CalendarDay per grid cell for whole weeks of the current month, filled by loadCalendar;
     * cells before the first day or after the last hold out-of-range day numbers and are drawn
     * blank.
     */
    private CalendarDay[] days;
    private TextView passSessionText;
    private TextView visitedAppText;
    private TextView goalChartTitle;
    private TextView monthTableTitle;
    private TextView monthName;
    private TextView listeningTitle;
    private TextView readingTitle;
    private TextView writingTitle;
    private TextView speakingTitle;
    private CircularProgressBar listeningProgress;
    private CircularProgressBar readingProgress;
    private CircularProgressBar writingProgress;
    private CircularProgressBar speakingProgress;
    private String[] dayLabels;
    /**
     * The successes array from the last response; buildBarChart reads it, so it must be set before
     * that call.
     */
    private JSONArray successes;
    /**
     * Alias of this activity, used as the Context inside anonymous listeners and callbacks.
     */
    private ProgressActivity activity;
    private String[] sessionTitles;
    private String[] weekDayNames;
    private View panelLoadingCalendar;
    private View panelLoadingChart;
    private View infoChartIcon;
    private View infoSkillsIcon;
    private View infoDailyVisitIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        activity = this;
        setupToolbar();
        // Must run before loadProgress, which passes loadingPanel to the request.
        bindLoadingPanel();
        bindViews();
        setupListeners();
        // Draws the grid at once with an empty map so every day starts unmarked except today; this
        // must come before loadProgress, because updateCalendar returns early while days is null.
        loadCalendar(new HashMap<>());
        loadProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Splits each graded unit into one of three stacked series by grade, so each bar shows in a
     * single color: 70 and above, 50 to below 70, and below 50. For example, a grade of 65 lands
     * only in amountSet2, and the other two series hold 0 at that index.
     */
    private void buildBarChart() {
        // One label and one bar slot per entry in successes.
        dayLabels = new String[successes.length()];
        if (successes.length() == 0) {
            // With no results, ten placeholder slots labeled 1 to 10 keep an empty chart with its
            // axes; all their amounts stay 0.
            dayLabels = new String[10];
        }
        for (int pos = 0; pos < dayLabels.length; ++pos) {
            dayLabels[pos] = (pos + 1) + "";
        }

        float[] amountSet1 = new float[dayLabels.length];
        float[] amountSet2 = new float[dayLabels.length];
        float[] amountSet3 = new float[dayLabels.length];

        for (int pos = 0; pos < successes.length(); ++pos) {
            JSONObject object = successes.optJSONObject(pos);
            // The default position label is replaced with the unit's order from the server, in
            // Persian digits when the language is fa.
            dayLabels[pos] = object.optString(ResponseField.unit_order.name());
            if (language.equals("fa")) {
                dayLabels[pos] = CommonUtils.toPersianDigitsString(dayLabels[pos]);
            }
            float amount = (float) object.optDouble(ResponseField.grade.name());
            if (amount >= 70) {
                amountSet1[pos] = amount;
            } else if (amount >= 50) {
                amountSet2[pos] = amount;
            } else {
                amountSet3[pos] = amount;
            }
        }

        // Series are added in this order: high, medium, low.
        BarSet barSet = new BarSet(dayLabels, amountSet1);
        int color1 = ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple);
        barSet.setColor(color1);
        barChart.addData(barSet);

        barSet = new BarSet(dayLabels, amountSet2);
        int color2 = ContextCompat.getColor(activity, R.color.sessionMediumPass);
        barSet.setColor(color2);
        barChart.addData(barSet);

        barSet = new BarSet(dayLabels, amountSet3);
        int color3 = ContextCompat.getColor(activity, R.color.falseAnswerPictureMultiple);
        barSet.setColor(color3);
        barChart.addData(barSet);

        barChart.setTypeface(behdadFont);
        barChart.setBarSpacing(CommonUtils.dpToPx(activity, 8));

        // The Y axis is fixed at 0 to 100 in steps of 20, matching the grade range.
        barChart.setXLabels(AxisController.LabelPosition.OUTSIDE)
                .setAxisBorderValues(0, 100, 20)
                .setYAxis(true)
                .setXAxis(true)
                .setAxisColor(getResources().getColor(R.color.chartAxis))
                .setAxisThickness(2.0F)
                .setLabelsColor(getResources().getColor(R.color.chartLabels))
                .setTypeface(behdadFont)
                .setFontSize(10)
                // fades in from transparent: williamchart 2.2's alpha speed 1 (fromAlpha(0) in 2.5)
                .show(new Animation()
                        .setEasing(new BounceEase())
                        .setAlpha(1));
    }

    private void bindViews() {
        barChart = (StackBarChartView) findViewById(R.id.barChart);
        lineChart = (LineChartView) findViewById(R.id.lineChart);
        calendarView = (RecyclerView) findViewById(R.id.calendarRecyclerView);
        weekDayNames = getResources().getStringArray(R.array.week_day_name);

        passSessionText = (TextView) findViewById(R.id.tvPassSession);
        visitedAppText = (TextView) findViewById(R.id.tvVisitedApp);

        passSessionText.setTypeface(behdadFont);
        visitedAppText.setTypeface(behdadFont);

        panelLoadingCalendar = findViewById(R.id.panelLoadingCalendar);
        panelLoadingChart = findViewById(R.id.panelLoadingChart);

        goalChartTitle = (TextView) findViewById(R.id.tvGoalChartTitle);
        goalChartTitle.setTypeface(behdadFont);
        monthTableTitle = (TextView) findViewById(R.id.tvMonthTableTitle);
        monthTableTitle.setTypeface(behdadFont);
        monthName = (TextView) findViewById(R.id.tvMonthName);
        monthName.setTypeface(behdadFont);

        listeningProgress = (CircularProgressBar) findViewById(R.id.progressListening);
        readingProgress = (CircularProgressBar) findViewById(R.id.progressReading);
        writingProgress = (CircularProgressBar) findViewById(R.id.progressWriting);
        speakingProgress = (CircularProgressBar) findViewById(R.id.progressSpeaking);

        speakingTitle = (TextView) findViewById(R.id.tvSpeakingTitle);
        writingTitle = (TextView) findViewById(R.id.tvWritingTitle);
        readingTitle = (TextView) findViewById(R.id.tvReadingTitle);
        listeningTitle = (TextView) findViewById(R.id.tvListeningTitle);

        infoSkillsIcon = findViewById(R.id.ivInfoSkills);
        infoDailyVisitIcon = findViewById(R.id.ivInfoDailyVisit);
        infoChartIcon = findViewById(R.id.ivInfoChart);
    }

    /**
     * Besides the click handlers, sets the current month name and gives the skill rings their
     * first color from their progress before any data arrives.
     */
    private void setupListeners() {
        sessionTitles = getResources().getStringArray(R.array.session_list_title);

        DateFormatter diffDate = new DateFormatter(Locale.getDefault());
        if (language.equals("fa")) {
            // The month index from DateFormatter selects from the Persian or the default name
            // table by app language.
            monthName.setText(DateFormatter.persianMonthNames[diffDate.get(Calendar.MONTH)]);
        } else {
            monthName.setText(DateFormatter.defaultMonthNames[diffDate.get(Calendar.MONTH)]);
        }

        infoChartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getString(R.string.chartProgressInfo);
                // Only this info text gets its digits turned into Persian digits; the other two
                // dialogs show their strings unchanged.
                if (language.equals("fa")) {
                    message = CommonUtils.toPersianDigitsString(message);
                }
                new MaterialDialog.Builder(activity)
                        .content(message)
                        .typeface(behdadFont, behdadFont)
                        .positiveText(R.string.commons_accept)
                        .show();
            }
        });

        infoDailyVisitIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(activity)
                        .content(R.string.dailyVisitAppInfo)
                        .typeface(behdadFont, behdadFont)
                        .positiveText(R.string.commons_accept)
                        .show();
            }
        });

        infoSkillsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(activity)
                        .content(R.string.skillsInfo)
                        .typeface(behdadFont, behdadFont)
                        .positiveText(R.string.commons_accept)
                        .show();
            }
        });

        styleProgressBar(listeningProgress, listeningTitle);
        styleProgressBar(readingProgress, readingTitle);
        styleProgressBar(speakingProgress, speakingTitle);
        styleProgressBar(writingProgress, writingTitle);
    }

    /**
     * Builds whole weeks for the current month and marks flags from dates, a map keyed by the same
     * formatted date string that CommonUtils.formatDate returns. The week count covers the offset
     * of the first day plus the month length, rounded up to a full row.
     */
    private void loadCalendar(Map<String, JSONObject> dates) {
        DateFormatter df = new DateFormatter(Locale.getDefault());
        // Today is read before the calendar is moved to day 1, because the set call below changes
        // what get returns.
        int currentDayOfMonth = df.get(Calendar.DAY_OF_MONTH);
        df.set(Calendar.DAY_OF_MONTH, 1);
        // The weekday of the first of the month becomes the offset of day 1 within its row; a
        // value of 7 folds to 0.
        int startDayOfWeek = df.get(Calendar.DAY_OF_WEEK) % 7;
        int totalDaysInMonth = df.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The second term adds a row for a partly filled last week. For example, start 3 and
        // total 31 gives 34 / 7 = 4, plus 1, so 5 rows and 35 cells.
        int weekCounts = (((startDayOfWeek + totalDaysInMonth) / 7) + (((startDayOfWeek + totalDaysInMonth) % 7) > 0 ? 1 : 0));

        // Seven cells for each week row, so every row is full; the adapter relies on this for its
        // neighbor checks.
        days = new CalendarDay[7 * weekCounts];
        // Cell i gets 7 times (row + 1), minus the offset, minus its column. With offset 3, cell 0
        // gets 4, cell 3 gets 1 and cell 6 gets -2; cell 7 gets 11.
        for (int i = 0; i < days.length; ++i) {
            int year = df.get(Calendar.YEAR);
            // The month is shifted by one so the formatted key is one-based.
            int month = df.get(Calendar.MONTH) + 1;
            CalendarDay data = new CalendarDay();

            // Days run from right to left within each week row
            data.dayOfMonth = (7 * (i / 7 + 1)) - startDayOfWeek - (i % 7);
            data.dateJalali = CommonUtils.formatDate(year, month, data.dayOfMonth);

            // The date string is the lookup key, so it must match the server's date_jalali text
            // exactly.
            if (dates.containsKey(data.dateJalali)) {
                JSONObject item = dates.get(data.dateJalali);
                data.passedSession = item.optBoolean(ResponseField.passed_session.name());
                data.visitedApp = item.optBoolean(ResponseField.visited_app.name());
            }
            // Today is always shown as visited, but updateCalendar later overwrites visitedApp
            // from the server for any date it returns, including today.
            if (data.dayOfMonth == currentDayOfMonth) {
                data.isToday = true;
                data.visitedApp = true;
            }

            days[i] = data;
        }

        //Create a grid layout with 7 columns
        calendarView.setLayoutManager(new GridLayoutManager(activity, 7));
        // Passed to the adapter so that cells whose day number is below 1 or above the month
        // length are shown blank.
        final int dayCounts = totalDaysInMonth;
        int spaceInDimension = getResources().getDimensionPixelSize(R.dimen.sml_ui_thin_size);
        calendarView.setAdapter(createCalendarAdapter(days, dayCounts, spaceInDimension));
    }

    /**
     * Copies server flags into the existing CalendarDay objects instead of rebuilding the grid, so
     * the adapter, which holds the same array, only needs a redraw.
     */
    private void updateCalendar(Map<String, JSONObject> dates) {
        // Does nothing before loadCalendar has run or when no map is given.
        if (days == null || dates == null) {
            return;
        }
        for (int i = 0; i < days.length; i++) {
            CalendarDay data = days[i];
            if (dates.containsKey(data.dateJalali)) {
                JSONObject item = dates.get(data.dateJalali);
                data.passedSession = item.optBoolean(ResponseField.passed_session.name());
                data.visitedApp = item.optBoolean(ResponseField.visited_app.name());
            }
        }
        if (calendarView != null && calendarView.getAdapter() != null) {
            calendarView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Requests the progress data for the stored level and language; only a 200 response is
     * handled, and any other status leaves the screen as first drawn.
     */
    private void loadProgress() {
        int level = PreferenceHelper.getIntOrMinusOne(activity, "level");
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse serverResponse) {
                if (serverResponse.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse.getBody());
                        // Kept in the field for buildBarChart, which runs at the end of this
                        // callback.
                        successes = jsonObject.optJSONArray(ResponseField.successes.name());

                        JSONArray sessionsArray = jsonObject.optJSONArray(ResponseField.calendar.name());
                        Map<String, JSONObject> dates = new HashMap<>();
                        // Indexes calendar entries by date_jalali; if two entries share a date,
                        // the later one wins.
                        for (int i = 0; i < sessionsArray.length(); ++i) {
                            JSONObject item = sessionsArray.optJSONObject(i);
                            String dateJalali = item.optString(ResponseField.date_jalali.name());
                            dates.put(dateJalali, item);
                        }
                        updateCalendar(dates);

                        // The rings are updated and recolored only when the response holds a
                        // non-null skills object.
                        if (!jsonObject.isNull(ResponseField.skills.name())) {
                            JSONObject itemSkill = jsonObject.optJSONObject(ResponseField.skills.name());
                            listeningProgress.setProgress(itemSkill.optInt(ResponseField.listening.name()));
                            readingProgress.setProgress(itemSkill.optInt(ResponseField.reading.name()));
                            writingProgress.setProgress(itemSkill.optInt(ResponseField.writing.name()));
                            speakingProgress.setProgress(itemSkill.optInt(ResponseField.speaking.name()));
                            styleProgressBar(listeningProgress, listeningTitle);
                            styleProgressBar(readingProgress, readingTitle);
                            styleProgressBar(speakingProgress, speakingTitle);
                            styleProgressBar(writingProgress, writingTitle);
                        }
                        // Runs inside the try, so a missing or malformed successes array is
                        // printed and the chart stays empty.
                        buildBarChart();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        String link = AppConfig.ApiEndpoints.DEVELOPMENT_CHART;
        // Locale.US keeps the digits of level in the URL ASCII, whatever the device locale is.
        link = String.format(Locale.US, link, level, language);
        ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), userProfile.getKey());
        ApiClient.sendWithPanel(activity, link, values, callback, loadingPanel);
    }

    /**
     * Colors the ring and its title by progress: 75 and above, 50 to below 75, and below 50. These
     * limits differ from the bar chart's 70 and 50. For example, 72 gets the medium color here,
     * while a grade of 72 in the bar chart gets the high color.
     */
    private void styleProgressBar(CircularProgressBar pb, TextView textTitle) {
        int color;
        if (pb.getProgress() >= 75) {
            color = ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple);
            pb.setColor(color);
            textTitle.setTextColor(color);
        } else if (pb.getProgress() >= 50) {
            color = ContextCompat.getColor(activity, R.color.sessionMediumPass);
            pb.setColor(color);
            textTitle.setTextColor(color);
        } else {
            color = ContextCompat.getColor(activity, R.color.falseAnswerPictureMultiple);
            pb.setColor(color);
            textTitle.setTextColor(color);
        }
        pb.setBackgroundColor(Color.parseColor("#ededed"));
    }

    /**
     * The grid holds days.length + 7 items: seven weekday header cells first, then one cell for
     * each CalendarDay. Every branch sets all the views it changes so that recycled holders do not
     * keep an older cell's look.
     */
    private RecyclerView.Adapter createCalendarAdapter(final CalendarDay[] days, final int dayCount, final int paddingThin) {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = getLayoutInflater().inflate(R.layout.lst_item_calendar, parent, false);
                return new CalendarViewHolder(item);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                CalendarViewHolder viewHolder = (CalendarViewHolder) holder;

                // Header row: weekday names with all day styling cleared.
                if (position < 7) {
                    viewHolder.dayText.setText(weekDayNames[position]);
                    viewHolder.dayText.setBackgroundDrawable(null);
                    viewHolder.panelView.setBackgroundColor(Color.WHITE);
                    viewHolder.panelPass.setBackgroundColor(Color.WHITE);
                    viewHolder.passedIcon.setVisibility(View.GONE);
                } else {
                    // Moves the position past the header so it indexes days.
                    position -= 7;
                    CalendarDay day = days[position];
                    int dayOfMonth = day.dayOfMonth;
                    // Out-of-month cells keep their array slot but show no number.
                    if (dayOfMonth > 0 && dayOfMonth <= dayCount) {
                        if (language.equals("fa")) {
                            viewHolder.dayText.setText(CommonUtils.toPersianDigits(dayOfMonth));
                        } else {
                            viewHolder.dayText.setText(String.valueOf(dayOfMonth));
                        }
                    } else {
                        viewHolder.dayText.setText("");
                    }

                    // Joins visited days in the same row into a band. A cell with visited
                    // neighbors on both sides is filled solid, a cell that starts or ends a run
                    // gets a start or end cap, and a lone cell gets a single shape. For example,
                    // visited cells in columns 0, 1 and 2 get start, fill and end. Because every
                    // row holds exactly seven cells, the column 0 and column 6 checks stay within
                    // the array, and runs never join across rows.
                    if (day.visitedApp) {
                        int p = position % 7;
                        if (p == 0 && days[position + 1].visitedApp) {
                            viewHolder.panelPass.setBackgroundResource(R.drawable.bg_calendar_view_start);
                        } else if (p == 6 && days[position - 1].visitedApp) {
                            viewHolder.panelPass.setBackgroundResource(R.drawable.bg_calendar_view_end);
                        } else if (position > 0 && days[position - 1].visitedApp && position + 1 < days.length && days[position + 1].visitedApp) {
                            viewHolder.panelPass.setBackgroundColor(getResources().getColor(R.color.calendarDayDark));
                        } else if (position > 0 && days[position - 1].visitedApp && p != 0) {
                            viewHolder.panelPass.setBackgroundResource(R.drawable.bg_calendar_view_end);
                        } else if (position + 1 < days.length && days[position + 1].visitedApp && p != 6) {
                            viewHolder.panelPass.setBackgroundResource(R.drawable.bg_calendar_view_start);
                        } else {
                            viewHolder.panelPass.setBackgroundResource(R.drawable.bg_calendar_view);
                        }
                    } else {
                        viewHolder.panelPass.setBackgroundColor(Color.WHITE);
                    }

                    if (day.passedSession) {
                        viewHolder.passedIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.passedIcon.setVisibility(View.GONE);
                    }

                    // Today gets its own marker behind the number, independent of the visit band.
                    if (day.isToday) {
                        viewHolder.dayText.setBackgroundResource(R.drawable.bg_calendar_today);
                    } else {
                        viewHolder.dayText.setBackgroundDrawable(null);
                    }
                }
            }

            @Override
            public int getItemCount() {
                // The extra 7 items are the weekday header row.
                return days.length + 7;
            }

            // Holds the four views of a calendar cell and applies the app font to the day number
            // once, when the holder is created.
            class CalendarViewHolder extends RecyclerView.ViewHolder {
                View panelView;
                View panelPass;
                TextView dayText;
                ImageView passedIcon;

                public CalendarViewHolder(View itemView) {
                    super(itemView);
                    panelView = itemView.findViewById(R.id.panelView);
                    panelPass = itemView.findViewById(R.id.panelPass);
                    dayText = (TextView) itemView.findViewById(R.id.tvText);
                    passedIcon = (ImageView) itemView.findViewById(R.id.ivPassed);
                    dayText.setTypeface(behdadFont);
                }
            }
        };
    }


    /**
     * One calendar cell; dayOfMonth may be 0, negative or past the month's end for padding cells,
     * and dateJalali is the key used to match server calendar entries.
     */
    class CalendarDay {
        int dayOfMonth;
        boolean passedSession;
        boolean visitedApp;
        boolean isToday;
        String dateJalali;
    }
}
