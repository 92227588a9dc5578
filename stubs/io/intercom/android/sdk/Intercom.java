// A stand-in for the Intercom SDK's client, for running the app here (state kept in memory, no server).
package io.intercom.android.sdk;


import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom client;

    private String userId;

    public static synchronized Intercom client() {
        if (client == null) {
            client = new Intercom();
        }
        return client;
    }

    /** Starts a session for a known user. */
    public synchronized void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
    }

    /** Ends the session and forgets the user. */
    public synchronized void reset() {
        userId = null;
    }

    public synchronized String getUserId() {
        return userId;
    }
}
