package inprogress.foobot.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade while they slide out, and grow back while they slide in.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    /**
     * position is the page's offset from the centre in page widths: 0 centred, -1 or 1 one page
     * to a side; pages further away are hidden.
     */
    @Override
    public void transformPage(View page, float position) {
        // Clamped so pages further than one width keep the minimum scale. At position 0.5: scale =
        // 1 − 0.15 × 0.5 = 0.925, alpha = 1 − 0.5 × 0.5 = 0.75.
        float away = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * away;
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Past one page width the page is hidden completely, not left at MIN_ALPHA.
        page.setAlpha(Math.abs(position) > 1f ? 0f : 1f - (1f - MIN_ALPHA) * away);
    }
}
