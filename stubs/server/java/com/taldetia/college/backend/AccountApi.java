/*
 * Backend stand-in: the account area. Payment history (the user's successful purchases of
 * AuthApi), discount codes given to the user, the uploaded profile picture, the progress chart
 * computed from the grades, visits and passed sessions that LessonsApi and ExerciseApi stored on
 * the user, the questions to the teacher (tickets) with their messages, push tokens and their reports.
 */
package com.taldetia.college.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AccountApi {

    /** Tickets by id: {id, key, unit{id, title}, unread, ticketmessage_set[]}. */
    public static final Map<Long, JSONObject> tickets = new ConcurrentHashMap<>();
    /** Uploaded profile pictures by user id. */
    static final Map<Long, byte[]> pictures = new ConcurrentHashMap<>();
    /** Push tokens that PUSH_TOKEN sent: {android_id, user (key, when signed in), push_delivered[], push_opened[]}. */
    public static final Map<String, JSONObject> pushTokens = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(1);

    static void install(Backend backend) {
        // PAYMENT_HISTORY: the user's successful purchases, newest first, with their packages
        backend.on("GET", "/v2/payment/history", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONArray orders = new JSONArray();
            JSONArray packages = ((JSONObject) Backend.data("auth.json")).getJSONArray("packages");
            for (JSONObject purchase : AuthApi.purchases.values()) {
                if (!purchase.getString("key").equals(call.user.getString("key")) || !purchase.getString("state").equals("successful")) {
                    continue;
                }
                if (!purchase.has("create_date")) {
                    purchase.put("create_date", System.currentTimeMillis());
                }
                JSONObject pkg = purchase.getJSONObject("package");
                for (int i = 0; i < packages.length(); i++) {
                    if (packages.getJSONObject(i).getLong("id") == pkg.getLong("id")) {
                        pkg = packages.getJSONObject(i);
                    }
                }
                orders.put(new JSONObject().put("id", purchase.getLong("id")).put("create_date", purchase.getLong("create_date"))
                        .put("type", "ipg").put("price", purchase.getJSONObject("package").getLong("price")).put("package", pkg));
            }
            JSONArray newestFirst = new JSONArray();
            for (int i = orders.length() - 1; i >= 0; i--) {
                newestFirst.put(orders.get(i));
            }
            return Backend.Reply.ok(newestFirst);
        });
        // DISCOUNT_CODES: the codes given to the user (user "discount_codes"), in one page
        backend.on("GET", "/v1/discounts/my_codes", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            return Backend.Reply.ok(new JSONObject().put("results", codes(call.user)).put("next", JSONObject.NULL));
        });
        // MY_PROFILE_PICTURE: DELETE removes the picture; GET .../<user id>.jpg serves an upload
        backend.on("DELETE", "/v1/members/my_profile/pp", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            pictures.remove(call.user.getLong("user_id"));
            call.user.put("profile_picture", "");
            return Backend.Reply.ok(new JSONObject().put("status", "ok"));
        });
        backend.on("GET", "/v1/members/my_profile/pp/(\\d+)\\.jpg", call -> {
            byte[] picture = pictures.get(Long.parseLong(call.groups[1]));
            return picture == null ? Backend.Reply.error(404, "no picture") : new Backend.Reply(200, picture, "image/jpeg");
        });
        // DEVELOPMENT_CHART /level/N: unit grades, visited days and passed sessions, skills
        backend.on("GET", "/v1/lesson/chart/development/level/(-?\\d+)", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONObject level = LessonsApi.level(call.groups[1]);
            if (level == null) {
                return Backend.Reply.error(404, "no such level");
            }
            return Backend.Reply.ok(developmentChart(call.user, level));
        });
        // TICKETS: the user's tickets, newest first
        backend.on("GET", "/v2/ticket", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONArray results = new JSONArray();
            for (long id = nextId.get(); id > 0; id--) {
                JSONObject ticket = tickets.get(id);
                if (ticket != null && ticket.getString("key").equals(call.user.getString("key"))) {
                    results.put(shown(ticket));
                }
            }
            return Backend.Reply.ok(new JSONObject().put("results", results).put("next", JSONObject.NULL));
        });
        // TICKET_CREATE {unit_id, first_message_text}: a question costs one credit unless premium
        backend.on("POST", "/v1/ticket/create", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            String text = call.param("first_message_text");
            if (text == null || text.isEmpty()) {
                return Backend.Reply.error(400, "the message is empty");
            }
            if (!call.user.optBoolean("is_premium")) {
                if (call.user.optInt("credit") <= 0) {
                    return Backend.Reply.error(402, "no credit");
                }
                call.user.put("credit", call.user.optInt("credit") - 1);
            }
            long unitId = Long.parseLong(call.param("unit_id"));
            long id = nextId.getAndIncrement();
            JSONObject ticket = new JSONObject().put("id", id).put("key", call.user.getString("key")).put("unread", false)
                    .put("unit", new JSONObject().put("id", unitId).put("title", unitTitle(unitId)))
                    .put("ticketmessage_set", new JSONArray());
            addMessage(ticket, text, true, "");
            tickets.put(id, ticket);
            return Backend.Reply.ok(new JSONObject().put("ticket", id));
        });
        // TICKET_REPLY {unit_id, text}
        backend.on("POST", "/v1/ticket/(\\d+)/reply", call -> {
            JSONObject ticket = ticketOf(call);
            String text = call.param("text");
            if (ticket == null) {
                return Backend.Reply.error(404, "no such ticket");
            }
            if (text == null || text.isEmpty()) {
                return Backend.Reply.error(400, "the message is empty");
            }
            addMessage(ticket, text, true, "");
            return Backend.Reply.ok(new JSONObject().put("status", "ok"));
        });
        // TICKET_DETAIL: the messages; the ticket is read from now on
        backend.on("GET", "/v1/ticket/(\\d+)", call -> {
            JSONObject ticket = ticketOf(call);
            if (ticket == null) {
                return Backend.Reply.error(404, "no such ticket");
            }
            ticket.put("unread", false);
            return Backend.Reply.ok(new JSONObject().put("ticketmessage_set", ticket.getJSONArray("ticketmessage_set")));
        });
    }

    /**
     * The chart of a level from the user's stored state: each unit's grade is the mean of its graded
     * tests ("test_grades"), a day is visited when in "visit_days" and has a passed session when a
     * session's first test was first passed then ("test_passed_days"), dates in the Persian
     * calendar; a skill is the mean grade of the graded tests asking questions of that skill.
     */
    static JSONObject developmentChart(JSONObject user, JSONObject level) throws Exception {
        JSONObject grades = user.optJSONObject("test_grades");
        JSONObject passedDays = user.optJSONObject("test_passed_days");
        JSONObject data = (JSONObject) Backend.data("tests.json");
        JSONArray successes = new JSONArray();
        JSONObject calendar = new JSONObject();
        int[] skillSum = new int[SKILLS.length], skillCount = new int[SKILLS.length];
        JSONArray units = level.getJSONArray("units");
        for (int u = 0; u < units.length(); u++) {
            JSONArray sessions = units.getJSONObject(u).getJSONArray("sessions");
            int sum = 0, count = 0;
            for (int i = 0; i < sessions.length(); i++) {
                JSONArray tests = sessions.getJSONObject(i).getJSONArray("exercise");
                for (int t = 0; t < tests.length(); t++) {
                    String test = String.valueOf(tests.getJSONObject(t).getLong("id"));
                    if (grades == null || !grades.has(test)) {
                        continue;
                    }
                    int grade = grades.getInt(test);
                    sum += grade;
                    count++;
                    for (int k = 0; k < SKILLS.length; k++) {
                        if (asks(data, test, SKILLS[k])) {
                            skillSum[k] += grade;
                            skillCount[k]++;
                        }
                    }
                    if (t == 0 && passedDays != null && passedDays.has(test)) {
                        day(calendar, passedDays.getString(test)).put("passed_session", true);
                    }
                }
            }
            if (count > 0) {
                successes.put(new JSONObject().put("unit_order", u + 1).put("grade", sum / count));
            }
        }
        JSONArray visits = user.optJSONArray("visit_days");
        for (int i = 0; visits != null && i < visits.length(); i++) {
            day(calendar, visits.getString(i)).put("visited_app", true);
        }
        JSONArray days = new JSONArray();
        for (Iterator<String> keys = calendar.keys(); keys.hasNext(); ) {
            days.put(calendar.getJSONObject(keys.next()));
        }
        JSONObject skills = new JSONObject();
        for (int k = 0; k < SKILLS.length; k++) {
            skills.put(SKILLS[k], skillCount[k] == 0 ? 0 : skillSum[k] / skillCount[k]);
        }
        return new JSONObject().put("successes", successes).put("calendar", days).put("skills", skills);
    }

    /** The skills and the exercise types that practise them. */
    static final String[] SKILLS = {"listening", "reading", "writing", "speaking"};
    static final String[][] SKILL_TYPES = {{"listening"}, {"reading", "multiplechoice", "multiple_answer", "matchmaking", "dragmatch"},
            {"fillblanks", "spelling", "unscramble"}, {"speaking"}};

    private static boolean asks(JSONObject data, String test, String skill) throws Exception {
        JSONArray ids = data.getJSONObject("tests").optJSONArray(test);
        JSONArray pool = data.getJSONArray("questions");
        List<String> types = Arrays.asList(SKILL_TYPES[Arrays.asList(SKILLS).indexOf(skill)]);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (int j = 0; j < pool.length(); j++) {
                if (pool.getJSONObject(j).getInt("id") == ids.getInt(i) && types.contains(pool.getJSONObject(j).getString("type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The calendar entry of a Gregorian "yyyy-MM-dd", keyed by its Persian date. */
    private static JSONObject day(JSONObject calendar, String gregorian) throws Exception {
        String jalali = jalali(LocalDate.parse(gregorian));
        if (!calendar.has(jalali)) {
            calendar.put(jalali, new JSONObject().put("date_jalali", jalali).put("visited_app", false).put("passed_session", false));
        }
        return calendar.getJSONObject(jalali);
    }

    /** A Gregorian date as "yyyy-MM-dd" of the Persian calendar (33-year arithmetic leap rule). */
    public static String jalali(LocalDate date) {
        long day = date.toEpochDay();
        int year = 1400;
        long nowruz = LocalDate.of(2021, 3, 21).toEpochDay();
        while (day < nowruz) {
            year--;
            nowruz -= leap(year) ? 366 : 365;
        }
        while (day >= nowruz + (leap(year) ? 366 : 365)) {
            nowruz += leap(year) ? 366 : 365;
            year++;
        }
        int d = (int) (day - nowruz);
        int month = d < 186 ? d / 31 + 1 : (d - 186) / 30 + 7;
        int dayOfMonth = d < 186 ? d % 31 + 1 : (d - 186) % 30 + 1;
        return String.format(Locale.US, "%d-%02d-%02d", year, month, dayOfMonth);
    }

    private static boolean leap(int year) {
        return (25 * year + 11) % 33 < 8;
    }

    /** A teacher's answer to a ticket, with an audio file when withAudio: the ticket becomes unread. */
    public static void answer(Backend backend, long ticketId, String text, boolean withAudio) throws Exception {
        JSONObject ticket = tickets.get(ticketId);
        JSONObject teacher = new JSONObject(LessonsApi.lessons().getJSONObject("support").toString());
        MediaApi.resolve(backend, teacher, "profile_picture");
        addMessage(ticket, text, false, withAudio ? backend.media("teacher_answer.wav") : "").put("answered_by", teacher);
        ticket.put("unread", true);
    }

    /** Gives the user a discount code (state not_used), counted in unused_discount_code_count. */
    public static void giveCode(JSONObject user, String code, String title, long amount, long expireDate) throws Exception {
        codes(user).put(new JSONObject().put("state", "not_used").put("used_time", 0)
                .put("discount_code", new JSONObject().put("code", code).put("title", title).put("type", "discount")
                        .put("discount_amount", amount).put("expire_date", expireDate).put("for_licence", false)));
        user.put("unused_discount_code_count", user.optInt("unused_discount_code_count") + 1);
    }

    /** Stores the profile_picture file of a multipart MY_PROFILE call and returns its URL. */
    static String storePicture(Backend backend, Backend.Call call) throws Exception {
        String body = new String(call.raw, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"profile_picture\"");
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n--", start);
        byte[] picture = new byte[end - start];
        System.arraycopy(call.raw, start, picture, 0, picture.length);
        long userId = call.user.getLong("user_id");
        pictures.put(userId, picture);
        return backend.baseUrl() + "/v1/members/my_profile/pp/" + userId + ".jpg";
    }

    /**
     * PUSH_TOKEN keeps the token with its android_id, and its user's key when signed in; PUSH_DELIVERED
     * and PUSH_OPENED add the push_message id to "push_delivered" / "push_opened" of that token.
     */
    static synchronized void recordPush(Backend.Call call) throws Exception {
        String token = call.param("token");
        if (call.groups[1].equals("token")) {
            JSONObject known = pushTokens.get(token);
            JSONObject entry = known != null ? known : new JSONObject().put("push_delivered", new JSONArray()).put("push_opened", new JSONArray());
            entry.put("android_id", call.param("android_id"));
            if (call.user != null) {
                entry.put("user", call.user.getString("key"));
            }
            pushTokens.put(token, entry);
            return;
        }
        JSONObject entry = token == null ? null : pushTokens.get(token);
        if (entry != null) {
            entry.getJSONArray("push_" + call.groups[1]).put(call.param("push_message"));
        }
    }

    private static JSONArray codes(JSONObject user) throws Exception {
        if (!user.has("discount_codes")) {
            user.put("discount_codes", new JSONArray());
        }
        return user.getJSONArray("discount_codes");
    }

    private static JSONObject ticketOf(Backend.Call call) throws Exception {
        JSONObject ticket = tickets.get(Long.parseLong(call.groups[1]));
        return ticket == null || call.user == null || !ticket.getString("key").equals(call.user.getString("key")) ? null : ticket;
    }

    /** The ticket as the app reads it (without the owner's key). */
    private static JSONObject shown(JSONObject ticket) throws Exception {
        JSONObject shown = new JSONObject(ticket.toString());
        shown.remove("key");
        return shown;
    }

    private static JSONObject addMessage(JSONObject ticket, String text, boolean student, String audio) throws Exception {
        JSONObject message = new JSONObject().put("id", nextId.getAndIncrement()).put("text", text)
                .put("time", System.currentTimeMillis()).put("is_student", student).put("audio", audio);
        ticket.getJSONArray("ticketmessage_set").put(message);
        return message;
    }

    private static String unitTitle(long unitId) throws Exception {
        JSONArray levels = LessonsApi.lessons().getJSONArray("levels");
        for (int l = 0; l < levels.length(); l++) {
            JSONArray units = levels.getJSONObject(l).getJSONArray("units");
            for (int i = 0; i < units.length(); i++) {
                if (units.getJSONObject(i).getLong("id") == unitId) {
                    return units.getJSONObject(i).getString("title");
                }
            }
        }
        return "";
    }
}
