/*
 * Backend stand-in: the members' endpoints of the start (guest login, static texts, push reports).
 */
package com.taldetia.college.backend;

import org.json.JSONObject;

class MembersApi {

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
        // PUSH_OPENED / PUSH_DELIVERED / PUSH_TOKEN {token, ...}: recorded in the call log
        backend.on("POST", "/v1/push_notification/(opened|delivered|token)", call ->
                Backend.Reply.ok(new JSONObject().put("status", "ok")));
    }
}
