// Stand-in for Google's flexbox-layout (com.google.android.flexbox): Maven Central serves only the
// AndroidX build (3.0.0). How FlexboxLayout places items across a line.
package com.google.android.flexbox;

public @interface AlignItems {
    int FLEX_START = 0;
    int CENTER = 2;
    int STRETCH = 4;
}
