/*
 * Holds one learning session parsed from JSON: its videos, flashcard sets, exercises, grades and
 * open state. parseJson copies the server fields, keeps the whole object as rawJson and records
 * creation and load times supplied by the caller. Some getters parse stored strings on demand,
 * such as the skill grades and the flashcard sets. Two static methods keep a separate map from
 * session id to an open date in shared preferences under the "sessionOpenDate" key, apart from any
 * instance.
 */
package com.taldetia.college.Data;

import android.content.Context;

import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session extends BaseItem {
    private long id;
    public Map<Long, Integer> counts = new HashMap<>();
    private int order;
    private String type;
    private String exercise;
    private JSONArray exercises;
    private String rawJson;
    private String learningVideo;
    /**
     * Defaults to "" and is overwritten only when the server sends a non-null value, unlike
     * learningVideo, which is always overwritten. nativeVideo2 follows the same rule.
     */
    private String learningVideo2 = "";
    private String conversationVideo;
    private String flashcardSet;
    private String grammarFlashcardSet;
    private String nativeVideo;
    private String nativeVideo2 = "";
    private String title;
    private String description;
    private boolean completed;
    private int testGrade;
    private int learningVideoGrade;
    private int learningVideo2Grade;
    private int conversationVideoGrade;
    private String testSkillGrades;
    private long unitId;
    private boolean isOpen;
    private String openDate;
    private long openTimestamp;
    private boolean isPassed;
    private long loadedAt;
    private long createdAt;
    private boolean freeSession = false;
    /**
     * Returns 0 when nothing is stored, when this id has no entry, or when the stored text is not
     * valid JSON.
     */
    public static long getSessionOpenDate(Context context, long id) {
        String jsonString =
                PreferenceHelper.getStringOrDefault(context,
                        "sessionOpenDate", "");
        if (!jsonString.isEmpty()) {
            try {
                JSONObject object = new JSONObject(jsonString);
                return object.optLong(String.valueOf(id));
            } catch (JSONException ignored) {}
        }
        return 0;
    }

    /**
     * Reads, changes and writes back the whole map, so entries for other ids are kept. On an empty
     * store, setSessionOpenDate(ctx, 7, 5000) leaves the text {"7":5000}. If the stored text is
     * malformed, the exception is logged and nothing is written.
     */
    public static void setSessionOpenDate(Context context, long id, long openDate) {
        String jsonString =
                PreferenceHelper.getStringOrDefault(context,
                        "sessionOpenDate", "");
        JSONObject object = new JSONObject();
        try {
            if (!jsonString.isEmpty()) {
                object = new JSONObject(jsonString);
            }
            object.put(String.valueOf(id), openDate);
            PreferenceHelper.setString(context, "sessionOpenDate", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isPassed() {
        return isPassed;
    }

    @Override
    public long getId() {
        return id;
    }

    public int getLearningVideoGrade() {
        return learningVideoGrade;
    }

    public void setLearningVideoGrade(int learningVideoGrade) {
        this.learningVideoGrade = learningVideoGrade;
    }

    public int getConversationVideoGrade() {
        return conversationVideoGrade;
    }

    public void setConversationVideoGrade(int conversationVideoGrade) {
        this.conversationVideoGrade = conversationVideoGrade;
    }

    public int getOrder() {
        return order;
    }

    public String getType() {
        return type;
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getLearningVideo() {
        return learningVideo;
    }

    public String getConversationVideo() {
        return conversationVideo;
    }

    public String getFlashcardSet() {
        return flashcardSet;
    }

    public String getNativeVideo() {
        return nativeVideo;
    }

    public String getTitle() {
        return title;
    }

    public int getTestGrade() {
        return testGrade;
    }

    public JSONArray getExercises() {
        return exercises;
    }

    public String getGrammarFlashcardSet() {
        return grammarFlashcardSet;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public long getOpenTimestamp() {
        return openTimestamp;
    }

    public long getLoadedAt() {
        return loadedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getLearningVideo2() {
        return learningVideo2;
    }

    public int getLearningVideo2Grade() {
        return learningVideo2Grade;
    }

    public void setLearningVideo2Grade(int learningVideo2Grade) {
        this.learningVideo2Grade = learningVideo2Grade;
    }

    /**
     * Parses testSkillGrades on every call and returns a new object. An empty or malformed string
     * gives a SkillGrades with every grade 0.
     */
    public SkillGrades getTestSkillGrades() {
        try {
            return new SkillGrades()
                    .parseJson(new JSONObject(testSkillGrades));
        } catch (JSONException ignored) {}
        return new SkillGrades();
    }

    /**
     * which is an index into the exercise array. The method returns 0 when there is no array or
     * when which is past its end.
     */
    public long getExerciseId(int which) {
        if (exercises != null && exercises.length() > which) {
            return exercises.optJSONObject(which)
                    .optLong(ResponseField.id.name());
        }
        return 0;
    }

    /**
     * flashcardSet is kept as text, so it is parsed on every call. Anything that is not a
     * non-empty JSON array counts as having no flashcards. hasGrammarFlashcards works the same way
     * on grammarFlashcardSet.
     */
    public boolean hasFlashcards() {
        try {
            JSONArray flashcardsArray = new JSONArray(flashcardSet);
            return flashcardsArray.length() > 0;
        } catch (JSONException ignored) {}
        return false;
    }

    public boolean hasGrammarFlashcards() {
        try {
            JSONArray flashcardsArray = new JSONArray(grammarFlashcardSet);
            return flashcardsArray.length() > 0;
        } catch (JSONException ignored) {}
        return false;
    }

    public String getNativeVideo2() {
        return nativeVideo2;
    }

    public boolean isFreeSession() {
        return freeSession;
    }

    /**
     * createdAt and loadedAt are stored as given, not read from JSON. Fields read with a plain
     * optString, optInt or optBoolean become "", 0 or false when their key is absent. The fields
     * guarded by isNull checks keep their earlier values instead.
     */
    public Session parseJson(JSONObject object, long createdAt, long loadedAt) {
        id = object.optLong(ResponseField.id.name());
        order = object.optInt(ResponseField.order.name());
        exercise = object.optString(ResponseField.exercise.name());
        // Reads the same key as exercise: exercise keeps it as text, while this keeps it as an
        // array, which is null when the value is not an array.
        exercises = object.optJSONArray(ResponseField.exercise.name());
        unitId = object.optLong(ResponseField.unit.name());
        learningVideo = object.optString(ResponseField.learning_video.name());
        if (!object.isNull(ResponseField.learning_video_2.name())) {
            learningVideo2 =
                    object.optString(ResponseField.learning_video_2.name());
        }
        conversationVideo =
                object.optString(ResponseField.conversation_video.name());
        rawJson = object.toString();
        flashcardSet = object.optString(ResponseField.flashcard_set.name());
        grammarFlashcardSet =
                object.optString(ResponseField.grammarflashcard_set.name());
        nativeVideo = object.optString(ResponseField.native_video.name());
        if (!object.isNull(ResponseField.native_video_2.name())) {
            nativeVideo2 =
                    object.optString(ResponseField.native_video_2.name());
        }
        type = object.optString(ResponseField.type.name());
        title = object.optString(ResponseField.title.name());
        description =
                object.optString(ResponseField.description.name());
        completed = object.optBoolean(ResponseField.completed.name());
        testGrade = object.optInt(ResponseField.test_grade.name());
        learningVideoGrade =
                object.optInt(ResponseField.learning_video_grade.name());
        if (!object.isNull(ResponseField.learning_video_2_grade.name())) {
            learningVideo2Grade =
                    object.optInt(ResponseField.learning_video_2_grade.name());
        }
        conversationVideoGrade =
                object.optInt(ResponseField.conversation_video_grade.name());
        testSkillGrades =
                object.optString(ResponseField.test_skill_grades.name());
        isOpen = object.optBoolean(ResponseField.is_open.name());
        openDate = object.optString(ResponseField.open_date.name());
        openTimestamp = object.optLong(ResponseField.open_timestamp.name());
        this.loadedAt = loadedAt;
        this.createdAt = createdAt;
        isPassed = object.optBoolean(ResponseField.is_passed.name());
        freeSession =
                object.optBoolean(ResponseField.is_free_session.name());
        // This check must stay after the open_timestamp read. When open_date is absent or null, it
        // overrides any timestamp with -1, which getOpenTimestamp then returns.
        if (object.isNull(ResponseField.open_date.name())) {
            openTimestamp = -1;
        }
        return this;
    }
}
