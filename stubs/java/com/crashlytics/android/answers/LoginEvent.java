// Stand-in for Crashlytics Answers (com.crashlytics.android.answers): not served by Maven Central.
package com.crashlytics.android.answers;

public class LoginEvent extends PredefinedEvent<LoginEvent> {
}
