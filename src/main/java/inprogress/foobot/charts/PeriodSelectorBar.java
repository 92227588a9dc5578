/*
 * A RelativeLayout-based bar of four radio buttons for choosing a chart period (minutes, hours,
 * days or weeks). Each choice is logged to the app analytics tracker and passed to one listener.
 * Its child views are looked up only in init(), which must run after the layout's children exist.
 * selectPeriod may be called before that: the requested type is stored and applied when init()
 * runs. hide() and show() slide the bar out or in with 250 ms animations, and setDangerous passes
 * one flag to the group, the four buttons and the clock image.
 */
package inprogress.foobot.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import inprogress.foobot.R;
import inprogress.foobot.analytics.AnalyticsTrackers;
import inprogress.foobot.model.DurationType;
import inprogress.foobot.view.ImageViewDangerous;
import inprogress.foobot.view.RadioButtonDangerous;
import inprogress.foobot.view.RadioGroupDangerous;

public class PeriodSelectorBar extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * Fetched once per instance from the shared AnalyticsTrackers singleton when the view is
     * constructed.
     */
    protected Tracker appTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);

    /**
     * Guards init() so the child lookups and listener registration happen only once, however often
     * init() is called.
     */
    private boolean inited = false;
    private OnPeriodSelectListener onPeriodSelectListener;

    private RadioGroupDangerous radioGroup;
    private RadioButtonDangerous minutesPeriodButton;
    private RadioButtonDangerous hoursPeriodButton;
    private RadioButtonDangerous daysPeriodButton;
    private RadioButtonDangerous weeksPeriodButton;
    private ImageViewDangerous clockImage;
    /**
     * Last period passed to selectPeriod, kept even while radioGroup is still null so init() can
     * apply it later.
     */
    private DurationType durationType;
    /**
     * Starts false, so show() does nothing until hide() has run once; the guards make repeated
     * hide or show calls no-ops.
     */
    private boolean hidden = false;
    private boolean dangerous;

    public PeriodSelectorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after inflation because findViewById only finds children that are already attached;
     * the casts require the layout to use the Dangerous view subclasses for these ids.
     */
    public void init() {
        if (!inited) {
            inited = true;

            radioGroup = (RadioGroupDangerous) findViewById(R.id.periodSelectBar);
            minutesPeriodButton = (RadioButtonDangerous) findViewById(R.id.minutesPeriodButton);
            hoursPeriodButton = (RadioButtonDangerous) findViewById(R.id.hoursPeriodButton);
            daysPeriodButton = (RadioButtonDangerous) findViewById(R.id.daysPeriodButton);
            weeksPeriodButton = (RadioButtonDangerous) findViewById(R.id.weeksPeriodButton);
            clockImage = (ImageViewDangerous) findViewById(R.id.clockImage);

            minutesPeriodButton.setOnCheckedChangeListener(this);
            hoursPeriodButton.setOnCheckedChangeListener(this);
            daysPeriodButton.setOnCheckedChangeListener(this);
            weeksPeriodButton.setOnCheckedChangeListener(this);

            // Applies a selection requested before init(), which selectPeriod could only store
            // because radioGroup was still null.
            if (durationType != null) {
                selectPeriod(durationType);
            }
        }

    }

    /**
     * Unchecked events are ignored, so switching from minutes to hours acts only on the hours
     * button becoming checked, sending a Click event with action "HOURSButton".
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            DurationType selectedDurationType = null;
            if (compoundButton == minutesPeriodButton) {
                selectedDurationType = DurationType.MINUTES;
            } else if (compoundButton == hoursPeriodButton) {
                selectedDurationType = DurationType.HOURS;
            } else if (compoundButton == daysPeriodButton) {
                selectedDurationType = DurationType.DAYS;
            } else if (compoundButton == weeksPeriodButton) {
                selectedDurationType = DurationType.WEEKS;
            }
            if (selectedDurationType != null) {
                Log.i("Analytics", "Click " + selectedDurationType.name() + "Button");
                appTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Click")
                        .setAction(selectedDurationType.name() + "Button")
                        .build());

            }
            // Runs even when the button is not one of the four, so the listener can receive null
            // in that case.
            notifyOnPeriodSelectListener(selectedDurationType);
        }
    }

    public void notifyOnPeriodSelectListener(DurationType durationType) {
        if (onPeriodSelectListener != null) {
            onPeriodSelectListener.onPeriodSelect(durationType);
        }
    }

    public void setOnPeriodSelectListener(OnPeriodSelectListener onPeriodSelectListener) {
        this.onPeriodSelectListener = onPeriodSelectListener;
    }

    /**
     * INVISIBLE rather than GONE, so the bar keeps its layout space and siblings do not shift.
     */
    public void hide() {
        if (!hidden) {
            clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
            animation.setDuration(250);
            startAnimation(animation);
            setVisibility(View.INVISIBLE);
            hidden = true;
        }
    }

    public void show() {
        if (hidden) {
            clearAnimation();
            // Made visible before the slide-in starts so the animation is drawn from its first
            // frame.
            setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
            animation.setDuration(250);
            startAnimation(animation);

            hidden = false;
        }
    }

    /**
     * When radioGroup.check changes which button is checked, that button's listener fires, so a
     * programmatic selection also sends analytics and notifies the listener. Null or any other
     * type only updates the stored field.
     */
    public void selectPeriod(DurationType durationType) {
        this.durationType = durationType;

        if (radioGroup != null) {
            if (durationType == DurationType.MINUTES) {
                radioGroup.check(R.id.minutesPeriodButton);
            } else if (durationType == DurationType.HOURS) {
                radioGroup.check(R.id.hoursPeriodButton);
            } else if (durationType == DurationType.DAYS) {
                radioGroup.check(R.id.daysPeriodButton);
            } else if (durationType == DurationType.WEEKS) {
                radioGroup.check(R.id.weeksPeriodButton);
            }
        }
    }

    /**
     * Needs init() to have run first, because it dereferences every view field that init()
     * assigns.
     */
    public void setDangerous(boolean dangerous) {
        this.dangerous = dangerous;
        radioGroup.setDangerous(dangerous);
        minutesPeriodButton.setDangerous(dangerous);
        hoursPeriodButton.setDangerous(dangerous);
        daysPeriodButton.setDangerous(dangerous);
        weeksPeriodButton.setDangerous(dangerous);
        clockImage.setDangerous(dangerous);
    }

    /**
     * Returns null until init() has run.
     */
    public RadioGroup getRadioGroup() {
        return radioGroup;
    }

    /**
     * Implementations may be handed null, as onCheckedChanged notifies even for an unrecognised
     * button.
     */
    public interface OnPeriodSelectListener {
        void onPeriodSelect(DurationType durationType);
    }
}
