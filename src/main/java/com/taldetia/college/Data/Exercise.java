/*
 * Holds one exercise parsed from JSON and turns its answer data into forms a screen can use.
 * parseJson copies the exercise's fields and keeps the whole object as rawJson. parseAnswer reads
 * a single answer from a JSON string into an Answer. fillBlanks splits fill-in text into lines,
 * records each bracketed answer by its position and writes the lines back with the blanks marked,
 * using extractBlanks to find the brackets.
 */
package com.taldetia.college.Data;

import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exercise {
    private long id;
    private String type;
    private String audio;
    private String image;
    private String text;
    private String answers;
    private int level;
    private int index;
    private boolean hiddenText;
    private String rawJson;

    public String getAudio() {
        return audio;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getAnswers() {
        return answers;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public String getRawJson() {
        return rawJson;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isHiddenText() {
        return hiddenText;
    }

    public Answer parseAnswer(String json) {
        Answer answer = new Answer();
        if (json != null && !json.isEmpty()) {
            JSONObject answerJson;
            try {
                answerJson = new JSONObject(json);
                answer.image =
                        answerJson.optString(ResponseField.image.name());
                answer.text =
                        answerJson.optString(ResponseField.text.name())
                                .trim();
                answer.line =
                        answerJson.optInt(ResponseField.line.name());
                answer.position =
                        answerJson.optInt(ResponseField.index.name());
                answer.correct =
                        answerJson.optBoolean(ResponseField.is_correct.name());
                if (CommonUtils.isNullOrEmpty(answer.image)) {
                    answer.image = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return answer;
    }

    /**
     * Overwrites each field except level and index, which only their setters change, and returns
     * this so the call can be chained.
     */
    public Exercise parseJson(JSONObject jsonObject) {
        id = jsonObject.optLong(ResponseField.id.name());
        type = jsonObject.optString(ResponseField.type.name());
        image = jsonObject.optString(ResponseField.image.name());
        hiddenText =
                jsonObject.optBoolean(ResponseField.hidden_text.name());
        text = jsonObject.optString(ResponseField.text.name());
        audio = jsonObject.optString(ResponseField.audio.name());
        rawJson = jsonObject.toString();
        // answers is set only when the key is present and not JSON null. Otherwise it keeps its
        // earlier value, which is null on a new Exercise.
        if (!jsonObject.isNull(ResponseField.answers.name())) {
            answers = jsonObject.optString(ResponseField.answers.name());
        }
        return this;
    }

    /**
     * Stores each bracketed answer under "line-index" and puts every line,
     * with its blanks replaced by "__ ", into the given array.
     */
    public void fillBlanks(String answerText, Map<String, String> correctAnswers,
                           JSONArray questionLines) throws JSONException {
        String[] lines = answerText.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            List<String> lineCorrectAnswers = extractBlanks(line);
            for (int j = 0; j < lineCorrectAnswers.size(); j++) {
                // Every square bracket is stripped and the rest is trimmed, so "[ am ]" is stored
                // as "am".
                correctAnswers.put(
                        i + "-" + j,
                        lineCorrectAnswers.get(j)
                                .replaceAll("\\[", "")
                                .replaceAll("\\]", "").trim());
                // The regex replaces every blank in the line at once. The first pass does the work
                // and later passes find nothing left. A line with no brackets is stored unchanged.
                line = line.replaceAll("\\[.*?\\]", "__ ");
            }
            questionLines.put(i, line);
        }
    }

    public enum ExerciseType {
        multiplechoice,
        matchmaking,
        dragmatch,
        unscramble,
        fillblanks,
        speaking,
        speakingAnswer,
        speakingRepeat,
        voicemultipleChoice,
        spelling,
        reading,
        listening,
        multiple_answer
    }

    private List<String> extractBlanks(String line) {
        List<String> founds = new ArrayList<>();
        // The match is non-greedy, so "[a] b [c]" yields two matches, "[a]" and "[c]", rather than
        // one span. Each match keeps its brackets.
        Pattern pattern = Pattern.compile("\\[.*?\\]");
        Matcher m = pattern.matcher(line);
        while (m.find()) {
            founds.add(m.group());
        }
        return founds;
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing Exercise, as in parseAnswer.
     * parseAnswer never sets flagged, so it stays false unless a caller changes it.
     */
    public class Answer {
        public String text = "";
        public String image = "";
        public int position;
        public boolean correct;
        public boolean flagged;
        public int line;
    }
}
