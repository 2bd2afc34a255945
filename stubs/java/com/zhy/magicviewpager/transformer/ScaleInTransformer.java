// Stand-in for MagicViewPager's ScaleInTransformer (com.zhy.magicviewpager.transformer): not served
// by Maven Central. Pages beside the current one shrink to 85 %, growing back as they move in.
package com.zhy.magicviewpager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleInTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        float offset = Math.min(1f, Math.abs(position));
        float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - offset);
        page.setPivotY(page.getHeight() / 2f);
        // scale towards the side that faces the current page
        page.setPivotX(position < 0 ? page.getWidth() * (0.5f + 0.5f * offset) : page.getWidth() * 0.5f * (1 - offset));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
