/*
 * Holds one test item read from a server JSON object, plus helpers that parse an answer's JSON and
 * turn bracketed fill-in text into blanks. getByJson copies the known keys into the fields and
 * keeps the whole object as jsonString. getAnswerJson builds a detached inner Answer from one
 * answer string. calculateQuestions uses getFindAnswers on each line to collect the bracketed
 * words into a map and the blanked lines into a JSON array.
 */
package com.taldetia.college.Data;

import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitTest {
    private long id;
    private String type;
    private int answer;
    private String answers;
    private String text;
    private String image;
    private String jsonString;
    /**
     * Starts at 0 and changes only through setCount; nothing else in the class reads or updates
     * it.
     */
    private int count = 0;
    private boolean hiddenText;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getAnswer() {
        return this.answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getJsonString() {
        return this.jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isHiddenText() {
        return this.hiddenText;
    }

    public void setHiddenText(boolean hiddenText){
        this.hiddenText = hiddenText;
    }

    public enum TypeKeys {
        multiplechoice, matchmaking, dragmatch, unscramble , fillblanks, speaking
        ,speakingAnswer,speakingRepeat, voicemultipleChoice, spelling ,reading
    }


    /**
     * The opt* getters fall back to 0, "" or false for missing keys, so absent fields reset to
     * those defaults. answers is overwritten only when the key holds a non-null value, so an
     * earlier value survives otherwise. Returns this so it can be chained after construction.
     */
    public UnitTest getByJson(JSONObject jUnitTest) {
        id = jUnitTest.optLong(ServerKeys.id.name());
        type = jUnitTest.optString(ServerKeys.type.name());
        image = jUnitTest.optString(ServerKeys.image.name());
        hiddenText = jUnitTest.optBoolean(ServerKeys.hidden_text.name());
        text = jUnitTest.optString(ServerKeys.text.name());
        jsonString = jUnitTest.toString();

        if (!jUnitTest.isNull(ServerKeys.answers.name())) {
            answers = jUnitTest.optString(ServerKeys.answers.name());
        }
        return this;
    }

    public Answer getAnswerJson(String answersJson) {
        Answer answer = new Answer();
        // This if guards the whole try statement, so null or empty input returns an Answer with
        // only its field defaults.
        if (answersJson != null && !answersJson .isEmpty())
        try {
            // Only this constructor can throw; on malformed JSON no field is set and the default
            // Answer is returned after the stack trace prints.
            JSONObject jObject = new JSONObject(answersJson);
            answer.image = jObject.optString(ServerKeys.image.name());
            answer.text = jObject.optString(ServerKeys.text.name()).trim();
            answer.line = jObject.optInt(ServerKeys.line.name());
            answer.index = jObject.optInt(ServerKeys.index.name());
            answer.isCorrect = jObject.optBoolean(ServerKeys.is_correct.name());

            // Whatever Utils.isEmpty treats as empty is stored as "", so callers see a non-null
            // image.
            if (Utils.isEmpty(answer.image))
                answer.image = "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Inner (non-static) class, so each instance needs an enclosing UnitTest; getAnswerJson
     * creates them.
     */
    public class Answer {
        public String text = "";
        public int line;
        public int index;
        public boolean isCorrect;
        public String image = "";
    }

    /**
     * Example: "I [am] here\nWe [are] [not]" puts "0-0"→"am", "1-0"→"are", "1-1"→"not" into
     * questions, and jQuestions gets "I __  here" and "We __  __ ". Keys are line index then
     * bracket index, and existing map entries with the same key are overwritten.
     */
    public void calculateQuestions(String text, Map<String, String> questions, JSONArray jQuestions) throws JSONException {
        String[] qSubStr = text.split("\n");

        for (int i = 0; i < qSubStr.length; i++) {
            String question = qSubStr[i];

            List<String> listAnswer = getFindAnswers(question);

            for (int ii = 0; ii < listAnswer.size(); ii++) {
                questions.put(i + "-" + ii, listAnswer.get(ii).replaceAll("\\[", "").replaceAll("\\]", "").trim());
                // Replaces every bracket on the line in the first pass, so later passes find
                // nothing. Lines without brackets are stored unchanged.
                question = question.replaceAll("\\[.*?\\]", "__ ");
            }
            jQuestions.put(i, question);
        }
    }

    /**
     * The non-greedy pattern makes "[a] b [c]" give "[a]" and "[c]" rather than one span. Matches
     * keep their brackets, and "." never crosses a line break.
     */
    private List<String> getFindAnswers(String text) {
        List<String> matchList = new ArrayList<String>();
        Pattern regex = Pattern.compile("\\[.*?\\]");
        Matcher regexMatcher = regex.matcher(text);
        while (regexMatcher.find()) {
            matchList.add(regexMatcher.group());
        }
        return matchList;
    }

}
