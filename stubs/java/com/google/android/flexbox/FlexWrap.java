// Stand-in for Google's flexbox-layout (com.google.android.flexbox): Maven Central serves only the
// AndroidX build (3.0.0). The wrap modes FlexboxLayout.setFlexWrap takes.
package com.google.android.flexbox;

public @interface FlexWrap {
    int NOWRAP = 0;
    int WRAP = 1;
}
