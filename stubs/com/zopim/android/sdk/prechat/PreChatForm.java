// A stand-in for the Zopim chat SDK's pre-chat form settings, for running the app here.
package com.zopim.android.sdk.prechat;

public class PreChatForm {
    public enum Field { NOT_REQUIRED, REQUIRED }

    private final Field email;

    private PreChatForm(Field email) {
        this.email = email;
    }

    public Field getEmail() {
        return email;
    }

    public static class Builder {
        private Field email = Field.NOT_REQUIRED;

        public Builder email(Field field) {
            email = field;
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(email);
        }
    }
}
