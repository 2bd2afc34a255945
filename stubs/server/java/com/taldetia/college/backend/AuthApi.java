/*
 * Backend stand-in: sign-up and payment. A phone sign-up sends a code through the SMS stand-in
 * (it prints "SMS to <phone>: <code>") and LOGIN checks it, turning the guest who asked into a
 * confirmed user. Packages come from auth.json. Billing never takes money: the stand-in bank page,
 * the purchase state, the operator pin, the store's verify and make-premium leave the user unpaid;
 * only test code may mark a purchase successful or a user premium.
 */
package com.taldetia.college.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AuthApi {

    /** The last code the SMS stand-in sent, by phone number. */
    public static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Purchases by id: {id, key, state, package{id, name, price}}. */
    public static final Map<Long, JSONObject> purchases = new ConcurrentHashMap<>();
    /** The key of the guest who asked for a code, by phone number. */
    private static final Map<String, String> askedBy = new ConcurrentHashMap<>();
    private static final AtomicLong nextPurchaseId = new AtomicLong(1);
    private static final SecureRandom random = new SecureRandom();

    static void install(Backend backend) {
        // REQUEST_SMS {phone_number, preferred_gateway, campaign}: a new code, sent by the SMS stand-in
        backend.on("POST", "/v1/members/request_sms", call -> {
            String phone = call.param("phone_number");
            if (phone == null || !phone.matches("09\\d{9}")) {
                return Backend.Reply.error(400, "invalid phone number");
            }
            String code = String.valueOf(10000 + random.nextInt(90000));
            smsCodes.put(phone, code);
            if (call.user != null) {
                askedBy.put(phone, call.user.getString("key"));
            }
            System.out.println("SMS to " + phone + ": " + code);
            return Backend.Reply.ok(new JSONObject().put("short_codes", new JSONArray().put("30001234")));
        });
        // LOGIN {phone_number, pass_code}: the user of that phone, confirmed, with its key
        backend.on("POST", "/v1/members/login", call -> {
            String phone = call.param("phone_number");
            String code = call.param("pass_code");
            if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
                return Backend.Reply.error(400, "wrong code");
            }
            smsCodes.remove(phone);
            JSONObject user = null;
            for (JSONObject known : backend.users.values()) {
                if (known.optBoolean("confirmed") && phone.equals(known.optString("phone_number"))) {
                    user = known;
                }
            }
            String guestKey = askedBy.remove(phone);
            if (user == null) {
                user = guestKey != null && backend.users.containsKey(guestKey) ? backend.users.get(guestKey) : backend.newUser(false);
            }
            user.put("confirmed", true).put("phone_number", phone);
            return Backend.Reply.ok(new JSONObject(user.toString()).put("capabilities",
                    new JSONObject().put("google_accepted", true).put("demographic", true)));
        });
        // LOGOUT {token}: the key stops being valid
        backend.on("POST", "/v1/members/logout", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            backend.users.remove(call.user.getString("key"));
            return Backend.Reply.ok(new JSONObject().put("status", "ok"));
        });
        // MAKE_PREMIUM: the operator does not charge here, so the user stays unpaid
        backend.on("POST", "/v1/members/make_premium", call ->
                Backend.Reply.error(call.user == null ? 401 : 402, "operator billing is not available"));
        // REQUEST_MCI_PIN: the operator's pin goes out through the SMS stand-in
        backend.on("POST", "/v1/members/request_mci_pin", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            System.out.println("SMS to " + call.user.optString("phone_number") + ": " + (10000 + random.nextInt(90000)));
            return Backend.Reply.ok(new JSONObject().put("status", "sent"));
        });
        // VERIFY_MCI_PIN: the operator never confirms a charge
        backend.on("POST", "/v1/members/verify_mci_pin", call ->
                Backend.Reply.error(call.user == null ? 401 : 402, "the operator made no charge"));
        // PACKAGES [code] and PACKAGE_LIST of a store: the packages, with a code's discount applied
        backend.on("GET", "/v2/(payment|\\w+)/package", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONObject data = (JSONObject) Backend.data("auth.json");
            JSONArray list = data.getJSONArray("packages");
            JSONObject reply = new JSONObject().put("banner", backend.media(data.getString("banner")))
                    .put("message", "").put("code_type", "").put("code_verified", false);
            String code = call.query.get("code");
            if (code != null) {
                JSONObject discount = data.getJSONObject("codes").optJSONObject(code);
                reply.put("code_verified", discount != null)
                        .put("code_type", discount == null ? "discount" : discount.getString("type"))
                        .put("message", discount == null ? "The code is not valid" : discount.getString("message"));
                for (int i = 0; discount != null && i < list.length(); i++) {
                    JSONObject pkg = list.getJSONObject(i);
                    pkg.put("new_price", price(pkg, discount));
                }
            }
            return Backend.Reply.ok(reply.put("list", list));
        });
        // BUY_PACKAGE {purchase_id, discount_code}: a new purchase and the stand-in bank's page for it
        backend.on("POST", "/v2/payment/package/(\\d+)/buy", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONObject pkg = findPackage(Long.parseLong(call.groups[1]));
            if (pkg == null) {
                return Backend.Reply.error(404, "no such package");
            }
            long id = nextPurchaseId.getAndIncrement();
            purchases.put(id, new JSONObject().put("id", id).put("key", call.user.getString("key")).put("state", "before_ipg")
                    .put("package", new JSONObject().put("id", pkg.getLong("id")).put("name", pkg.getString("name"))
                            .put("price", price(pkg, discount(call.param("discount_code"))))));
            return Backend.Reply.ok(new JSONObject().put("url", backend.baseUrl() + "/bank/" + id).put("purchase_id", id));
        });
        // The stand-in bank's page: it takes no payment, so the purchase fails
        backend.on("GET", "/bank/(\\d+)", call -> {
            JSONObject purchase = purchases.get(Long.parseLong(call.groups[1]));
            if (purchase == null) {
                return Backend.Reply.error(404, "no such purchase");
            }
            if (purchase.getString("state").equals("before_ipg")) {
                purchase.put("state", "failed_ipg");
            }
            String page = "<html><body><h3>Stand-in bank</h3><p>No payment can be made here: purchase "
                    + purchase.getLong("id") + " is " + purchase.getString("state") + ".</p></body></html>";
            return new Backend.Reply(200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
        // PURCHASE: the purchase's state, with its package
        backend.on("GET", "/v1/payment/purchase/(\\d+)", call -> {
            JSONObject purchase = purchases.get(Long.parseLong(call.groups[1]));
            if (purchase == null || call.user == null || !purchase.getString("key").equals(call.user.getString("key"))) {
                return Backend.Reply.error(404, "no such purchase");
            }
            return Backend.Reply.ok(new JSONObject().put("state", purchase.getString("state")).put("package", purchase.getJSONObject("package")));
        });
        // VERIFY {purchase_token, sku} of a store: the store reports no such purchase
        backend.on("POST", "/v1/\\w+/verify", call ->
                Backend.Reply.error(call.user == null ? 401 : 402, "the store reports no such purchase"));
    }

    /** The discount of a code of auth.json, or null. */
    private static JSONObject discount(String code) throws Exception {
        return code == null ? null : ((JSONObject) Backend.data("auth.json")).getJSONObject("codes").optJSONObject(code);
    }

    /** The package's price with the discount (if any) applied. */
    private static long price(JSONObject pkg, JSONObject discount) throws Exception {
        return discount == null ? pkg.getLong("new_price") : pkg.getLong("new_price") * (100 - discount.getInt("percent")) / 100;
    }

    private static JSONObject findPackage(long id) throws Exception {
        JSONArray list = ((JSONObject) Backend.data("auth.json")).getJSONArray("packages");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
