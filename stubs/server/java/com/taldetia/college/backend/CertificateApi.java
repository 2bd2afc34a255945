/*
 * Backend stand-in: the certificate test (start page, licence purchase, questions, submit and
 * grade, holder's details, history). The test comes from certificate.json. The licence purchase is
 * a billing stand-in: its bank page takes no payment, so a purchase stays unpaid unless test code
 * has set the user's "licence_paid" flag. Each user's attempts are kept in "certificate_tests".
 */
package com.taldetia.college.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class CertificateApi {

    static final int PAGE_SIZE = 10;

    private final Backend backend;
    private final JSONObject test = (JSONObject) Backend.data("certificate.json");
    /** Licence purchases by id: {id, user (key), package}. */
    private final Map<Long, JSONObject> purchases = new ConcurrentHashMap<>();
    private long nextId = 1;

    private CertificateApi(Backend backend) {
        this.backend = backend;
    }

    static void install(Backend backend) {
        CertificateApi api = new CertificateApi(backend);
        backend.on("GET", "/v1/certificate/start/(-?\\d+)", call -> api.signedIn(call, () -> api.start(call)));
        backend.on("POST", "/v1/payment/licence_package/(\\d+)/(-?\\d+)/buy", call -> api.signedIn(call, () -> api.buy(call)));
        backend.on("GET", "/v1/payment/licence_purchase/(-?\\d+)", call -> api.signedIn(call, () -> api.purchase(call)));
        backend.on("GET", "/v1/payment/licence_ipg/(\\d+)", call -> new Backend.Reply(200,
                "<html><body>Bank stand-in: no payment is taken here.</body></html>".getBytes(), "text/html"));
        backend.on("GET", "/v1/certificate/test/(-?\\d+)/(\\d+)", call -> api.signedIn(call, () -> api.questions(call)));
        backend.on("POST", "/v1/certificate/test/submit", call -> api.signedIn(call, () -> api.submit(call)));
        backend.on("POST", "/v1/certificate/user_info", call -> api.signedIn(call, () -> api.userInfo(call)));
        backend.on("GET", "/v1/certificate/history", call -> api.signedIn(call, () -> api.history(call)));
    }

    private interface Handler {
        Backend.Reply handle() throws Exception;
    }

    private Backend.Reply signedIn(Backend.Call call, Handler handler) throws Exception {
        if (call.user == null) {
            return Backend.Reply.error(401, "not signed in");
        }
        synchronized (call.user) {
            return handler.handle();
        }
    }

    private static JSONArray attempts(JSONObject user) throws JSONException {
        if (!user.has("certificate_tests")) {
            user.put("certificate_tests", new JSONArray());
        }
        return user.getJSONArray("certificate_tests");
    }

    private static JSONObject current(JSONObject user) throws JSONException {
        JSONArray tests = attempts(user);
        for (int i = 0; i < tests.length(); i++) {
            String state = tests.getJSONObject(i).getString("state");
            if (state.equals("not_started") || state.equals("in_progress")) {
                return tests.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean completed(JSONObject attempt) throws JSONException {
        return !attempt.getString("state").equals("not_started") && !attempt.getString("state").equals("in_progress");
    }

    private JSONObject pricedPackage(JSONObject user) throws JSONException {
        JSONArray tests = attempts(user);
        for (int i = 0; i < tests.length(); i++) {
            if (completed(tests.getJSONObject(i))) {
                return test.getJSONObject("retest_package");
            }
        }
        return test.getJSONObject("package");
    }

    /** CERTIFICATE_START: the package to pay, the test under way, the completed tests, the licence. */
    private Backend.Reply start(Backend.Call call) throws JSONException {
        JSONObject user = call.user;
        // a paid licence becomes a new attempt at the level asked for
        if (user.optBoolean("licence_paid") && current(user) == null) {
            user.put("licence_paid", false);
            attempts(user).put(new JSONObject().put("id", nextId++).put("level", Integer.parseInt(call.groups[1]))
                    .put("type", "licence").put("grade", "").put("state", "not_started").put("step", 1)
                    .put("first_step_passed", false).put("second_step_passed", false)
                    .put("used_time", System.currentTimeMillis()).put("answers", new JSONObject()));
        }
        JSONObject reply = new JSONObject().put("package", pricedPackage(user))
                .put("current_test", current(user) == null ? JSONObject.NULL : shown(current(user)));
        String code = call.query.get("code");
        reply.put("message", code == null || code.isEmpty() ? "" : "The discount code " + code + " is not valid.");
        JSONArray passed = new JSONArray();
        JSONObject licence = null;
        JSONArray tests = attempts(user);
        for (int i = 0; i < tests.length(); i++) {
            JSONObject attempt = tests.getJSONObject(i);
            if (completed(attempt)) {
                passed.put(shown(attempt));
            }
            if (!attempt.getString("state").matches("not_started|in_progress|test_completed")) {
                licence = new JSONObject().put("licence_state", attempt.getString("state"))
                        .put("message", "Your details were received; the certificate is being prepared.");
            }
        }
        reply.put("passed_tests", passed).put("registered_licence", licence == null ? JSONObject.NULL : licence);
        return Backend.Reply.ok(reply);
    }

    /** An attempt as the app reads it (the recorded answers stay on the server). */
    private static JSONObject shown(JSONObject attempt) throws JSONException {
        JSONObject copy = new JSONObject(attempt.toString());
        copy.remove("answers");
        return copy;
    }

    /** LICENCE_PURCHASE_PACKAGE: a purchase and the bank page that would take its payment. */
    private Backend.Reply buy(Backend.Call call) throws JSONException {
        long packageId = Long.parseLong(call.groups[1]);
        JSONObject pack = pricedPackage(call.user);
        if (pack.getLong("id") != packageId) {
            return Backend.Reply.error(400, "no such licence package");
        }
        long id = nextId++;
        purchases.put(id, new JSONObject().put("id", id).put("user", call.user.getString("key")).put("package", pack));
        return Backend.Reply.ok(new JSONObject().put("purchase_id", id)
                .put("url", backend.baseUrl() + "/v1/payment/licence_ipg/" + id));
    }

    /** LICENCE_PURCHASE: the purchase's state; the bank stand-in never takes the payment. */
    private Backend.Reply purchase(Backend.Call call) throws JSONException {
        JSONObject purchase = purchases.get(Long.parseLong(call.groups[1]));
        if (purchase == null || !purchase.getString("user").equals(call.user.getString("key"))) {
            return Backend.Reply.error(404, "no such purchase");
        }
        if (call.user.optBoolean("licence_paid") || purchase.optBoolean("paid")) {
            purchase.put("paid", true);
            return Backend.Reply.ok(new JSONObject().put("state", "successful").put("package", purchase.getJSONObject("package")));
        }
        return Backend.Reply.ok(new JSONObject().put("state", "failed_ipg"));
    }

    private JSONArray sets(int step) throws JSONException {
        return test.getJSONObject("steps").getJSONArray(String.valueOf(step));
    }

    /** CERTIFICATE_TEST: the question sets of a step, without their answers, and the time allowed. */
    private Backend.Reply questions(Backend.Call call) throws JSONException {
        JSONObject attempt = current(call.user);
        int step = Integer.parseInt(call.groups[2]);
        if (attempt == null) {
            return Backend.Reply.error(403, "the certificate test is not paid");
        }
        if (step != (attempt.getBoolean("first_step_passed") ? 2 : 1)) {
            return Backend.Reply.error(400, "step " + step + " is not the next step");
        }
        attempt.put("state", "in_progress").put("step", step);
        JSONArray questions = new JSONArray(sets(step).toString());
        for (int i = 0; i < questions.length(); i++) {
            JSONObject set = questions.getJSONObject(i);
            if (!set.getString("audio").isEmpty()) {
                set.put("audio", backend.media(set.getString("audio")));
            }
            JSONArray setQuestions = set.getJSONArray("certificatequestion_set");
            for (int q = 0; q < setQuestions.length(); q++) {
                JSONArray options = setQuestions.getJSONObject(q).getJSONArray("certificateoption_set");
                for (int o = 0; o < options.length(); o++) {
                    options.getJSONObject(o).remove("correct");
                }
            }
        }
        long now = System.currentTimeMillis();
        return Backend.Reply.ok(new JSONObject().put("server_time", now)
                .put("end_time", now + test.getLong("duration_ms")).put("questions", questions));
    }

    /** CERTIFICATE_SUBMIT: records the step's answers; the grade counts the right ones of the steps done. */
    private Backend.Reply submit(Backend.Call call) throws JSONException {
        JSONObject attempt = current(call.user);
        if (attempt == null || !attempt.getString("state").equals("in_progress")
                || attempt.getInt("step") != (attempt.getBoolean("first_step_passed") ? 2 : 1)) {
            return Backend.Reply.error(400, "no test step under way");
        }
        JSONObject answers = attempt.getJSONObject("answers");
        JSONArray sent = new JSONObject(call.body).getJSONArray("answers");
        for (int i = 0; i < sent.length(); i++) {
            answers.put(String.valueOf(sent.getJSONObject(i).getLong("question_id")), sent.getJSONObject(i).getLong("answer_id"));
        }
        int step = attempt.getInt("step");
        int right = 0, total = 0;
        for (int s = 1; s <= step; s++) {
            for (int i = 0; i < sets(s).length(); i++) {
                JSONArray setQuestions = sets(s).getJSONObject(i).getJSONArray("certificatequestion_set");
                for (int q = 0; q < setQuestions.length(); q++) {
                    JSONObject question = setQuestions.getJSONObject(q);
                    JSONArray options = question.getJSONArray("certificateoption_set");
                    total++;
                    for (int o = 0; o < options.length(); o++) {
                        if (options.getJSONObject(o).optBoolean("correct")
                                && answers.optLong(String.valueOf(question.getLong("id")), -1) == options.getJSONObject(o).getLong("id")) {
                            right++;
                        }
                    }
                }
            }
        }
        String grade = grade(right * 100 / total);
        attempt.put("grade", grade).put("used_time", System.currentTimeMillis());
        if (step == 1) {
            attempt.put("first_step_passed", true);
        } else {
            attempt.put("second_step_passed", true).put("state", "test_completed");
        }
        return Backend.Reply.ok(new JSONObject().put("average", grade).put("licence_test_id", attempt.getLong("id")));
    }

    static String grade(int percent) {
        return percent >= 90 ? "A" : percent >= 75 ? "B" : percent >= 60 ? "C" : percent >= 50 ? "D" : percent >= 40 ? "E" : "F";
    }

    /** CERTIFICATE_USER_INFO: the holder's details for the certificate of a passed test. */
    private Backend.Reply userInfo(Backend.Call call) throws JSONException {
        JSONObject attempt = null;
        JSONArray tests = attempts(call.user);
        for (int i = 0; i < tests.length(); i++) {
            if (String.valueOf(tests.getJSONObject(i).getLong("id")).equals(call.param("licence_test_id"))) {
                attempt = tests.getJSONObject(i);
            }
        }
        if (attempt == null || !attempt.getString("state").equals("test_completed") || attempt.getString("grade").equals("F")) {
            return Backend.Reply.error(400, "no passed test to certify");
        }
        JSONObject info = new JSONObject();
        for (String field : new String[]{"first_name", "last_name", "identity_code", "postal_code", "address"}) {
            if (call.param(field) == null || call.param(field).trim().isEmpty()) {
                return Backend.Reply.error(400, field + " is required");
            }
            info.put(field, call.param(field).trim());
        }
        attempt.put("state", "user_info_completed").put("holder", info);
        call.user.put("licence_valid_info", new JSONObject().put("identity_code", info.get("identity_code"))
                .put("first_name", info.get("first_name")).put("last_name", info.get("last_name"))
                .put("identity_card_image", call.form.containsKey("identity_card_image") ? "received" : ""));
        return Backend.Reply.ok(call.user);
    }

    /** CERTIFICATE_HISTORY: the user's attempts, newest first, a page at a time. */
    private Backend.Reply history(Backend.Call call) throws JSONException {
        JSONArray tests = attempts(call.user);
        int page = call.query.containsKey("page") ? Integer.parseInt(call.query.get("page")) : 1;
        JSONArray results = new JSONArray();
        for (int i = tests.length() - 1 - (page - 1) * PAGE_SIZE; i >= 0 && results.length() < PAGE_SIZE; i--) {
            results.put(shown(tests.getJSONObject(i)));
        }
        boolean more = tests.length() > page * PAGE_SIZE;
        return Backend.Reply.ok(new JSONObject().put("results", results)
                .put("next", more ? backend.baseUrl() + "/v1/certificate/history?page=" + (page + 1) : ""));
    }
}
