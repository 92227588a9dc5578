package inprogress.foobot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button (the passive view) that turns into a text editor when clicked, with the keyboard shown.
 * The done/enter action hands the trimmed text to the OnTextValidatedListener and Back goes to the
 * OnEditorBackListener; both end with the button shown again.
 */
public class AutoShowEditor extends LinearLayout implements View.OnClickListener,
        TextView.OnEditorActionListener, EditTextBackEvent.OnBackListener {

    private final CompoundButton passiveView;
    private final EditTextBackEvent editor;
    private OnTextValidatedListener onTextValidatedListener;
    private OnEditorBackListener onEditorBackListener;

    /**
     * Both views are added to this layout, so neither may already have a parent. The passive view
     * is above, and only one of them is visible at a time.
     */
    public AutoShowEditor(Context context, AttributeSet attrs, CompoundButton passiveView, EditTextBackEvent editor) {
        super(context, attrs);
        setOrientation(VERTICAL);
        this.passiveView = passiveView;
        this.editor = editor;

        addView(passiveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(editor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editor.setVisibility(GONE);
        // Single line, so enter ends the edit through the done action.
        editor.setSingleLine(true);
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        passiveView.setOnClickListener(this);
        editor.setOnEditorActionListener(this);
        // With this listener set, Back is consumed while editing and ends up in onBack.
        editor.setOnBackListener(this);
    }

    @Override
    public void onClick(View view) {
        startEdit();
    }

    public void startEdit() {
        passiveView.setVisibility(GONE);
        editor.setVisibility(VISIBLE);
        editor.requestFocus();
        // Puts the cursor after the existing text.
        editor.setSelection(editor.getText().length());
        // Posted, so the keyboard is asked for once the editor is laid out and focused.
        editor.post(new Runnable() {
            @Override
            public void run() {
                getInputMethodManager().showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Hides the editor and the keyboard and shows the passive view again; the text is kept.
     */
    public void cancelEdit() {
        getInputMethodManager().hideSoftInputFromWindow(editor.getWindowToken(), 0);
        editor.clearFocus();
        editor.setVisibility(GONE);
        passiveView.setVisibility(VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Enter comes as a key down with IME_NULL when no action is set by the keyboard.
        if (actionId == EditorInfo.IME_NULL && event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            // The key up of the same Enter press is swallowed, so the text is handed over only
            // once.
            return true;
        }
        // Done before the listener, so the listener sees the passive view and may call startEdit
        // again.
        cancelEdit();
        if (onTextValidatedListener != null) {
            // Trimmed; whitespace only gives an empty string.
            onTextValidatedListener.onTextValidation(this, editor.getText().toString().trim());
        }
        return true;
    }

    @Override
    public void onBack(EditTextBackEvent editText, String text) {
        // A back listener takes over ending the edit; the editor stays open until it calls
        // cancelEdit.
        if (onEditorBackListener != null) {
            onEditorBackListener.onEditorBack(this, text);
        } else {
            cancelEdit();
        }
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public CompoundButton getPassiveView() {
        return passiveView;
    }

    public void setOnTextValidatedListener(OnTextValidatedListener onTextValidatedListener) {
        this.onTextValidatedListener = onTextValidatedListener;
    }

    public void setOnEditorBackListener(OnEditorBackListener onEditorBackListener) {
        this.onEditorBackListener = onEditorBackListener;
    }

    public interface OnTextValidatedListener {
        /**
         * @param view the AutoShowEditor
         * @param text the entered text, trimmed; may be empty
         */
        void onTextValidation(View view, String text);
    }

    public interface OnEditorBackListener {
        void onEditorBack(AutoShowEditor editor, String text);
    }
}
