/*
 * Draws a circular gauge: a filled background disc, an optional dashed graduation ring, a
 * foreground arc whose sweep is proportional to a value, and two concentric inner discs that leave
 * a thin coloured ring. Each frame is built off-screen: a cached background bitmap is copied into
 * a reusable buffer, the arc and discs are drawn over it, and the buffer is copied to the screen.
 * The dangerous flag picks one of two colour sets, adds a custom drawable state and discards the
 * cached background so it is rebuilt. showValue sets a target sweep, and an ObjectAnimator moves
 * the phase to 1 through setPhase, which redraws. Colours and graduation settings must be set
 * before the first draw or before a dangerous change, because the background bitmap caches them.
 */
package inprogress.foobot.main.gauge;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import inprogress.foobot.R;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.view.DangerousStyleable;

@SuppressLint("NewApi")
public class CircleDisplay extends View implements DangerousStyleable {

    // Drawing related
    private static final int SMALL_PROGRESS = 8;
    /**
     * Stroke widths in dp for small and big mode. They also set how far inside the edge the inner
     * discs start.
     */
    private static final int BIG_PROGRESS = 10;
    /**
     * Merged into the drawable state while dangerous, so state-based drawables and colour lists
     * can react to it.
     */
    private static final int[] STATE_DANGEROUS = { R.attr.state_is_dangerous };

    // Colors
    private int mCircleColorDangerous;
    /**
     * Each pair holds the colour used when dangerous and when safe. They reach the paints only
     * when the background bitmap is built, and an unset colour is 0, which is fully transparent.
     */
    private int mCircleColorSafe;

    private int mArcBackgroundColorDangerous;
    private int mArcBackgroundColorSafe;

    private int mBackgroundColorDangerous;
    private int mBackgroundColorSafe;

    private boolean isDangerous = false;

    // Dimensions
    private float mStartAngle = 270f; // Start top
    /**
     * Angles follow the Canvas convention of degrees clockwise from three o'clock. Changing them
     * does not rebuild the cached background.
     */
    private float mTotalAngle = 360f; // Full circle

    // Painters
    private Paint mForegroundPaint, mForegroundGraduatePaint, mCirclePaint, mBackgroundArcPaint, mTransparentPaint, mBackgroundPaint;
    /**
     * Used only to copy bitmaps.
     */
    private Paint mCopyPaint;

    // Current sweep angle and animation phase
    private float mAngle = 0;
    /**
     * The fraction of mAngle drawn on the current frame. It ends at 1 once an animation finishes.
     */
    private float mPhase = 0;
    private boolean mGraduationEnabled = false;
    private boolean mRoundedEnabled = false;
    private boolean mSmallProgress = true;

    // Internal
    private RectF mCircleBox = new RectF();
    /**
     * The background disc fills the whole view. The arc box is inset by half the stroke width so
     * that the stroke stays inside the view.
     */
    private RectF mCircleGraduateBox = new RectF();
    /**
     * An off-screen frame buffer, sized from the first canvas with a non-zero size and reused
     * afterwards. mTempCanvas draws into it.
     */
    private Bitmap mBitmap;
    /**
     * A cached picture of the background disc and graduation, rebuilt only after it has been
     * discarded.
     */
    private Bitmap mBackgroundBitmap;
    private Canvas mTempCanvas;

    // Animation
    private ObjectAnimator mDrawAnimator;

    // Boolean for initialization of the view.
    private boolean mBoxSetup = false;

    public CircleDisplay(Context context) {
        super(context);
        init();
    }

    public CircleDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // API
    public void reset() {
        // Only makes the next onDraw recompute the boxes from the current size; the bitmaps are
        // kept.
        mBoxSetup = false;
    }

    // Core
    private void init() {
        // Shared by all constructors. Paint colours set here are defaults; the background, circle
        // and inner paints are overwritten when the background bitmap is built.
        mBoxSetup = false;

        mCopyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mForegroundPaint.setStyle(Paint.Style.STROKE);
        mForegroundPaint.setColor(Color.rgb(192, 255, 140));
        mForegroundPaint.setAlpha(255);

        mForegroundGraduatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mForegroundGraduatePaint.setStyle(Paint.Style.STROKE);
        mForegroundGraduatePaint.setColor(Color.rgb(192, 255, 140));
        mForegroundGraduatePaint.setAlpha(255);
        // The graduation is drawn as alternating 1 dp dashes and 1 dp gaps.
        mForegroundGraduatePaint.setPathEffect(new DashPathEffect(new float[] {
                Utils.convertDpToPixel(getContext().getResources(), 1), Utils.convertDpToPixel(getContext().getResources(), 1) }, 0));

        mBackgroundArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundArcPaint.setStyle(Paint.Style.FILL);
        mBackgroundArcPaint.setColor(Color.rgb(159, 216, 219));
        mBackgroundArcPaint.setAlpha(255);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(Color.rgb(159, 216, 219));
        mCirclePaint.setAlpha(255);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(Color.rgb(159, 216, 219));
        mBackgroundPaint.setAlpha(255);

        mTransparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTransparentPaint.setStyle(Paint.Style.FILL);
        // The CLEAR mode makes a drawn rectangle wipe pixels to transparent, and drawValue uses it
        // to erase the previous frame.
        mTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // ObjectAnimator reaches the "phase" property through setPhase and getPhase, so those
        // methods must keep their names and stay public. The default duration is 3000 ms.
        mDrawAnimator = ObjectAnimator.ofFloat(CircleDisplay.this, "phase", mPhase,
                1.0f).setDuration(3000);
        mDrawAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // At this point the view has no size yet, so the boxes set up here have zero size. onDraw
        // sets them up again because mBoxSetup is still false.
        configProgressSize(mSmallProgress);
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // Reserves extra slots so the custom state can be merged into the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (isDangerous) {
            mergeDrawableStates(drawableState, STATE_DANGEROUS);
        }
        return drawableState;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both bitmaps are released and nulled, so the next draw recreates them.
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
        if (mBackgroundBitmap != null) {
            if (!mBackgroundBitmap.isRecycled()) {
                mBackgroundBitmap.recycle();
            }
            mBackgroundBitmap = null;
        }
    }

    @Override
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public void setDangerous(final boolean dangerous) {
        // Does nothing when the state is unchanged, which avoids a needless rebuild and redraw.
        if (dangerous != isDangerous) {
            isDangerous = dangerous;
            // The cached background holds the old colours, so it is dropped and rebuilt on the
            // next draw.
            invalidateBackgroundBitmap();
            refreshDrawableState();
            invalidate();
        }
    }

    private void invalidateBackgroundBitmap() {
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The boxes are computed on the first draw after init or reset, because the view's size is
        // known by then.
        if (!mBoxSetup) {
            mBoxSetup = true;
            setupBox();
        }

        drawValue(canvas);
    }

    private void drawValue(Canvas canvas) {
        if (mBitmap == null) {
            // A zero-size canvas cannot back a bitmap, so the frame is skipped.
            if ((canvas.getWidth() == 0) || (canvas.getHeight() == 0)) {
                Log.i("CircleDisplay", "no width (" + canvas.getWidth() + ") nor height (" + canvas.getHeight() + ") in " + canvas
                        + " view size: " + this.getWidth() + " x " + this.getHeight());
                return;
            }
            mBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            mTempCanvas = new Canvas(mBitmap);
        }

        // For example, mAngle 180 at phase 0.5 draws a 90 degree sweep.
        float newAngle = mAngle * mPhase;

        // Wipes the previous frame from the reused buffer.
        mTempCanvas.drawRect(0, 0, mTempCanvas.getWidth(), mTempCanvas.getHeight(), mTransparentPaint);
        if (mBackgroundBitmap == null) {
            initBackgroundBitmap(canvas.getWidth(), canvas.getHeight());
        }

        mTempCanvas.drawBitmap(mBackgroundBitmap, 0, 0, mCopyPaint);

        // Rounded mode lays a butt-capped half sweep under a round-capped arc that is trimmed by 6
        // degrees at each end, so the start looks square and the end rounded. For example,
        // newAngle 100 draws 270 to 320, then 276 to 364. Sweeps of 12 degrees or less draw no arc
        // at all.
        if (mRoundedEnabled) {
            final float margeStartAngle = 6.0f;
            if ((newAngle - margeStartAngle * 2) > 0) {
                mForegroundPaint.setStrokeCap(Paint.Cap.BUTT);
                mTempCanvas.drawArc(mCircleBox, mStartAngle, newAngle / 2, false, mForegroundPaint);

                mForegroundPaint.setStrokeCap(Paint.Cap.ROUND);
                mTempCanvas.drawArc(mCircleBox, mStartAngle + margeStartAngle, newAngle - margeStartAngle * 2,
                        false, mForegroundPaint);
            }
        } else {
            mForegroundPaint.setStrokeCap(Paint.Cap.BUTT);
            mTempCanvas.drawArc(mCircleBox, mStartAngle, newAngle, false, mForegroundPaint);
        }

        // Small mode draws a circle-coloured disc 8 dp inside the radius, then a
        // background-coloured disc 10 dp inside, leaving a 2 dp ring. Big mode uses 10 dp and 12
        // dp. The radius comes from the smaller side, so the discs fit either orientation.
        if (mSmallProgress) {
            mTempCanvas.drawCircle(getWidth() / 2,                            // X Center
                                   getHeight() / 2,                           // Y Center
                                   getRadius() - Utils.convertDpToPixel(getContext().getResources(),  SMALL_PROGRESS), // Small progress radius
                                   mCirclePaint);                             // Circle Personnalization

            mTempCanvas.drawCircle(getWidth() / 2,                            // X Center
                                   this.getHeight() / 2,                      // Y Center
                                   getRadius() - Utils.convertDpToPixel(getContext().getResources(), BIG_PROGRESS), // Small progress radius
                                   mBackgroundPaint);                         // Reverse circle
        } else {
            mTempCanvas.drawCircle(getWidth() / 2,                            // X Center
                                   getHeight() / 2,                           // Y Center
                                   getRadius() - Utils.convertDpToPixel(getContext().getResources(), BIG_PROGRESS),  // Big progress radius
                                   mCirclePaint);                             // Circle Personnalization

            mTempCanvas.drawCircle(getWidth() / 2,                            // X Center
                                   getHeight() / 2,                           // Y Center
                                   getRadius() - Utils.convertDpToPixel(getContext().getResources(), 12),  // Big progress radius
                                   mBackgroundPaint);                         // Reverse circle
        }

        // Copies the finished frame to the screen in a single draw.
        canvas.drawBitmap(mBitmap, 0, 0, mCopyPaint);
    }

    /**
     * Changes the stroke width and the box inset, but does not redraw by itself.
     */
    public void configProgressSize(boolean isSmall) {
        this.mSmallProgress = isSmall;
        if (mSmallProgress) {
            mForegroundPaint.setStrokeWidth(Utils.convertDpToPixel(getContext().getResources(), SMALL_PROGRESS));
            mForegroundGraduatePaint.setStrokeWidth(Utils.convertDpToPixel(getContext().getResources(), SMALL_PROGRESS));
        } else {
            mForegroundPaint.setStrokeWidth(Utils.convertDpToPixel(getContext().getResources(), BIG_PROGRESS));
            mForegroundGraduatePaint.setStrokeWidth(Utils.convertDpToPixel(getContext().getResources(), BIG_PROGRESS));
        }
        setupBox();
    }

    /**
     * A full sweep with useCenter set fills the whole view with the background colour. This is
     * also the only place where the circle and inner paints take their dangerous or safe colours.
     */
    private void initBackgroundBitmap(int width, int height) {
        mBackgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBackgroundBitmap);

        mBackgroundArcPaint.setColor(isDangerous ? mArcBackgroundColorDangerous : mArcBackgroundColorSafe);
        mBackgroundPaint.setColor(isDangerous ? mBackgroundColorDangerous : mBackgroundColorSafe);
        mCirclePaint.setColor(isDangerous ? mCircleColorDangerous : mCircleColorSafe);
        canvas.drawArc(mCircleGraduateBox, mStartAngle, mTotalAngle, true, mBackgroundArcPaint);
        // The graduation uses the same inset box as the foreground arc, so the dashes sit under
        // the arc's path.
        if (mGraduationEnabled) {
            canvas.drawArc(mCircleBox, // box
                           mStartAngle,// start
                           mTotalAngle, // sweep
                           false, // useCenter
                           mForegroundGraduatePaint); // paint
        }
    }

    /**
     * With a small-mode stroke of 8 dp converting to, say, 16 px, a 200 by 200 view gives an arc
     * box from 8 to 192 on each axis.
     */
    private void setupBox() {
        final int width = getWidth();
        final int height = getHeight();

        final float sizeStroke = Utils.convertDpToPixel(getContext().getResources(), BIG_PROGRESS);

        float size = sizeStroke;
        if (mSmallProgress) {
            size = Utils.convertDpToPixel(getContext().getResources(), SMALL_PROGRESS);
        }

        mCircleBox = new RectF(size / 2, size / 2, width - size / 2, height - size / 2);
        mCircleGraduateBox = new RectF(0, 0, width, height);
    }

    /**
     * The value becomes a percentage of maxRawl, capped at 100 but not floored. For example, 50 of
     * 200 gives 25 percent and 90 degrees. Setting the phase to old over new angle starts the
     * animation at the previous sweep: going from 180 to 90 degrees starts at phase 2 and shrinks
     * to 1. A new angle of 0 starts at phase 0.
     */
    public void showValue(float rawl, float maxRawl, boolean animate) {
        final float oldAngle = mAngle;
        mAngle = computeAngle(rawl / maxRawl * 100f);
        mPhase = mAngle != 0 ? oldAngle / mAngle : 0;

        if (animate) {
            // A new animator is built for each animated call, after the running one is cancelled so
            // only one sets the phase; it keeps the duration set through setAnimDuration.
            mDrawAnimator.cancel();
            mDrawAnimator = ObjectAnimator.ofFloat(CircleDisplay.this, "phase", mPhase, 1.0f).setDuration(mDrawAnimator.getDuration());
            mDrawAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            startAnim();
        } else {
            // Without animation the full sweep is shown at once.
            mPhase = 1.0f;
            invalidate();
        }
    }

    public void startAnim() {
        // Runs the animator from its configured start value up to 1.
        mDrawAnimator.start();
    }

    public void setAnimDuration(int durationmillis) {
        // Applies to the current animator, and showValue carries it over to each new one.
        mDrawAnimator.setDuration(durationmillis);
    }

    // Getters + Setters

    /**
     * Get the view diameter. The view diameter is calculated based on the
     * smallest demension of the view whether its width or height.
     *
     * @return - the diameter of the view.
     */
    public float getDiameter() {
        // Returns 0 before layout, when the view has no size yet.
        return Math.min(getWidth(), getHeight());
    }

    /**
     * Get the view radius. Ths view radius is calculated based on the smallest
     * dimension of the view whether its width or height.
     *
     * @return - the radius of the view.
     */
    public float getRadius() {
        return getDiameter() / 2;
    }

    /**
     * Compute the sweep angle for the given percentage, capped at 100%.
     *
     * @param percent the percentage of the total angle being used.
     * @return the sweep angle in degrees.
     */
    private float computeAngle(float percent) {
        if (percent > 100f) {
            percent = 100f;
        }

        // For example, with mTotalAngle 270, 50 percent gives 135 degrees.
        return (percent / 100f) * mTotalAngle;
    }

    /**
     * Set the starting angle (position) of the arc, in degrees.
     *
     * @param value - the position of the arc in degrees.
     */
    public void setStartAngle(float value) {
        // Applied to the foreground arc on the next frame. The cached background keeps its old
        // start until it is rebuilt.
        mStartAngle = value;
    }

    /**
     * Set the total angle (length) of the arc, in degrees.
     *
     * @param value - the length of the arc in degrees.
     */
    public void setTotalAngle(float value) {
        mTotalAngle = value;
    }

    /**
     * Determines if the dashed graduation arc is drawn over the full track.
     *
     * @param value - true to draw the graduation, false otherwise.
     */
    public void enableGraduation(boolean value) {
        // Read only when the background bitmap is built.
        mGraduationEnabled = value;
    }

    public float getPhase() {
        return mPhase;
    }

    public void setPhase(float phase) {
        // Called by the animator on every frame; invalidate schedules onDraw with the new phase.
        this.mPhase = phase;
        invalidate();
    }

    /**
     * Get the center coordinate of the view.
     *
     * @return - the coordinate of the view center.
     */
    public PointF getCenter() {
        // Integer division, so odd sizes round the centre down.
        return new PointF(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Set the foreground color (inner color) for the arcs.
     *
     * @param color - the new color.
     */
    public void setForegroundColor(int color) {
        // The foreground arc uses the new colour on the next frame. The graduation picks it up
        // only when the background is rebuilt.
        mForegroundPaint.setColor(color);
        mForegroundGraduatePaint.setColor(color);
    }

    public void setArcBackgroundColors(int colorDangerous, int colorSafe) {
        // Stored only; the colour takes effect the next time the background bitmap is built.
        mArcBackgroundColorDangerous = colorDangerous;
        mArcBackgroundColorSafe = colorSafe;
    }

    public void setCircleColors(int colorDangerous, int colorSafe) {
        mCircleColorDangerous = colorDangerous;
        mCircleColorSafe = colorSafe;
    }

    public void setBackgroundColors(int colorDangerous, int colorSafe) {
        mBackgroundColorDangerous = colorDangerous;
        mBackgroundColorSafe = colorSafe;
    }

    public void setRoundedEnabled(boolean enabled) {
        // Read on every frame, so the change shows on the next draw.
        mRoundedEnabled = enabled;
    }


}
