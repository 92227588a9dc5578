// A stand-in for the Zopim chat SDK's entry point, for running the app here.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

public class ZopimChat {
    private static DefaultConfig config;
    private static VisitorInfo visitorInfo;

    /** Sets the chat up for an account; the returned config takes the pre-chat form. */
    public static synchronized DefaultConfig init(String accountKey) {
        config = new DefaultConfig(accountKey);
        return config;
    }

    public static synchronized DefaultConfig getConfig() {
        return config;
    }

    /** Replaces the visitor details shown to support in the next chat. */
    public static synchronized void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static synchronized VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    /** Tracks a page the visitor went to; the stand-in keeps nothing. */
    public static void trackEvent(String event) {
    }

    public static class DefaultConfig {
        private final String accountKey;
        private PreChatForm preChatForm;

        DefaultConfig(String accountKey) {
            this.accountKey = accountKey;
        }

        public DefaultConfig preChatForm(PreChatForm form) {
            preChatForm = form;
            return this;
        }

        public String getAccountKey() {
            return accountKey;
        }

        public PreChatForm getPreChatForm() {
            return preChatForm;
        }
    }
}
