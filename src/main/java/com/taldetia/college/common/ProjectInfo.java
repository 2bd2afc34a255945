/*
 * Holds app-wide constants and settings. These include the server base address, answer wait times,
 * cache sizing, a table from exercise type names to title string resources, and nested holders for
 * HTTP status codes, preference keys, endpoint templates and string codes. Members are static and
 * read directly through the class. URL and a few tuning values are mutable static fields, while
 * the endpoint strings in Urls are built from URL only once, when Urls is first loaded. UnitCache
 * appends a level number to one preference key here, keeping a separate cached units list for each
 * level.
 */
package com.taldetia.college.common;

import com.taldetia.college.Data.UnitTest;
import com.taldetia.college.R;

import java.util.HashMap;
import java.util.Map;

public class ProjectInfo {



    public static final int APP_VERSION = 2;

    /**
     * Not final, so it can be reassigned at run time. Each Urls constant copies its value when
     * Urls is initialized, so a new value reaches those endpoints only if it is set before any
     * Urls field is first read.
     */
    public static String URL = "https://api.langschool.example";



    /**
     * The two wait times carry no unit in this class; the wait after a false answer is twice the
     * wait after a true one (2000 versus 1000).
     */
    public static int waitTimeForTrueAnswers = 1000;

    public static int waitTimeForFalseAnswers = 2000;

    public static float status_dark_value = .8f;

    public static int min_credit_warning = 5;
    public static final String cacheName = "sharif_lang_cache";
    /**
     * 2000 * 1000 is folded to 2,000,000 at compile time and fits easily in an int.
     */
    public static final int diskCacheSize = 2000 * 1000;

    public static final String defaultVideoQuality = "480p";

    /**
     * Keys are the exact name() spellings of the UnitTest.TypeKeys constants, and values are
     * string resource ids. The map is public and mutable and is filled by the static block when
     * ProjectInfo is first initialized. dragmatch and matchmaking share one title resource. get
     * returns null for an unlisted type, so unboxing the result straight into an int throws
     * NullPointerException.
     */
    public static Map<String, Integer> exerciseTitles = new HashMap<>();
    static {
        exerciseTitles.put(UnitTest.TypeKeys.dragmatch.name(), R.string.str_drag_and_drop_title);
        exerciseTitles.put(UnitTest.TypeKeys.speakingAnswer.name(), R.string.str_speaking_answer_title);
        exerciseTitles.put(UnitTest.TypeKeys.speakingRepeat.name(), R.string.str_speaking_repeat_title);
        exerciseTitles.put(UnitTest.TypeKeys.fillblanks.name(), R.string.str_fill_the_blank_title);
        exerciseTitles.put(UnitTest.TypeKeys.matchmaking.name(), R.string.str_drag_and_drop_title);
        exerciseTitles.put(UnitTest.TypeKeys.multiplechoice.name(), R.string.str_multiple_choice_title);
        exerciseTitles.put(UnitTest.TypeKeys.voicemultipleChoice.name(), R.string.str_voice_multiple_choice_title);
        exerciseTitles.put(UnitTest.TypeKeys.unscramble.name(), R.string.str_unscramble_title);
    }

    /**
     * Declared as a non-static inner class, but its fields are compile-time constants, so they are
     * read as ProjectInfo.HttpStatus.OK without any instance. 200, 201, 400, 401 and 403 are the
     * standard HTTP codes for success, creation, bad request, unauthorized and forbidden, and 500
     * is the standard server-error code.
     */
    public class HttpStatus {

        public static final int OK = 200;
        public static final int Created = 201;
        public static final int ValidationError = 400;
        public static final int Unauthorized = 401;
        public static final int Forbidden = 403;

        public static final int NetworkError = 500;
        public static final int UnknownError = 460;
    }

    /**
     * The string value, not the field name, is what gets stored, and several differ (levelTutorial
     * is "intLevelTutorial", ticketMessages is "oldTicketMessage"). Changing a value therefore
     * makes data saved under the old key unreachable. All values here are distinct.
     */
    public class KeySharePreferences {
        public static final String userProfile = "userProfile";
        /**
         * Used as a prefix: UnitCache appends the level number, so level 3 reads and writes
         * "unitsListCache3".
         */
        public static final String unitListCache = "unitsListCache";
        public static final String levelActivateCache = "levelCache";
        public static final String urlsCache = "urlsCache";
        public static final String CurrentUnit = "currentUnit";
        public static final String lastSessionSelected = "lastSession";
        public static final String collegePlusChatTutorial = "collegePlusTutorial";
        public static final String practiceNextTutorial = "practiseNextTutorial";
        public static final String practiceTrayAgainTutorial = "practiseTrayAgainTutorial";
        public static final String flashCardEyeTutorial = "flashCardEyeTutorial";
        public static final String spellingTutorial = "spellingTutorial";
        public static final String dragAndMatchTutorial = "dragAndMatchTutorial";
        public static final String appTutorial = "appTutorial";
        public static final String matchMakingTutorial = "matchMakingTutorial";
        public static final String multipleTutorial = "multipleTutorial";
        public static final String speechTutorial = "speechTutorial";
        public static final String newChatTutorial = "newChatTutorial";
        public static final String teacherChatTutorial = "teacherChatTutorial";
        public static final String fillBlankTutorial = "fillBlankTutorial";
        public static final String cafeTutorial = "cafeTutorial";
        public static final String unscrambleTutorial = "unscrambleTutorial";
        public static final String unitListLockTutorial = "unitListLockTutorial";
        public static final String sessionListTutorial = "sessionListTutorial";
        public static final String levelTutorial = "intLevelTutorial";

        public static final String translator = "translator";
        public static final String lastSeenCafeTime = "lastSeenCafeTime";

        public static final String firstTime = "firstTime";

        public static final String ticketMessages = "oldTicketMessage";
        public static final String level = "level";
        public static final String smsNumbers = "smsNumbers";
        public static final String sessionOpenDate = "sessionOpenDate";

        public static final String lastSessionViewSelected = "lastSessionViewSelected";
    }

    public static class SessionType {
        public static final String normal = "normal";
        public static final String review = "review";
    }

    public static class Language {
        public static final String persian = "fa";
        public static final String english = "en";
    }

    public static class MediaType {
        public static final String Video = "video";
        public static final String Audio = "audio";
        public static final String Pdf = "pdf";
        public static final String Image = "image";
    }

    /**
     * Each %s is a positional String.format placeholder filled in order, so a template with two
     * needs two arguments in that order; templates without %s are used as they stand. Because URL
     * is not final, these are not compile-time constants and are computed when Urls is first
     * initialized.
     */
    public static class Urls {

        public static final String unitList = ProjectInfo.URL + "/v1/lesson/units?lang=%s";
        public static final String unitSessionList = ProjectInfo.URL + "/v1/lesson/units/%s?lang=%s";
        public static final String sessionView = ProjectInfo.URL + "/v1/lesson/sessions/%s?lang=%s";
        public static final String levels = ProjectInfo.URL + "/v1/lesson/level";
        public static final String updater = ProjectInfo.URL + "/store/lang/latest_version";
        public static final String login = ProjectInfo.URL + "/v1/members/login?lang=%s";
        public static final String loginGuest = ProjectInfo.URL + "/v1/members/login_guest";
        public static final String practice = ProjectInfo.URL + "/v1/lesson/test/%s/detail?lang=%s";
        public static final String videoScoreSession = ProjectInfo.URL + "/v1/lesson/progress/video?lang=%s";
        public static final String scoreTest = ProjectInfo.URL + "/v1/lesson/test/%s/grade?lang=%s";
        public static final String placement = ProjectInfo.URL + "/v1/placement/random?lang=%s";
        public static final String profile = ProjectInfo.URL + "/v1/members/my_profile?lang=%s";
        public static final String profilePicture = ProjectInfo.URL + "/v1/members/my_profile/pp";
        public static final String feedback = ProjectInfo.URL + "/v1/members/feedback?lang=%s";
        public static final String paymentPackages = ProjectInfo.URL + "/v1/payment/package?lang=%s";
        public static final String requestMciPin = ProjectInfo.URL + "/v1/members/request_mci_pin?lang=%s";
        public static final String verifyMCIPin = ProjectInfo.URL + "/v1/members/verify_mci_pin?lang=%s";
        public static final String purchaseUrl = ProjectInfo.URL + "/v1/payment/package/%s/buy?lang=%s";
        public static final String getChartUrl = ProjectInfo.URL + "/v1/lesson/chart/level/%s/sessions_grade?lang=%s";
        public static final String getCalendarUrl = ProjectInfo.URL + "/v1/lesson/chart/calendar?lang=%s";

        public static final String purchaseState = ProjectInfo.URL + "/v1/payment/purchase/%s";
        public static final String createTicket = ProjectInfo.URL + "/v1/ticket/create";
        public static final String replyTicket = ProjectInfo.URL + "/v1/ticket/%s/reply";
        public static final String ticketMessages = ProjectInfo.URL + "/v1/ticket/%s";
        public static final String tickets = ProjectInfo.URL + "/v1/ticket";

        public static final String getDailyVisit = ProjectInfo.URL + "/v1/lesson/progress/daily_visit";

        public static final String iabPackages = ProjectInfo.URL + "/v1/bazaar/package";
        public static final String iabVerify = ProjectInfo.URL + "/v1/bazaar/verify";
        public static final String makePremium = ProjectInfo.URL + "/v1/members/make_premium?lang=%s";
        public static final String requestSms = ProjectInfo.URL + "/v1/members/request_sms?lang=%s";

        public static final String pushNotificationToken = ProjectInfo.URL + "/v1/push_notification/token";

        public static final String staticText = ProjectInfo.URL + "/v1/utils/static_text";

        public static final String refer = ProjectInfo.URL + "/v1/refer/new";

        /**
         * The content stream id is fixed at 1 in the path rather than supplied through a
         * placeholder.
         */
        public static final String cafe = ProjectInfo.URL + "/v1/content_stream/1";
     }

    /**
     * These and the payment holders below are plain string codes, so strings built at run time
     * must be compared with them using equals rather than ==.
     */
    public static class CacheIds{
        public static final String exercises = "exercises";
        public static final String sessionsList = "sessionsList";
        public static final String sessions = "sessions";
    }

    public static class PaymentGatewayType{
        public static final String MCI = "mci";
        public static final String IPG = "ipg";
        public static final String Bazaar = "bazaar";
        public static final String FakeSubscribed = "fake_subscribed";
    }

    /**
     * Three failed_ states sit beside the successful and the two ipg states, so a check for any
     * failure has to match all three.
     */
    public static class PaymentStateType{
        public static final String successful = "successful";

        public static final String before_ipg = "before_ipg";
        public static final String in_ipg = "in_ipg";

        public static final String failed_ipg = "failed_ipg";
        public static final String failed_verify_price = "failed_verify_price";
        public static final String failed_verify_other = "failed_verify_other";
    }
}
