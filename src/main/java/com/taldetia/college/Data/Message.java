/*
 * Builds one chat message from JSON, including who answered it and date and time strings ready to
 * show. parseJson reads the fields, then parses the nested answered_by text as a User to get the
 * answerer's name and picture. Finally it formats the timestamp. The language stored in
 * BaseActivity decides whether the date and time strings also go through
 * CommonUtils.toPersianDigitsString.
 */
package com.taldetia.college.Data;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private String text;
    private long id;
    private long time;
    private int sender;
    private boolean parsed;
    private String dateText;
    private String timeText;
    private boolean student;
    private String answererName;
    private String answererPicture;
    private String audio;
    private String answeredByJson;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public boolean isStudent() {
        return student;
    }

    public void setStudent(boolean student) {
        this.student = student;
    }

    public String getAnswererPicture() {
        return answererPicture;
    }

    public String getAudio() {
        return audio;
    }

    /**
     * BaseActivity.language must be set before this runs, because equals is called on it.
     */
    public void parseJson(JSONObject object) {
        text = object.optString(ResponseField.text.name());
        id = object.optLong(ResponseField.id.name());
        time = object.optLong(ResponseField.time.name());
        // 0 for the student's own messages, 1 for answers
        sender =
                object.optBoolean(ResponseField.is_student.name()) ? 0 : 1;
        // sender and student come from the same key, so sender is 0 exactly when student is true.
        student = object.optBoolean(ResponseField.is_student.name());
        parsed = true;
        answeredByJson = object.optString(ResponseField.answered_by.name());
        audio = object.optString(ResponseField.audio.name());
        // answered_by is read as text and parsed again. When it is absent, the answerer fields
        // keep their earlier values. Malformed text is logged and leaves them unchanged in the
        // same way.
        if (answeredByJson != null && !answeredByJson.isEmpty()) {
            User answeredBy = new User();
            try {
                answeredBy.parseJson(new JSONObject(answeredByJson));
                // A missing first or last name leaves that side empty: a first name "A" alone
                // gives "A " with a trailing space.
                answererName =
                        answeredBy.getFirstName() + " " + answeredBy.getLastName();
                answererPicture = answeredBy.getProfilePicture();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DateFormatter.FormattedDate messageDateObject =
                DateFormatter.fromTimestamp(time);
        // time is treated as epoch milliseconds and shown in 24-hour form in the device's default
        // time zone, for example "14:05:09".
        timeText = new SimpleDateFormat("HH:mm:ss")
                .format(new Date(time));
        if (BaseActivity.language.equals("en")) {
            dateText = messageDateObject.toString();
        } else {
            dateText =
                    CommonUtils
                            .toPersianDigitsString(messageDateObject
                                    .toString());
            timeText = CommonUtils.toPersianDigitsString(timeText);
        }
    }
}
