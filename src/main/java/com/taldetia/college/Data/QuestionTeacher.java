/*
 * Models one student–teacher question thread, filled from a server object by parseJson. The
 * thread's messages arrive as an array: the first message supplies the preview text and timestamp,
 * which become a Jalali date string and a clock time, and the latest message from a non-student
 * supplies the teacher's picture. Display formatting depends on the static
 * BaseActivity.selectedLanguage, which must be non-null before parsing because equals is called on
 * it.
 */
package com.taldetia.college.Data;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.JalaliCalendar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionTeacher {

    //region  JSONKeys
    private String firstQuestion;
    private long id;
    private long unitId;
    private long date;
    /**
     * The whole message array as JSON text, read with optString, so it is an empty string when the
     * key is absent.
     */
    private String jsonAllMessages;
    private boolean unRead;
    /**
     * Starts empty and stays empty when no non-student message carries an answered_by object.
     */
    private String teacherImage = "";
    //endregion
    //region  not key
    private String jalaliDate;
    private String time;
    //endregion
    public String getFirstQuestion() {
        return firstQuestion;
    }

    public void setFirstQuestion(String firstQuestion) {
        this.firstQuestion = firstQuestion;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getJsonAllMessages() {
        return jsonAllMessages;
    }

    public void setJsonAllMessages(String jsonAllMessages) {
        this.jsonAllMessages = jsonAllMessages;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public String getJalaliDate() {
        return jalaliDate;
    }

    public void setJalaliDate(String jalaliDate) {
        this.jalaliDate = jalaliDate;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isUnRead() {
        return unRead;
    }

    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
    }

    public String getTeacherImage() {
        return teacherImage;
    }

    public void setTeacherImage(String teacherImage) {
        this.teacherImage = teacherImage;
    }

    public void parseJson( JSONObject parentObject ){
        this.id=parentObject.optLong( ServerKeys.id.name() );
        this.unitId=parentObject.optLong( ServerKeys.unit.name() );
        this.jsonAllMessages=parentObject.optString( ServerKeys.ticketmessage_set.name() );
        this.unRead=parentObject.optBoolean( ServerKeys.unread.name() );
        JSONArray questionsJson =parentObject.optJSONArray( ServerKeys.ticketmessage_set.name() );
        // With no messages, firstQuestion, date, jalaliDate and time keep their previous values,
        // which are null or 0 on a fresh object.
        if(questionsJson != null && questionsJson.length()>0){
            JSONObject firstQuestionJson = questionsJson.optJSONObject(0);
            firstQuestion=firstQuestionJson.optString(ServerKeys.text.name());
            // Treated as milliseconds since the epoch, as new Date(date) below requires.
            date = firstQuestionJson.optLong( ServerKeys.time.name() );
            JalaliCalendar.YearMonthDate yearMonthDate = JalaliCalendar.gregorianToJalali( date );
            // Formatted in 24-hour form in the device's default time zone, e.g. a message sent at
            // 9:05:30 in the evening local time becomes "21:05:30".
            time = new SimpleDateFormat("HH:mm:ss").format(new Date(date));
            if( BaseActivity.selectedLanguage.equals("en") ){
                jalaliDate=yearMonthDate.toString();
            }
            else{
                // For any language other than "en", both the date and the time pass through
                // Utils.formatNumber.
                jalaliDate = Utils.formatNumber( yearMonthDate.toString() );
                time = Utils.formatNumber(time);

            }
            //  find last teacher image
            for(int i=questionsJson.length()-1; i>=0; i--){
                JSONObject temp = questionsJson.optJSONObject(i);
                // A missing is_student flag reads as false, so such a message is treated as a
                // teacher message.
                if( !temp.optBoolean(ServerKeys.is_student.name()) ){
                    JSONObject answeredByJson =  temp.optJSONObject(ServerKeys.answered_by.name());
                    // A non-student message without an answered_by object is skipped and the
                    // search continues to earlier messages.
                    if(answeredByJson != null){
                        teacherImage = answeredByJson.optString(ServerKeys.profile_picture.name());
                        break;
                    }
                }
            }
        }

    }
}
