// Stand-in for RevealColorView (at.markushi.ui): not served by Maven Central. The app only finds it
// in its layouts and sizes it (it never calls reveal or hide), so it is a plain view here.
package at.markushi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RevealColorView extends View {

    public RevealColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
