// A stand-in base for the thermostat providers' OAuth servers (Nest, LuxGEO), for running the app here: accounts
// made at first sign-in on a login page, each seeded with a structure and thermostats; one-use codes given by
// redirect, exchanged for tokens; tokens answered, refused when unknown, revoked.
package standin.providers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class OAuthStandIn extends HttpsStandIn {

    static final class Thermostat {
        final String id = UUID.randomUUID().toString();
        final String name;
        final boolean hasFan, located;

        Thermostat(String name, boolean hasFan, boolean located) {
            this.name = name;
            this.hasFan = hasFan;
            this.located = located;
        }
    }

    static final class Account {
        final String password;
        final String structureId = UUID.randomUUID().toString();
        String structureName;
        final List<Thermostat> thermostats = new ArrayList<>();

        Account(String password) {
            this.password = password;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new HashMap<>();
    /** code -> {email, client id, redirect} */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();

    protected abstract void seed(Account account);

    /** Signs in (making the account at first use) and gives a token, as a finished login would. */
    public synchronized String issueToken(String email, String password) {
        Account account = signIn(email, password);
        if (account == null) {
            throw new IllegalArgumentException("wrong password for " + email);
        }
        String token = randomString();
        tokens.put(token, account);
        return token;
    }

    public synchronized boolean isTokenValid(String token) {
        return tokens.containsKey(token);
    }

    private Account signIn(String email, String password) {
        // An unknown email creates a new account with whatever password comes first, so any first
        // sign-in succeeds. The real providers only sign in existing accounts.
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account(password);
            seed(account);
            accounts.put(email, account);
        }
        return account.password.equals(password) ? account : null;
    }

    static String randomString() {
        return new java.math.BigInteger(160, RANDOM).toString(36);
    }

    /**
     * The login page: a form without email shows it; a submitted form signs in and redirects to
     * redirectBase with the new code appended.
     */
    protected void loginPage(HttpExchange ex, String path, Map<String, String> params, String redirectBase) throws IOException {
        String email = params.get("email");
        String message = "";
        if (email != null && !email.isEmpty()) {
            if (signIn(email, params.get("password") == null ? "" : params.get("password")) != null) {
                String code = randomString();
                codes.put(code, new String[] {email, params.get("client_id"), params.get("redirect_uri")});
                redirect(ex, redirectBase + (redirectBase.contains("?") ? "&" : "?") + "code=" + code);
                return;
            }
            message = "<p class=\"error\">Wrong email or password.</p>";
        }
        StringBuilder form = new StringBuilder("<html><body><h1>Sign in</h1>").append(message)
                .append("<form method=\"post\" action=\"").append(path).append("\">");
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("email") && !param.getKey().equals("password")) {
                form.append("<input type=\"hidden\" name=\"").append(html(param.getKey()))
                        .append("\" value=\"").append(html(param.getValue())).append("\">");
            }
        }
        form.append("<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">")
                .append("<button type=\"submit\">Sign in</button></form></body></html>");
        answer(ex, 200, "text/html", form.toString());
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Uses up the code; gives a new token, or null when the code, client or redirect does not match. */
    protected String exchange(String code, String clientId, String redirectUri) {
        // Codes end here only when used, never with time. Real OAuth servers let them lapse after
        // a short while.
        String[] issued = code == null ? null : codes.remove(code);
        if (issued == null || clientId == null || !clientId.equals(issued[1])
                || (issued[2] != null && !issued[2].equals(redirectUri))) {
            return null;
        }
        String token = randomString();
        tokens.put(token, accounts.get(issued[0]));
        return token;
    }

    protected Account account(String token) {
        return token == null ? null : tokens.get(token);
    }

    protected boolean revoke(String token) {
        return tokens.remove(token) != null;
    }
}
