/*
 * Licence-test status parsed from a JSON response string. It holds the subscription package, the
 * current test, the registered licence state with its message, and the list of passed tests.
 * Nested test objects are turned back into strings and handed to TestAttempt.parse, which takes a
 * response string. After parsing, passedTests is sorted by grade and then by used time.
 */
package com.taldetia.college.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;

public class TestStatus {

    private SubscriptionPackage subscriptionPackage;
    private TestAttempt currentTest;
    private boolean userInfoCompleted;
    private boolean issuingDone;
    private boolean postingDone;
    private String licenceState;
    private String message;
    private String licenceMessage;
    /**
     * Reset to a new empty list at the start of every parse, so it is non-null after any parse
     * call, including one that fails on malformed JSON.
     */
    private List<TestAttempt> passedTests;

    public SubscriptionPackage getSubscriptionPackage() {
        return subscriptionPackage;
    }

    public List<TestAttempt> getPassedTests() {
        return passedTests;
    }

    public TestAttempt getCurrentTest() {
        return currentTest;
    }

    public boolean isUserInfoCompleted() {
        return userInfoCompleted;
    }

    public boolean isIssuingDone() {
        return issuingDone;
    }

    public boolean isPostingDone() {
        return postingDone;
    }

    public String getLicenceState() {
        return licenceState;
    }

    public String getLicenceMessage() {
        return licenceMessage;
    }

    public String getMessage() {
        return message;
    }

    public TestStatus parse(String response) {
        try {
            passedTests = new ArrayList<>();

            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.optJSONArray("passed_tests");
            // A status without a package (no subscription) leaves subscriptionPackage null.
            if (!jsonObject.isNull("package")) {
                subscriptionPackage = new SubscriptionPackage().fromJson(jsonObject.optJSONObject("package"));
            }
            // As with package, an absent or JSON-null current_test leaves currentTest null on a
            // fresh instance.
            if (!jsonObject.isNull("current_test")) {
                // The nested object is serialised again and re-read by TestAttempt.parse, which
                // works on strings.
                currentTest = new TestAttempt().parse(jsonObject.optJSONObject("current_test").toString());
            }
            message = jsonObject.optString(ResponseField.message.name());

            if (!jsonObject.isNull("registered_licence")) {
                JSONObject licenceObject = jsonObject.optJSONObject("registered_licence");
                if (licenceObject != null) {
                    licenceState = licenceObject.optString("licence_state");
                    // Each flag compares the same state against a different value, so at most one
                    // becomes true, and an unrecognised state sets all three false. An empty or
                    // missing state leaves the flags as they were.
                    if(!CommonUtils.isNullOrEmpty(licenceState)) {
                        userInfoCompleted = licenceState.equals("user_info_completed");
                        issuingDone = licenceState.equals("done_issuing");
                        postingDone = licenceState.equals("done_posting");
                    }
                    licenceMessage = licenceObject.optString(ResponseField.message.name());
                }
            }

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    TestAttempt attempt = new TestAttempt().parse(jsonArray.optJSONObject(i).toString());
                    passedTests.add(attempt);
                }
            }

            // Sorted by grade, then by used time in descending order.
            Collections.sort(passedTests, new Comparator<TestAttempt>() {
                @Override
                public int compare(TestAttempt o1, TestAttempt o2) {
                    // String.compareTo orders grades lexicographically, and getGrade comes from
                    // optString, so it is non-null here. Example: (A, 5), (B, 1), (A, 9) sort to
                    // (A, 9), (A, 5), (B, 1).
                    int grade = o1.getGrade().compareTo(o2.getGrade());
                    if (grade == 0) {
                        // The arguments are swapped so the larger used time comes first.
                        return Long.valueOf(o2.getUsedTime()).compareTo(o1.getUsedTime());
                    } else {
                        return grade;
                    }
                }
            });

        } catch (JSONException e) {
            // Only the first JSONObject constructor throws, so a malformed response leaves
            // passedTests empty, skips the sort and changes no other field.
            e.printStackTrace();
        }

        return this;
    }

    /**
     * A single test attempt parsed from a JSON string. Missing keys give 0, empty strings or
     * false, and malformed input leaves the fields unchanged.
     */
    public static class TestAttempt {
        private long id;
        private String grade;
        private int level;
        private String type;
        private boolean firstStepPassed;
        private boolean secondStepPassed;
        private long usedTime;
        private String state;

        /**
         * Factory equivalent to the no-argument constructor.
         */
        public static TestAttempt newInstance() {
            return new TestAttempt();
        }

        public long getId() {
            return id;
        }

        public int getLevel() {
            return level;
        }

        public String getGrade() {
            return grade;
        }

        public boolean isFirstStepPassed() {
            return firstStepPassed;
        }

        public long getUsedTime() {
            return usedTime;
        }

        public String getState() {
            return state;
        }

        public TestAttempt parse(String response) {
            try {
                JSONObject object = new JSONObject(response);
                id = object.optLong(ResponseField.id.name());
                grade = object.optString(ResponseField.grade.name());
                level = object.optInt(ResponseField.level.name());
                type = object.optString(ResponseField.type.name());
                firstStepPassed = object.optBoolean("first_step_passed");
                secondStepPassed = object.optBoolean("second_step_passed");
                usedTime = object.optLong("used_time");
                state = object.optString(ResponseField.state.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }
    }
}
