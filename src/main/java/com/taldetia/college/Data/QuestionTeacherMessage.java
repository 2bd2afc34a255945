/*
 * Models one message in a question thread, filled from a server object by parseJson. Besides the
 * raw fields it derives a type code from the student flag, the teacher's name and picture by
 * reparsing the nested answered_by object through UserInfo, and display strings for the date and
 * time. Like the thread model, it reads the static BaseActivity.selectedLanguage to choose
 * formatting, so that value must be set before parsing.
 */
package com.taldetia.college.Data;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.JalaliCalendar;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionTeacherMessage {

    //region  JSONKeys
    private String message;
    private long id;
    private long date;
    /**
     * 0 for a student message and 1 for any other, set from is_student in parseJson.
     */
    private int type;
    private boolean isStudent;
    /**
     * Holds the JSON text of the nested answered_by object rather than a plain name.
     */
    private String answerBy;
    /**
     * parseJson always sets this true; only setSended can make it false.
     */
    private boolean sended;
    //endregion
    //region  not key
    private String teacherName;
    private String teacherImageUrl;
    private String jalaliDate;
    private String time;
    //endregion
    public QuestionTeacherMessage() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSended() {
        return sended;
    }

    public void setSended(boolean sended) {
        this.sended = sended;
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

    public boolean isStudent() {
        return isStudent;
    }

    public void setStudent(boolean student) {
        isStudent = student;
    }

    public String getAnswerBy() {
        return answerBy;
    }

    public void setAnswerBy(String answerBy) {
        this.answerBy = answerBy;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getTeacherImageUrl() {
        return teacherImageUrl;
    }

    public void setTeacherImageUrl(String teacherImageUrl) {
        this.teacherImageUrl = teacherImageUrl;
    }

    public void parseJson( JSONObject jsonObject ){

        message = jsonObject.optString( ServerKeys.text.name() );
        id= jsonObject.optLong( ServerKeys.id.name() );
        date = jsonObject.optLong( ServerKeys.time.name() );
        // A missing is_student key reads as false, which gives type 1.
        type = jsonObject.optBoolean(ServerKeys.is_student.name()) ? 0 : 1;
        isStudent = jsonObject.optBoolean( ServerKeys.is_student.name() );
        sended =true;
        // optString turns a nested object into its JSON text and yields an empty string when the
        // key is absent, which the check below skips.
        answerBy = jsonObject.optString(ServerKeys.answered_by.name());

        if(answerBy != null && !answerBy.isEmpty()){
            UserInfo answeredByObject = new UserInfo();
            // On a parse failure the stack trace is printed and teacherName and teacherImageUrl
            // stay null, but the date fields below are still filled.
            try {
                answeredByObject.setFromJson(new JSONObject(answerBy));
                // First and last name joined by one space, e.g. "A" and "B" give "A B".
                teacherName = answeredByObject.getFirstName() + " " + answeredByObject.getLastName();
                teacherImageUrl = answeredByObject.getProfilePicture();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        JalaliCalendar.YearMonthDate yearMonthDate = JalaliCalendar.gregorianToJalali( date );
        // Epoch milliseconds rendered as HH:mm:ss in the device's default time zone.
        time = new SimpleDateFormat("HH:mm:ss").format(new Date(date));
        if( BaseActivity.selectedLanguage.equals("en") ){
            jalaliDate=yearMonthDate.toString();
        }
        else{
            // For any language other than "en", both strings pass through Utils.formatNumber.
            jalaliDate = Utils.formatNumber( yearMonthDate.toString() );
            time = Utils.formatNumber(time);

        }
    }

}
