/*
 * Compound gauge that inflates three segment images, three value labels, an advanced-info layer
 * and three circular captions into itself. setActiveZone and setAdvancedMode store state and then
 * push it to the children through updateInterface, where an active zone overrides advanced mode.
 * getZoneFromCoords hit-tests a touch by turning each segment's drawable into a bitmap and
 * checking the pixel under the scaled touch point. The scale uses gaugeWidth, which is captured in
 * onDraw, so before the first draw it is 0 and the integer division throws ArithmeticException.
 */
package inprogress.foobot.main.gauge;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inprogress.foobot.R;
import inprogress.foobot.helpers.Utils;
import inprogress.foobot.model.CarbonDioxide;
import inprogress.foobot.model.ParticulateMatter;
import inprogress.foobot.model.VolatileCompound;
import inprogress.foobot.view.DangerousStyleable;

public class MainGauge extends RelativeLayout implements DangerousStyleable {
    private RelativeLayout layerAdvancedInfo;
    private MainGaugeImageView mainGaugeLeft;


    private MainGaugeImageView mainGaugeRight;
    private MainGaugeImageView mainGaugeBottom;

    private TextView textLeftValue;
    private TextView textRightValue;
    private TextView textBottomValue;

    /**
     * Only stored and read back; setting it changes no child view.
     */
    private boolean isDangerous;
    private boolean advancedMode = false;

    /**
     * setActiveZone rejects null, so this field is never null.
     */
    @NonNull
    private GaugeZone activeZone = GaugeZone.NONE;

    /**
     * On-screen width of the left segment, refreshed on every draw and used as the divisor when
     * scaling touch coordinates.
     */
    private int gaugeWidth = 0;

    private LayoutInflater mInflater;

    public MainGauge (Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public MainGauge (Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public MainGauge (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = LayoutInflater.from(context);
        init();
    }

    @TargetApi(21)
    public MainGauge (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // below find them.
        mInflater.inflate(R.layout.activity_main_gauge, this, true);

        mainGaugeLeft = (MainGaugeImageView) findViewById(R.id.gauge_left);
        mainGaugeRight = (MainGaugeImageView) findViewById(R.id.gauge_right);
        mainGaugeBottom = (MainGaugeImageView) findViewById(R.id.gauge_bottom);
        textLeftValue = (TextView) findViewById(R.id.textViewParticuleMatter);
        textRightValue = (TextView) findViewById(R.id.textViewVolatileCompounds);
        textBottomValue = (TextView) findViewById(R.id.textViewCarbonDioxide);
        layerAdvancedInfo = (RelativeLayout) findViewById(R.id.mainGaugeLayerAdvancedInfo);
        initCircleTexts();
    }

    private void initCircleTexts() {
        CircleText circleTextParticulateMatter = (CircleText) findViewById(R.id.circle_particulate_matter);
        // Offsets are in degrees and feed CircleText's offset minus 180 rotation: 210 becomes 30,
        // 340 becomes 160, and the bottom caption's 90 becomes -90 with the path run
        // counter-clockwise.
        circleTextParticulateMatter.setOffset(210);
        circleTextParticulateMatter.setDirection(Path.Direction.CW);

        CircleText circleTextVolatileCompounds = (CircleText) findViewById(R.id.circle_volatile_compounds);
        circleTextVolatileCompounds.setOffset(340);
        circleTextVolatileCompounds.setDirection(Path.Direction.CW);

        CircleText circleTextCarbonDioxide = (CircleText) findViewById(R.id.circle_carbon_dioxide);
        circleTextCarbonDioxide.setOffset(90);
        circleTextCarbonDioxide.setDirection(Path.Direction.CCW);
    }

    public void setActiveZone(@NonNull final GaugeZone zone) {
        // @NonNull is only an annotation, so null is still checked at run time.
        if (zone == null) {
            throw new IllegalArgumentException("zone parameter must not be null.");
        }

        this.activeZone = zone;
        updateInterface();
    }

    public void setAdvancedMode(final boolean advanced) {
        this.advancedMode = advanced;
        updateInterface();
    }

    private void updateInterface() {
        // Advanced mode is shown only while no zone is active. For example, with LEFT active and
        // advancedMode true, all three segments get false, the info layer is hidden, and only the
        // left segment is marked active.
        mainGaugeLeft.setAdvancedMode(activeZone != GaugeZone.NONE ? false : advancedMode);
        mainGaugeRight.setAdvancedMode(activeZone != GaugeZone.NONE ? false : advancedMode);
        mainGaugeBottom.setAdvancedMode(activeZone != GaugeZone.NONE ? false : advancedMode);
        setViewVisibility(layerAdvancedInfo, activeZone != GaugeZone.NONE ? false : advancedMode);

        mainGaugeLeft.setActive(activeZone == GaugeZone.LEFT);
        mainGaugeRight.setActive(activeZone == GaugeZone.RIGHT);
        mainGaugeBottom.setActive(activeZone == GaugeZone.BOTTOM);
    }

    public void setRightValue(final VolatileCompound value) {
        textRightValue.setText(value.toString());
    }

    public void setLeftValue(final ParticulateMatter value) {
        textLeftValue.setText(value.toString(getContext()));
    }

    public void setBottomValue(final CarbonDioxide value) {
        // The "..." placeholder is shown as is. Any other text is parsed as an integer and capped,
        // so 2450 shows "2000+" while 2000 shows "2000". Text that is neither a number nor "..."
        // throws NumberFormatException.
        if (value.toString().equals("...")) {
            textBottomValue.setText(value.toString());
        } else if (Integer.valueOf(value.toString()) > 2000) {
                textBottomValue.setText("2000+");
        }
        else {
            textBottomValue.setText(value.toString());
        }
    }

    @Override
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public void setDangerous(final boolean isDangerous) {
        if (this.isDangerous != isDangerous) {
            this.isDangerous = isDangerous;
        }
    }

    private static void setViewVisibility(final View view, final boolean visible) {
        // INVISIBLE rather than GONE keeps the layer's space in the layout, and the view is
        // touched only when its visibility actually changes.
        final int visibility = visible ? VISIBLE : INVISIBLE;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            view.invalidate();
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        gaugeWidth = mainGaugeLeft.getWidth();
    }

    @Override
    public void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public GaugeZone getZoneFromCoords(final float xFloat, final float yFloat) {
        int x = (int)xFloat;
        final int y = (int)yFloat;

        // Each segment's current drawable state is rendered to a bitmap so its transparency can be
        // read pixel by pixel.
        final Bitmap leftBitmap = Utils.getBitmap(mainGaugeLeft.getDrawable().getCurrent());
        final Bitmap rightBitmap = Utils.getBitmap(mainGaugeRight.getDrawable().getCurrent());
        final Bitmap bottomBitmap = Utils.getBitmap(mainGaugeBottom.getDrawable().getCurrent());

        // Both axes are scaled by the left bitmap's width over the on-screen width: with
        // gaugeWidth 600 and bitmapWidth 300, a touch at (400, 200) is tested at (200, 100).
        final int bitmapWidth = leftBitmap.getWidth();

        // Scale coords to correctly match coordinate on clicked Bitmap
        x = (x * bitmapWidth) / gaugeWidth;
        final int ny = (y * bitmapWidth) / gaugeWidth;

        GaugeZone zone = GaugeZone.NONE;

        // Test on bitmap.
        if (ny < leftBitmap.getHeight()) {
            if (leftBitmap.getPixel(x, ny) != Color.TRANSPARENT) {
                zone = GaugeZone.LEFT;
            } else if (rightBitmap.getPixel(x, ny) != Color.TRANSPARENT) {
                zone = GaugeZone.RIGHT;
            } else if (bottomBitmap.getPixel(x, ny) != Color.TRANSPARENT) {
                zone = GaugeZone.BOTTOM;
            }
        }

        // Free up memory if api level >= 21 and the drawable is a VectorDrawable
        if (Build.VERSION.SDK_INT >= 21 && mainGaugeLeft.getDrawable().getCurrent() instanceof VectorDrawable) {
            leftBitmap.recycle();
            rightBitmap.recycle();
            bottomBitmap.recycle();
        }

        return zone;
    }
}
