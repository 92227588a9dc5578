package inprogress.foobot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that hands the Back key to a listener, even while the soft keyboard is shown.
 */
public class EditTextBackEvent extends EditText {

    /**
     * Only one listener is kept; setting another replaces it.
     */
    private OnBackListener onBackListener;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With a listener set, Back is consumed (down and up) so neither the keyboard nor the activity
     * acts on it; the listener is told on the key up.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Without a listener, Back works as for a plain EditText.
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // The text is read on the key up, as it stands at that moment.
                onBackListener.onBack(this, getText().toString());
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackListener(OnBackListener onBackListener) {
        this.onBackListener = onBackListener;
    }

    public interface OnBackListener {
        void onBack(EditTextBackEvent editText, String text);
    }
}
