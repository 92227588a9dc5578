/*
 * Small compound gauge made of a caption, an icon and a progress CircleDisplay, all inflated from
 * one layout. init sets up the display's angle, rounding, animation and colour pairs once. After
 * that, setValue, setText and setImage each forward to one child, and the dangerous flag reaches
 * the circle only when it changes.
 */
package inprogress.foobot.main.gauge;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inprogress.foobot.R;
import inprogress.foobot.view.DangerousStyleable;

public class SmallGauge extends RelativeLayout implements DangerousStyleable {
    private LayoutInflater mInflater;

    private TextView text;
    private ImageView image;
    private CircleDisplay circle;
    private boolean isDangerous;

    public SmallGauge(Context context) {
        this(context, null);
    }

    public SmallGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mInflater.inflate(R.layout.activity_main_small_gauge, this, true);

        text = (TextView) findViewById(R.id.smallGaugeText);
        // Unlike RoundedGauge, the circle is used without a null check, so the layout must contain
        // it.
        circle = (CircleDisplay) findViewById(R.id.smallGaugeCircle);
        image = (ImageView) findViewById(R.id.smallGaugeImage);

        circle.setStartAngle(90);
        circle.setRoundedEnabled(true);
        circle.configProgressSize(false);
        circle.setAnimDuration(1000);
        circle.setForegroundColor(Color.WHITE);
        circle.setArcBackgroundColors(0xFFFF954D, 0xFF74C7CF);
        circle.setBackgroundColors(0xFFFF7415, 0xFF4EB6C0);
        circle.setCircleColors(0xFFCE5424, 0xFF0E92A8);
    }

    @Override
    public boolean isDangerous() {
        return isDangerous;
    }

    @Override
    public void setDangerous(final boolean isDangerous) {
        // The flag is forwarded only when it changes, which leaves the circle's current styling
        // alone otherwise.
        if (this.isDangerous != isDangerous) {
            this.isDangerous = isDangerous;
            this.circle.setDangerous(isDangerous);
        }
    }

    public void setValue(double value) {
        // The double is narrowed to float and shown against a maximum of 100.
        circle.showValue((float) value, 100, true);
    }

    public void setText(String content) {
        text.setText(content);
    }

    public void setImage(int resourceId) {
        // The resource is set as the background, not as the image source.
        image.setBackgroundResource(resourceId);
    }
}
