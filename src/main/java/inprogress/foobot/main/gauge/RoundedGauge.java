/*
 * Compound view for the central gauge: it inflates a centre image, value and label texts, and an
 * optional CircleDisplay, and sets up the display's colours and angles. setDangerous forwards the
 * flag to both the display and the centre image. setValue animates the display to a percentage and
 * updates the texts. A touch counts as CENTER when it falls within a 50dp circle around the middle
 * of the centre image.
 */
package inprogress.foobot.main.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inprogress.foobot.R;
import inprogress.foobot.helpers.Utils;

public class RoundedGauge extends RelativeLayout {
    private TextView gaugeCenterValue;
    private TextView gaugeCenterLabel;
    private CircleDisplay mainGaugeValue;
    private MainGaugeImageView mainGaugeCenter;
    private float currentValue;
    private int gaugeWidth = 0;
    private LayoutInflater mInflater;
    private boolean isDangerous;

    public RoundedGauge(Context context) {
        // Delegates so both constructors inflate and initialise the same way.
        this(context, null);
    }

    public RoundedGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mInflater.inflate(R.layout.activity_main_rounded_gauge, this, true);

        mainGaugeCenter = (MainGaugeImageView) findViewById(R.id.gauge_center);
        gaugeCenterValue = (TextView) findViewById(R.id.gauge_center_value);
        gaugeCenterLabel = (TextView) findViewById(R.id.gauge_center_label);
        mainGaugeValue = (CircleDisplay) findViewById(R.id.circleDisplay);
        // The layout may lack the CircleDisplay, so every use of it is null-checked, while the
        // centre image is used without a check.
        if (mainGaugeValue != null) {
            initCircleDisplay(mainGaugeValue);
        }
    }

    private void initCircleDisplay(CircleDisplay circleDisplay) {
        circleDisplay.setAnimDuration(1000);
        circleDisplay.setForegroundColor(Color.WHITE);
        circleDisplay.setArcBackgroundColors(0xfff7b68a, 0xff9fd8db);
        circleDisplay.setBackgroundColors(0xffff7415, 0xff4eb6c0);
        circleDisplay.setCircleColors(0xffce5424, 0xff0e92a8);
        circleDisplay.setStartAngle(100);
        circleDisplay.setTotalAngle(340);
        circleDisplay.enableGraduation(true);
        // Since this runs from the constructor, isDangerous still holds its default false here;
        // later changes arrive through setDangerous.
        circleDisplay.setDangerous(isDangerous);
    }

    public void setDangerous(boolean isDangerous) {
        this.isDangerous = isDangerous;

        if (mainGaugeValue != null) {
            mainGaugeValue.setDangerous(isDangerous);
        }

        mainGaugeCenter.setDangerous(isDangerous);
    }

    public void setValue(float percent, String value, String label) {
        this.currentValue = percent;
        if (mainGaugeValue != null) {
            // percent is shown against a maximum of 100, so callers pass 0 to 100.
            mainGaugeValue.showValue(percent, 100, true);
        }
        gaugeCenterValue.setText(value);
        gaugeCenterLabel.setText(label);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        gaugeWidth = mainGaugeCenter.getWidth();
    }

    public GaugeZone getZoneFromCoords(final float xFloat, final float yFloat) {
        int x = (int)xFloat;
        final int y = (int)yFloat;

        // Center gauge is circular. If the point is inside circle then user has click on center.
        GaugeZone zone = GaugeZone.NONE;
        // The centre is (width/2, width/2) of the centre image, compared directly with the touch
        // coordinates of this view.
        int width = mainGaugeCenter.getWidth();
        int centerX = width / 2;
        int centerY = width / 2;
        float radius = Utils.convertDpToPixel(getResources(), 50);
        // Squared distances avoid a square root, and the strict comparison leaves the rim outside.
        // If width is 300 and radius comes out as 100 px, a touch at (200, 150) gives 2500 <
        // 10000, so the result is CENTER.
        if (((centerX - x) * (centerX - x) + (centerY - y) * (centerY - y)) < radius * radius) {
            zone = GaugeZone.CENTER;
        }

        return zone;
    }
}
