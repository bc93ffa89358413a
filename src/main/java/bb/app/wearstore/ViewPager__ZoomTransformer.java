package bb.app.wearstore;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade as they move off the centre: a page one width away is drawn at
 * MIN_SCALE and MIN_ALPHA, and pages further off are hidden.
 */
public class ViewPager__ZoomTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        float offset = Math.abs(position);
        if (offset > 1) {
            page.setAlpha(0);
            return;
        }
        float scale = 1 - (1 - MIN_SCALE) * offset;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1 - (1 - MIN_ALPHA) * offset);
    }
}
