/*
 * Settings group that expands to show editable email and password fields, filled in from the
 * values given at construction. The same instance watches both fields. After any edit it reads the
 * current text of both fields and passes the pair to the credentials listener. getChildView must
 * have built the view before any edit arrives, and in practice edits only come from those fields.
 */
package inprogress.foobot.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import inprogress.foobot.R;
import inprogress.foobot.view.DangerousStyleableHelper;

public class AccountSettingsGroup extends SettingsGroup implements TextWatcher {

    /**
     * Built once by getChildView and reused, so the watchers are attached a single time;
     * afterTextChanged looks up both fields in it.
     */
    private View view;
    private OnAccountCredentialsChangeListener onAccountCredentialsChangeListener;
    private final String userName;
    private final String password;

    public AccountSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous, OnAccountCredentialsChangeListener onAccountCredentialsChangeListener, String userName, String password) {
        super(layoutInflater, context, isDangerous);
        this.onAccountCredentialsChangeListener = onAccountCredentialsChangeListener;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.my_account);
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_account;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView() {
        if(this.view == null) {
            // Inflated with no parent, which is why the InflateParams lint warning is suppressed;
            // the list that hosts the group attaches the view itself.
            View view = layoutInflater.inflate(R.layout.settings_group_account, null);
            EditText email = (EditText) view.findViewById(R.id.settings_account_email_edit_text);
            email.setText(userName);
            // The watcher is added after setText, so filling in the stored values does not report
            // a change to the listener.
            email.addTextChangedListener(this);
            EditText password = (EditText) view.findViewById(R.id.settings_account_password_edit_text);
            password.setText(this.password);
            password.addTextChangedListener(this);
            // Applies the dangerous style to the whole inflated tree after both fields are set up.
            DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
            this.view = view;
        }
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are re-read whichever one changed, so the listener always gets a full email
        // and password pair, for example the new email with the unchanged password.
        if (onAccountCredentialsChangeListener != null) {
            EditText emailEditText = (EditText) view.findViewById(R.id.settings_account_email_edit_text);
            String email = emailEditText.getText().toString();
            EditText passwordEditText = (EditText) view.findViewById(R.id.settings_account_password_edit_text);
            String password = passwordEditText.getText().toString();
            onAccountCredentialsChangeListener.onAccountCredentialsChange(email, password);
        }
    }

    /**
     * Receives both credentials on each keystroke-level edit of either field.
     */
    public interface OnAccountCredentialsChangeListener {
        void onAccountCredentialsChange(String email, String password);
    }
}
