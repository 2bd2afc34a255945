/*
 * Backend stand-in: the exercise tests. tests.json lists each test by id (the ids the sessions of
 * lessons.json point at, and 1115, a speaking page alone that only the tests open) with the
 * questions it asks, taken from a pool holding one question of each
 * exercise type; their picture and sound are served from media/. TEST_GRADE grades the answers
 * sent (correct ones over the questions of the test) and keeps each user's best grade per test in
 * the user's "test_grades" ({test id: grade}), which the lesson and progress replies read, and
 * the day each test was first passed in "test_passed_days" ({test id: "yyyy-MM-dd"}).
 */
package com.taldetia.college.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class ExerciseApi {

    static void install(Backend backend) {
        // TEST_DETAIL: {"test": {"id", "questions": [{id, type, text, image, audio, hidden_text, answers}]}}
        backend.on("GET", "/v2/lesson/test/(\\d+)/detail", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONArray questions = questions(backend, call.groups[1]);
            return questions == null ? Backend.Reply.error(404, "no such test") : Backend.Reply.ok(new JSONObject()
                    .put("test", new JSONObject().put("id", Long.parseLong(call.groups[1])).put("questions", questions)));
        });
        // TEST_GRADE {"answers": [{question_id, grade: correct|wrong|passed}]}: {"grade", "msg"}
        backend.on("POST", "/v1/lesson/test/(\\d+)/grade", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            String test = call.groups[1];
            JSONArray questions = questions(backend, test);
            if (questions == null) {
                return Backend.Reply.error(404, "no such test");
            }
            Set<Long> unanswered = new HashSet<>();
            for (int i = 0; i < questions.length(); i++) {
                unanswered.add(questions.getJSONObject(i).getLong("id"));
            }
            int correct = 0;
            JSONArray answers = new JSONObject(call.body).optJSONArray("answers");
            for (int i = 0; answers != null && i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                // each question of the test counts once
                if (unanswered.remove(answer.optLong("question_id")) && "correct".equals(answer.optString("grade"))) {
                    correct++;
                }
            }
            int grade = Math.round(100f * correct / questions.length());
            synchronized (call.user) {
                JSONObject grades = call.user.optJSONObject("test_grades");
                if (grades == null) {
                    call.user.put("test_grades", grades = new JSONObject());
                }
                grades.put(test, Math.max(grade, grades.optInt(test)));
                // the day each test was first passed, for the progress calendar (AccountApi)
                JSONObject passedDays = call.user.optJSONObject("test_passed_days");
                if (passedDays == null) {
                    call.user.put("test_passed_days", passedDays = new JSONObject());
                }
                if (grade >= 50 && !passedDays.has(test)) {
                    passedDays.put(test, new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()));
                }
            }
            return Backend.Reply.ok(new JSONObject().put("grade", grade)
                    .put("msg", correct + " of " + questions.length() + " right: your grade is " + grade + "."));
        });
    }

    /** The questions of a test as the app reads them (ids made unique: test id * 100 + pool id), or null. */
    static JSONArray questions(Backend backend, String test) throws Exception {
        JSONObject data = (JSONObject) Backend.data("tests.json");
        JSONArray ids = data.getJSONObject("tests").optJSONArray(test);
        if (ids == null) {
            return null;
        }
        JSONArray pool = data.getJSONArray("questions"), questions = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            for (int j = 0; j < pool.length(); j++) {
                JSONObject question = pool.getJSONObject(j);
                if (question.getInt("id") == ids.getInt(i)) {
                    question.put("id", Long.parseLong(test) * 100 + question.getInt("id"));
                    for (String media : new String[]{"image", "audio"}) {
                        if (!question.optString(media).isEmpty()) {
                            question.put(media, backend.media(question.getString(media)));
                        }
                    }
                    questions.put(question);
                }
            }
        }
        return questions;
    }
}
