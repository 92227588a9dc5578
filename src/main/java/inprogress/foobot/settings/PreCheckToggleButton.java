package inprogress.foobot.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A {@link PreCheckToggleButton} has an optional {@link Checker} that gets called before
 * the toggle button gets checked, whether programmatically or via user interaction. The {@link #setChecked(boolean) check} methods
 * do not get called if the {@link Checker}'s check method returns <code>false</code>.
 */
public class PreCheckToggleButton extends ToggleButton {

    /**
     * Null means every setChecked call goes through unchecked.
     */
    private Checker checker;

    public PreCheckToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreCheckToggleButton(Context context) {
        this(context, null);
    }

    /**
     * Sets a custom {@link Checker} on this toggle button
     *
     * @param checker The custom {@link Checker}
     */
    public void setChecker(Checker checker) {
        this.checker = checker;
    }

    /**
     * This also covers toggles made by the user, since ToggleButton routes clicks through
     * setChecked; a rejected state leaves the button unchanged and fires no listener.
     */
    @Override
    public void setChecked(boolean checked) {
        // A checker returning false vetoes both the checked and the unchecked transition, not only
        // checking.
        if (checker == null || checker.check(this, checked)) {
            super.setChecked(checked);
        }
    }

    /**
     * Checkers are attached to {@link PreCheckToggleButton}s and check whether the toggle button can be checked
     */
    public interface Checker {

        /**
         * Checks whether the toggle button can be checked
         *
         * @param toggleButton The toggle button
         * @param isChecked    The new intended state
         * @return <code>true</code> if the toggle button can be checked, <code>false</code> otherwise
         */
        boolean check(PreCheckToggleButton toggleButton, boolean isChecked);

    }
}
