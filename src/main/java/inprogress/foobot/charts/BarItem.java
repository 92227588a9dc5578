package inprogress.foobot.charts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import inprogress.foobot.R;

/**
 * One bar of the chart list: a horizontal bar for a bucket's reading, with the value written after
 * it, and the TagsIcon child whose drawable states come from here. A reading equal to the
 * threshold reaches the middle of the list, where ChartFragment draws the threshold line.
 */
public class BarItem extends RelativeLayout {

    private static final int BAR_COLOR = 0x80FFFFFF;
    private static final int EXCEED_BAR_COLOR = Color.WHITE;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;
    private TagsIcon tagsIcon;
    private float ratio;
    /**
     * Starts at 1 so a bar set without animateBar() is drawn at full length at once.
     */
    private float phase = 1f;
    private String valueText = "";
    private boolean exceed;
    private boolean hasTags;
    private boolean tagsSynchronized = true;

    public BarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout does not draw by default; the bar is drawn in onDraw, under the icon.
        setWillNotDraw(false);
        // 4 dp in pixels, used as the inset above and below the bar and as the space after the bar
        // and before the icon; density 2 gives 8 px.
        gap = 4 * getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tagsIcon = (TagsIcon) findViewById(R.id.tagsIcon);
        // Its states were first computed before it had this parent.
        tagsIcon.refreshDrawableState();
    }

    /**
     * @param ratio reading divided by the threshold; 1 ends the bar on the threshold line
     * @param valueText text written after the bar, empty for none
     * @param exceed whether the reading is over the threshold
     */
    public void setBar(float ratio, String valueText, boolean exceed) {
        this.ratio = ratio;
        this.valueText = valueText;
        // The icon's drawable state is refreshed only on a real change, as in the tag setters
        // below.
        if (this.exceed != exceed) {
            this.exceed = exceed;
            tagsIcon.refreshDrawableState();
        }
        invalidate();
    }

    /**
     * Grows the bar from nothing to its length.
     */
    public void animateBar() {
        // The property name must match setPhase, which the animator finds by name; a rename stops
        // the bar from growing without any compile error.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "phase", 0f, 1f);
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    // Called by the animator through reflection.
    public void setPhase(float phase) {
        this.phase = phase;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The threshold line is centred on the row, which is as wide as the list.
        float thresholdX = ((View) getParent()).getWidth() / 2f - getLeft();
        float textWidth = textPaint.measureText(valueText);
        // Very high readings stop short of the icon, leaving room for their value.
        float maxLength = tagsIcon.getLeft() - 2 * gap - textWidth;
        // With the parent 400 px wide and the row at left 0, thresholdX is 200, so ratio 1.5 asks
        // for 300 px. With the icon at 280, gap 8 and text 40, maxLength is 224. Halfway through
        // the animation, phase 0.5 gives 112. A negative maxLength is clamped to 0 and no bar is
        // drawn.
        float length = Math.max(0f, Math.min(maxLength, ratio * thresholdX) * phase);
        if (length > 0) {
            barPaint.setColor(exceed ? EXCEED_BAR_COLOR : BAR_COLOR);
            canvas.drawRect(0, gap, length, getHeight() - gap, barPaint);
        }
        if (!valueText.isEmpty()) {
            // ascent is negative, so this centres the text vertically: height 40, ascent -11 and
            // descent 3 give a baseline of 24.
            float baseline = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
            // The value sits one gap after the bar's end, so it moves with the bar while it grows.
            canvas.drawText(valueText, length + gap, baseline, textPaint);
        }
    }

    public boolean hasTags() {
        return hasTags;
    }

    public void setHasTags(boolean hasTags) {
        if (this.hasTags != hasTags) {
            this.hasTags = hasTags;
            tagsIcon.refreshDrawableState();
        }
    }

    public boolean areTagsSynchronized() {
        return tagsSynchronized;
    }

    /**
     * The icon spins while the tags are being sent to the server.
     */
    public void setTagsSynchronized(boolean tagsSynchronized) {
        if (this.tagsSynchronized != tagsSynchronized) {
            this.tagsSynchronized = tagsSynchronized;
            tagsIcon.refreshDrawableState();
            if (tagsSynchronized) {
                tagsIcon.clearAnimation();
            } else {
                tagsIcon.startRotation();
            }
        }
    }

    public boolean isExceed() {
        return exceed;
    }
}
