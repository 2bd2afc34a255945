/*
 * Holds app-wide settings: request URLs built on a shared base address, a few tuning values for
 * delays, scale and retries, and the title string resource for each exercise type. It also builds
 * the ordered drawer menu for a given kind of user. Everything is static and most fields are not
 * final, so values can be reassigned at runtime. The endpoint strings are fixed when ApiEndpoints
 * is first loaded.
 */
package com.taldetia.college.common;

import com.taldetia.college.Data.DrawerItem;
import com.taldetia.college.Data.Exercise;
import com.taldetia.college.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfig {
    /**
     * Because BASE_URL is not final, these concatenations are not compile-time constants. Each is
     * computed when this nested class is first initialized, using whatever BASE_URL holds then, so
     * reassigning BASE_URL afterwards leaves every endpoint unchanged. The %s placeholders are
     * filled in order with String.format. For example, String.format(UNITS, "12", "en") gives
     * BASE_URL + "/v1/lesson/units/12?lang=en".
     */
    public static class ApiEndpoints {
        public static final String PROGRESS_VIDEO = BASE_URL + "/v1/lesson/progress/video?lang=%s";
        public static final String TEST_GRADE = BASE_URL + "/v1/lesson/test/%s/grade?lang=%s";
        public static final String UNITS = BASE_URL + "/v1/lesson/units/%s?lang=%s";
        public static final String REQUEST_SMS = BASE_URL + "/v1/members/request_sms?lang=%s";
        public static final String MCI_LOGIN_PIN = BASE_URL + "/v1/members/mci_login/request_pin";
        public static final String UNITS_V2 = BASE_URL + "/v2/lesson/units?lang=%s";
        public static final String MAKE_PREMIUM = BASE_URL + "/v1/members/make_premium?lang=%s";
        public static final String REQUEST_MCI_PIN = BASE_URL + "/v1/members/request_mci_pin?lang=%s";
        public static final String VERIFY_MCI_PIN = BASE_URL + "/v1/members/verify_mci_pin?lang=%s";
        public static final String LOGIN = BASE_URL + "/v1/members/login?lang=%s";
        public static final String MCI_VERIFY_PIN = BASE_URL + "/v1/members/mci_login/verify_pin";
        public static final String LOGIN_GUEST = BASE_URL + "/v1/members/login_guest";
        public static final String TEST_DETAIL = BASE_URL + "/v2/lesson/test/%s/detail?lang=%s";
        public static final String SESSIONS = BASE_URL + "/v1/lesson/sessions/%s?lang=%s";
        public static final String FEEDBACK = BASE_URL + "/v1/members/feedback?lang=%s";
        public static final String MY_PROFILE = BASE_URL + "/v1/members/my_profile?lang=%s";
        public static final String MY_PROFILE_PICTURE = BASE_URL + "/v1/members/my_profile/pp";
        public static final String LATEST_VERSION = BASE_URL + "/store/lang/latest_version";
        public static final String LEVELS = BASE_URL + "/v1/lesson/level";
        public static final String PACKAGES = BASE_URL + "/v2/payment/package?lang=%s";
        public static final String PAYMENT_HISTORY = BASE_URL + "/v2/payment/history";
        public static final String BUY_PACKAGE = BASE_URL + "/v2/payment/package/%s/buy?lang=%s";
        public static final String LEVEL_SESSIONS_GRADE = BASE_URL + "/v1/lesson/chart/level/%s/sessions_grade?lang=%s";
        public static final String CALENDAR_CHART = BASE_URL + "/v1/lesson/chart/calendar?lang=%s";
        public static final String DAILY_VISIT = BASE_URL + "/v1/lesson/progress/daily_visit";
        public static final String PURCHASE = BASE_URL + "/v1/payment/purchase/%s";
        public static final String PLACEMENT_RANDOM = BASE_URL + "/v1/placement/random?lang=%s";
        public static final String TICKET_CREATE = BASE_URL + "/v1/ticket/create";
        public static final String TICKET_REPLY = BASE_URL + "/v1/ticket/%s/reply";
        public static final String TICKETS = BASE_URL + "/v2/ticket?lang=%s";
        /**
         * %1$s and %2$s name the first and second format arguments by index rather than by
         * position in the string.
         */
        public static final String TICKET_DETAIL = BASE_URL + "/v1/ticket/%1$s?lang=%2$s";
        public static final String PACKAGE_LIST = BASE_URL + "/v2/%s/package";
        public static final String VERIFY = BASE_URL + "/v1/%s/verify";
        public static final String PUSH_TOKEN = BASE_URL + "/v1/push_notification/token";
        public static final String STATIC_TEXT = BASE_URL + "/v1/utils/static_text";
        public static final String REFER_NEW = BASE_URL + "/v1/refer/new";
        public static final String CONTENT_STREAM = BASE_URL + "/v2/content_stream/1";
        public static final String CONTENT_CATEGORIES = BASE_URL + "/v2/content_stream/categories";
        public static final String DEVELOPMENT_CHART = BASE_URL + "/v1/lesson/chart/development/level/%s?lang=%s";
        public static final String FAQ_NEW = BASE_URL + "/v1/faq/new";
        public static final String FAQ_LIST = BASE_URL + "/v1/faq/list";
        public static final String UNIT_MEDIA = BASE_URL + "/v1/lesson/units/%s/media";
        public static final String CERTIFICATE_START = BASE_URL + "/v1/certificate/start/%1$s?lang=%2$s";
        /**
         * Takes two path arguments and no language parameter.
         */
        public static final String LICENCE_PURCHASE_PACKAGE = BASE_URL + "/v1/payment/licence_package/%s/%s/buy";
        public static final String LICENCE_PURCHASE = BASE_URL + "/v1/payment/licence_purchase/%s";
        public static final String CERTIFICATE_HISTORY = BASE_URL + "/v1/certificate/history";
        public static final String CERTIFICATE_TEST = BASE_URL + "/v1/certificate/test/%1$s/%2$s";
        public static final String CERTIFICATE_SUBMIT = BASE_URL + "/v1/certificate/test/submit";
        public static final String CERTIFICATE_USER_INFO = BASE_URL + "/v1/certificate/user_info";

        public static final String PUSH_OPENED = BASE_URL + "/v1/push_notification/opened";
        public static final String PUSH_DELIVERED = BASE_URL + "/v1/push_notification/delivered";
        public static final String DISCOUNT_CODES = BASE_URL + "/v1/discounts/my_codes";
        public static final String LOGOUT = BASE_URL + "/v1/members/logout";
        public static final String SET_USER_CONFIG = BASE_URL + "/v1/members/set_user_config";
    }

    /**
     * Read by ApiEndpoints during its initialization, so a change here only affects the endpoints
     * if it happens before that class is first used.
     */
    public static String BASE_URL = "https://api.learning-app.example";
    /**
     * Public, non-final and unsynchronized, so a write from one thread is not guaranteed to be
     * seen by another without outside synchronization.
     */
    public static int shortDelayMs = 1000;
    public static int longDelayMs = 2000;
    public static float scaleFactor = 0.8f;
    public static int maxRetries = 5;

    /**
     * Keyed by ExerciseType.name(), so lookups must pass the enum's name string; get returns null
     * for an unlisted type or a mistyped key.
     */
    public static Map<String, Integer> questionTitles = new HashMap<>();

    static {
        // Filled once when AppConfig is initialized; dragmatch and matchmaking share the same
        // title resource.
        questionTitles.put(Exercise.ExerciseType.dragmatch.name(), R.string.str_drag_and_drop_title);
        questionTitles.put(Exercise.ExerciseType.speakingAnswer.name(), R.string.str_speaking_answer_title);
        questionTitles.put(Exercise.ExerciseType.speakingRepeat.name(), R.string.str_speaking_repeat_title);
        questionTitles.put(Exercise.ExerciseType.fillblanks.name(), R.string.str_fill_the_blank_title);
        questionTitles.put(Exercise.ExerciseType.matchmaking.name(), R.string.str_drag_and_drop_title);
        questionTitles.put(Exercise.ExerciseType.multiplechoice.name(), R.string.str_multiple_choice_title);
        questionTitles.put(Exercise.ExerciseType.voicemultipleChoice.name(), R.string.str_voice_multiple_choice_title);
        questionTitles.put(Exercise.ExerciseType.unscramble.name(), R.string.str_unscramble_title);
        questionTitles.put(Exercise.ExerciseType.multiple_answer.name(), R.string.multipleAnswersTitle);
    }

    /**
     * Builds a new list on each call, in display order, from the guest and Google Play flags.
     * Worked cases: a guest with Google Play payment gets 6 items (downloaded videos, settings,
     * referral, about, last update, contact). A guest without it gets 5. A non-guest with Google
     * Play payment gets 12. A non-guest without it gets 9, since referral, discount codes and
     * transactions are dropped.
     */
    public static List<DrawerItem> buildMenuItems(boolean isGuest, boolean isPaymentByGooglePlay, boolean isTrialVersion) {
        List<DrawerItem> items = new ArrayList<>();
        if (!isGuest) {
            // The first entry differs only in its label; both branches use the same icon and the
            // same third argument.
            if (isPaymentByGooglePlay) {
                items.add(new DrawerItem(R.string.upgradeProfile, R.drawable.ic_premium_membership, 14));
            } else {
                items.add(new DrawerItem(R.string.register, R.drawable.ic_premium_membership, 14));
            }
            items.add(new DrawerItem(R.string.tutorial, R.drawable.ic_help, 5));
        }

        items.add(new DrawerItem(R.string.str_downloaded_videos, R.drawable.ic_downloaded_videos, 8));
        items.add(new DrawerItem(R.string.str_setting, R.drawable.ic_option, 6));
        // Referral depends only on the payment flag, while discount codes and transactions need
        // both Google Play payment and a non-guest user.
        if (isPaymentByGooglePlay) {
            items.add(new DrawerItem(R.string.str_referral, R.drawable.ic_referral, 2));
            if (!isGuest) {
                items.add(new DrawerItem(R.string.discountCodes, R.drawable.ic_discount_code, 13));
                items.add(new DrawerItem(R.string.financialTransactions, R.drawable.ic_mobile_payment, 9));
            }
        }
        if (!isGuest) {
            items.add(new DrawerItem(R.string.socialNetworks, R.drawable.ic_telegram_green, 11));
        }
        // These three entries appear for every user, always in this order.
        items.add(new DrawerItem(R.string.str_about_us, R.drawable.ic_info, 4));
        items.add(new DrawerItem(R.string.lastUpdate, R.drawable.ic_update, 16));
        items.add(new DrawerItem(R.string.str_contact_us, R.drawable.ic_mail, 3));
        if (!isGuest) {
            items.add(new DrawerItem(R.string.userReview, R.drawable.ic_user_review, 17));
        }
        return items;
    }
}
