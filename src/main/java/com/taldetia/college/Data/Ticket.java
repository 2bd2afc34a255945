/*
 * Summarizes one support ticket from JSON: its unit, its unread flag, the message list as text,
 * the latest message's text and formatted date and time, and the picture of the most recent
 * answerer. parseJson reads the ticket's message array once as text and once as an array. The last
 * element supplies the summary, and a backward scan finds the picture. The date and time strings
 * follow the same language rule as in Message.
 */
package com.taldetia.college.Data;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ticket {
    private long id;
    private long unitId;
    private String unitTitle = "";
    private String messages;
    private boolean unread;
    private String lastMessageText;
    private long lastMessageTime;
    private String lastMessageDate;
    private String lastMessageTimeText;
    private String answererPicture = "";

    public String getLastMessageText() {
        return lastMessageText;
    }

    public long getId() {
        return id;
    }

    public String getMessages() {
        return messages;
    }

    public String getLastMessageDate() {
        return lastMessageDate;
    }

    public String getLastMessageTimeText() {
        return lastMessageTimeText;
    }

    public boolean isUnread() {
        return unread;
    }

    public String getAnswererPicture() {
        return answererPicture;
    }

    public String getUnitTitle() {
        return unitTitle;
    }

    public void parseJson(JSONObject object) {
        id = object.optLong(ResponseField.id.name());
        // unit is optional. When it is missing or not an object, unitId and unitTitle keep their
        // earlier values, which are 0 and "" on a new Ticket.
        if (object.has(ResponseField.unit.name())) {
            JSONObject unitObject =
                    object.optJSONObject(ResponseField.unit.name());
            if (unitObject != null) {
                unitId = unitObject.optLong(ResponseField.id.name());
                unitTitle = unitObject.optString(ResponseField.title.name());
            }
        }
        messages = object.optString(ResponseField.ticketmessage_set.name());
        unread = object.optBoolean(ResponseField.unread.name());
        // This local shadows the messages field, which holds the same array as text.
        JSONArray messages =
                object.optJSONArray(ResponseField.ticketmessage_set.name());
        // With no messages, the last-message fields stay null and answererPicture stays "".
        if (messages != null && messages.length() > 0) {
            // The last array element is taken as the latest message.
            JSONObject lastMessage =
                    messages.optJSONObject(messages.length() - 1);
            lastMessageText = lastMessage.optString(ResponseField.text.name());
            lastMessageTime = lastMessage.optLong(ResponseField.time.name());
            DateFormatter.FormattedDate lastMessageDateObject =
                    DateFormatter.fromTimestamp(lastMessageTime);
            // lastMessageTime is treated as epoch milliseconds and formatted as HH:mm:ss in the
            // default time zone. BaseActivity.language must be set, because equals is called on
            // it.
            lastMessageTimeText = new SimpleDateFormat("HH:mm:ss")
                    .format(new Date(lastMessageTime));
            if (BaseActivity.language.equals("en")) {
                lastMessageDate = lastMessageDateObject.toString();
            } else {
                lastMessageDate =
                        CommonUtils
                                .toPersianDigitsString(lastMessageDateObject
                                        .toString());
                lastMessageTimeText = CommonUtils
                        .toPersianDigitsString(lastMessageTimeText);
            }
            // The picture of the latest non-student message's answerer
            for (int i = messages.length() - 1; i >= 0; i--) {
                // A non-student message without an answered_by object is passed over, and the scan
                // goes on to earlier messages.
                JSONObject messageObject = messages.optJSONObject(i);
                if (!messageObject
                        .optBoolean(ResponseField.is_student.name())) {
                    JSONObject answeredBy =
                            messageObject.optJSONObject(
                                    ResponseField.answered_by.name());
                    if (answeredBy != null) {
                        answererPicture =
                                answeredBy.optString(
                                        ResponseField.profile_picture.name());
                        break;
                    }
                }
            }
        }
    }
}
