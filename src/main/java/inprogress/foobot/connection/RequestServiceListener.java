/*
 * Base class with empty callbacks for RequestService events (authentication state, network loss
 * and return, user info, and per-device info or error), so a subclass overrides only what it
 * needs.
 */
package inprogress.foobot.connection;

public class RequestServiceListener {
    /**
     * Three states: null until some code sets it to true or false.
     */
    public Boolean userInfoTriggered = null;

    public void onUnauthorized() {
    }

    public void onAuthenticated() {
    }

    public void onNetworkConnectionLost() {
    }

    public void onNetworkConnectionBack() {
    }

    public void onUserInfo() {
    }

    public void onQuarorixInfo(RequestService.DeviceContainer deviceContainer) {
    }

    public void onQuarorixError(String uuid) {
    }
}
