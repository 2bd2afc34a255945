/*
 * Backend stand-in: the members' endpoints of the start (guest login, static texts, push reports).
 */
package com.taldetia.college.backend;

class MembersApi {

    /** The profile fields a user may set (MY_PROFILE POST). */
    static final String[] PROFILE_FIELDS = {"first_name", "last_name", "email", "state", "city", "is_rural",
            "birth_year", "gender", "education_level"};

    static void install(Backend backend) {
        // LOGIN_GUEST {device_id, campaign}: a new guest user with a key, as a flat user object
        backend.on("POST", "/v1/members/login_guest", call -> {
            if (call.param("device_id") == null) {
                return Backend.Reply.error(400, "device_id is required");
            }
            return Backend.Reply.ok(backend.newUser(true));
        });
        // STATIC_TEXT: the server-side translations, by language
        backend.on("GET", "/v1/utils/static_text", call -> Backend.Reply.ok(Backend.data("static_text.json")));
        // MY_PROFILE: GET returns the signed-in user; POST stores the fields sent and returns it
        backend.on("*", "/v1/members/my_profile", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            if (call.method.equals("POST")) {
                for (String field : PROFILE_FIELDS) {
                    if (call.form.containsKey(field)) {
                        call.user.put(field, field.equals("is_rural") ? Boolean.parseBoolean(call.form.get(field)) : call.form.get(field));
                    }
                }
                // the multipart upload of the avatar
                if ("file".equals(call.form.get("profile_picture"))) {
                    call.user.put("profile_picture", AccountApi.storePicture(backend, call));
                }
            }
            return Backend.Reply.ok(call.user);
        });
        // PUSH_TOKEN {token, android_id} keeps the token, with its user when signed in; PUSH_OPENED /
        // PUSH_DELIVERED {token, push_message} are kept on that token
        backend.on("POST", "/v1/push_notification/(opened|delivered|token)", call -> {
            AccountApi.recordPush(call);
            return Backend.Reply.ok(Backend.object("status", "ok"));
        });
    }
}
