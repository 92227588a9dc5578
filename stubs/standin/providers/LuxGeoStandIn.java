// A stand-in for LuxGEO's server (my.luxproducts.com: OAuth login, token exchange with Basic client auth,
// thermostats and locations for a Bearer token, token revocation), for running the app here.
package standin.providers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves this provider's OAuth login, token, revoke and device paths from the accounts kept by the
 * base class.
 */
public class LuxGeoStandIn extends OAuthStandIn {

    public static final int DEFAULT_PORT = 8445;
    private static final String TOKEN_PATH = "/connect/oauth/token";

    @Override
    protected String[] hostProperties() {
        return new String[] {"LuxGEOHost"};
    }

    @Override
    protected void seed(Account account) {
        account.structureName = "Home";
        account.thermostats.add(new Thermostat("Hallway", false, true));
        account.thermostats.add(new Thermostat("Basement", false, false));
    }

    @Override
    protected void serve(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        String method = ex.getRequestMethod();
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/connect/oauth/authorize")) {
            if (params.get("client_id") == null || params.get("redirect_uri") == null || !"code".equals(params.get("response_type"))) {
                answer(ex, 400, "text/html", "<html><body>Invalid authorization request</body></html>");
                return;
            }
            loginPage(ex, path, params, params.get("redirect_uri"));
        } else if (path.equals(TOKEN_PATH) && method.equals("POST")) {
            String[] client = basicClient(authorization);
            // Any client id with a non-empty secret is accepted. A real OAuth server would check
            // the secret against the client's registered one.
            if (client == null || client[1].isEmpty()) {
                json(ex, 401, error("invalid_client", "Bad client credentials"));
                return;
            }
            String token = "authorization_code".equals(params.get("grant_type"))
                    ? exchange(params.get("code"), client[0], params.get("redirect_uri")) : null;
            if (token == null) {
                json(ex, 400, error("invalid_grant", "Invalid authorization code"));
                return;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("access_token", token);
            answer.put("token_type", "Bearer");
            // This value is only reported: tokens here stay valid until revoked.
            answer.put("expires_in", 3600L);
            json(ex, 200, answer);
        } else if (path.startsWith(TOKEN_PATH + "/") && method.equals("DELETE")) {
            answer(ex, revoke(path.substring(TOKEN_PATH.length() + 1)) ? 204 : 404, "application/json", "");
        } else if ((path.equals("/connect/api/v1/devices") || path.equals("/connect/api/v1/structures")) && method.equals("GET")) {
            Account account = authorization != null && authorization.startsWith("Bearer ")
                    ? account(authorization.substring(7).trim()) : null;
            if (account == null) {
                json(ex, 401, error("invalid_token", "Invalid access token"));
                return;
            }
            json(ex, 200, path.endsWith("/devices") ? devices(account) : structures(account));
        } else {
            json(ex, 404, error("not_found", method + " " + path));
        }
    }

    /** {client id, secret} from "Basic base64(id:secret)", or null. */
    private static String[] basicClient(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String decoded = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<Map<String, Object>> devices(Account account) {
        List<Map<String, Object>> devices = new ArrayList<>();
        for (Thermostat t : account.thermostats) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("uuid", t.id);
            item.put("name", t.name);
            item.put("location_id", t.located ? account.structureId : "");
            item.put("location_name", t.located ? account.structureName : "");
            devices.add(item);
        }
        return devices;
    }

    private static List<Map<String, Object>> structures(Account account) {
        List<String> ids = new ArrayList<>();
        for (Thermostat t : account.thermostats) {
            if (t.located) {
                ids.add(t.id);
            }
        }
        Map<String, Object> structure = new LinkedHashMap<>();
        structure.put("location_id", account.structureId);
        structure.put("location_name", account.structureName);
        structure.put("devices", ids);
        List<Map<String, Object>> structures = new ArrayList<>();
        structures.add(structure);
        return structures;
    }
}
