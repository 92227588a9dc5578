/*
 * A drop-down menu of six measure items that slides in from above the chart screen. The items are
 * looked up and wired in a one-time init, run from the first onDraw once the view's height is
 * known. That height sets the hidden offset used by both slide animations. Tapping an item closes
 * the menu, clears the highlights and passes the chosen measure to ChartActivity. The dangerous
 * state and the selected measure can be set before init has run; init applies them once the items
 * exist.
 */
package inprogress.foobot.charts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import inprogress.foobot.R;
import inprogress.foobot.model.MeasureType;
import inprogress.foobot.view.LinearLayoutDangerous;
import inprogress.foobot.view.TextViewDangerous;

public class ChartMenu extends LinearLayoutDangerous {

    /**
     * All six stay null until the first onDraw, so each helper checks for null before using one.
     */
    TextViewDangerous
            globalAirIndexItem,
            volatileCompoundsItem,
            particulateMatterItem,
            carbonDioxideItem,
            humidityItem,
            temperatureItem;
    /**
     * The hidden translationY, equal to minus the menu's height at its first draw.
     */
    int zero;
    /**
     * Starts true; open and close act only when the state actually changes, so repeated calls do
     * not restart the animation.
     */
    boolean isClosed = true;
    private MeasureType selectedMeasure;

    public ChartMenu(Context context) {
        super(context, null);
    }

    public ChartMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, and onDraw is what runs init here.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws nothing itself; it only triggers the one-time init.
        init();
    }

    private void init() {

        // The first item works as an "already initialised" flag, so the setup runs only once.
        if (globalAirIndexItem == null) {
            // The context must be a ChartActivity, or this cast fails.
            final ChartActivity activity = (ChartActivity) getContext();

            // With a height of 300 px, zero is -300, so the menu starts shifted fully above its
            // own top.
            zero = -getHeight();
            setTranslationY(zero);

            globalAirIndexItem = (TextViewDangerous) findViewById(R.id.globalAirIndexItem);
            globalAirIndexItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order: slide the menu away, clear every highlight, highlight the tapped
                    // item, then tell the activity.
                    close();
                    deselectAllItems();
                    v.setSelected(true);
                    activity.setSelectedMeasure(MeasureType.RAWL);
                }
            });

            volatileCompoundsItem = (TextViewDangerous) findViewById(R.id.volatileCompoundsItem);
            volatileCompoundsItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This handler, like the four after it, clears every highlight without marking
                    // the tapped item; only setSelectedMeasure marks it.
                    close();
                    deselectAllItems();
                    activity.setSelectedMeasure(MeasureType.VOC);
                }
            });

            particulateMatterItem = (TextViewDangerous) findViewById(R.id.particulateMatterItem);
            particulateMatterItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    deselectAllItems();
                    activity.setSelectedMeasure(MeasureType.PM);
                }
            });

            carbonDioxideItem = (TextViewDangerous) findViewById(R.id.carbonDioxideItem);
            carbonDioxideItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    deselectAllItems();
                    activity.setSelectedMeasure(MeasureType.CO2);
                }
            });

            humidityItem = (TextViewDangerous) findViewById(R.id.humidityItem);
            humidityItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    deselectAllItems();
                    activity.setSelectedMeasure(MeasureType.HUM);
                }
            });

            temperatureItem = (TextViewDangerous) findViewById(R.id.temperatureItem);
            temperatureItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    deselectAllItems();
                    activity.setSelectedMeasure(MeasureType.TMP);
                }
            });

            // Applies any dangerous state and selected measure that were set before the items were
            // found.
            cascadeDangerousState();
            updateSelectedItem();
        }
    }

    private void deselectAllItems() {
        if (globalAirIndexItem != null)
            globalAirIndexItem.setSelected(false);
        if (volatileCompoundsItem != null)
            volatileCompoundsItem.setSelected(false);
        if (particulateMatterItem != null)
            particulateMatterItem.setSelected(false);
        if (carbonDioxideItem != null)
            carbonDioxideItem.setSelected(false);
        if (humidityItem != null)
            humidityItem.setSelected(false);
        if (temperatureItem != null)
            temperatureItem.setSelected(false);
    }

    public void open() {
        if (isClosed) {
            isClosed = false;
            Log.i("bigint", "open menu");
            setVisibility(View.VISIBLE);
            // Raised above its siblings so the sliding menu draws over the chart.
            bringToFront();
            openAnimation();
        }
    }

    public void close() {
        if (!isClosed) {
            isClosed = true;
            Log.i("bigint", "close menu");
            closeAnimation();
        }
    }


    private void openAnimation() {
        // Slides from zero to zero plus the current height. With a height of 300 px, that is -300
        // to 0 over 500 ms; closeAnimation runs the same path in reverse.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY", zero, zero + getHeight());
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(500);
        anim.start();
    }

    private void closeAnimation() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY", zero + getHeight(), zero);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(500);
        anim.start();
    }

    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public void setDangerous(boolean dangerous) {
        super.setDangerous(dangerous);
        // Re-applies the dangerous state to the items; before init this does nothing to them.
        cascadeDangerousState();
    }

    private void cascadeDangerousState() {
        if (globalAirIndexItem != null)
            globalAirIndexItem.setDangerous(isDangerous());
        if (volatileCompoundsItem != null)
            volatileCompoundsItem.setDangerous(isDangerous());
        if (particulateMatterItem != null)
            particulateMatterItem.setDangerous(isDangerous());
        if (carbonDioxideItem != null)
            carbonDioxideItem.setDangerous(isDangerous());
        if (humidityItem != null)
            humidityItem.setDangerous(isDangerous());
        if (temperatureItem != null)
            temperatureItem.setDangerous(isDangerous());
    }

    public void setSelectedMeasure(MeasureType selectedMeasure) {
        this.selectedMeasure = selectedMeasure;
        deselectAllItems();
        // Clears all highlights first so that only the item for the new measure stays marked.
        updateSelectedItem();
    }

    private void updateSelectedItem() {
        // A null measure, or items not yet found, leaves everything unhighlighted.
        if (selectedMeasure != null)
            switch (selectedMeasure) {
                case RAWL:
                    if (globalAirIndexItem != null)
                        globalAirIndexItem.setSelected(true);
                    break;
                case VOC:
                    if (volatileCompoundsItem != null)
                        volatileCompoundsItem.setSelected(true);
                    break;
                case PM:
                    if (particulateMatterItem != null)
                        particulateMatterItem.setSelected(true);
                    break;
                case CO2:
                    if (carbonDioxideItem != null)
                        carbonDioxideItem.setSelected(true);
                    break;
                case HUM:
                    if (humidityItem != null)
                        humidityItem.setSelected(true);
                    break;
                case TMP:
                    if (temperatureItem != null)
                        temperatureItem.setSelected(true);
                    break;
            }

    }
}
