// A stand-in for Nest's servers (home.nest.com login, api.home.nest.com tokens, developer-api.nest.com data),
// all on one localhost port, for running the app here.
package standin.providers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves the login, token, revoke and data paths of three provider hosts on one port, using the
 * accounts kept by the base class.
 */
public class NestStandIn extends OAuthStandIn {

    public static final int DEFAULT_PORT = 8444;
    /** The redirect registered for the app's client. */
    public static final String CALLBACK = "http://localhost:8080/auth/nest/callback";

    @Override
    protected String[] hostProperties() {
        return new String[] {"NestHomeHost", "NestApiHost", "NestDeveloperApiHost"};
    }

    @Override
    protected void seed(Account account) {
        account.structureName = "Home";
        account.thermostats.add(new Thermostat("Living Room", true, true));
        account.thermostats.add(new Thermostat("Bedroom", false, true));
    }

    @Override
    protected void serve(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        String method = ex.getRequestMethod();
        if (path.equals("/login/oauth2")) {
            if (params.get("client_id") == null) {
                answer(ex, 400, "text/html", "<html><body>Missing client_id</body></html>");
                return;
            }
            String state = params.get("state");
            loginPage(ex, path, params, state == null ? CALLBACK : CALLBACK + "?state=" + URLEncoder.encode(state, "UTF-8"));
        } else if (path.equals("/oauth2/access_token") && method.equals("POST")) {
            // Any non-null client_secret passes. It is never checked against a registered secret
            // as a real OAuth server would.
            String token = params.get("client_secret") == null || !"authorization_code".equals(params.get("grant_type"))
                    ? null : exchange(params.get("code"), params.get("client_id"), null);
            if (token == null) {
                json(ex, 400, error("oauth2_error", "authorization code not found"));
                return;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("access_token", token);
            // Tokens here never expire, whatever this says; they last until revoked.
            answer.put("expires_in", 315569260L);
            json(ex, 200, answer);
        } else if (path.startsWith("/oauth2/access_tokens/") && method.equals("DELETE")) {
            answer(ex, revoke(path.substring("/oauth2/access_tokens/".length())) ? 204 : 404, "application/json", "");
        } else if ((path.equals("/devices") || path.equals("/structures")) && method.equals("GET")) {
            Account account = account(params.get("auth"));
            if (account == null) {
                json(ex, 401, error("unauthorized", "unauthorized"));
                return;
            }
            json(ex, 200, path.equals("/devices") ? devices(account) : structures(account));
        } else {
            json(ex, 404, error("not_found", method + " " + path));
        }
    }

    private static Map<String, Object> devices(Account account) {
        Map<String, Object> thermostats = new LinkedHashMap<>();
        for (Thermostat t : account.thermostats) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("device_id", t.id);
            item.put("name", t.name);
            item.put("has_fan", t.hasFan);
            item.put("structure_id", account.structureId);
            thermostats.put(t.id, item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("thermostats", thermostats);
        return answer;
    }

    private static Map<String, Object> structures(Account account) {
        String[] ids = new String[account.thermostats.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = account.thermostats.get(i).id;
        }
        Map<String, Object> structure = new LinkedHashMap<>();
        structure.put("structure_id", account.structureId);
        structure.put("name", account.structureName);
        structure.put("thermostats", Arrays.asList(ids));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(account.structureId, structure);
        return answer;
    }
}
