package inprogress.foobot.settings.externaldevices.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * OAuth token answer of the Nest and LP servers, parsed by Gson and passed between screens.
 */
public class AccessToken implements Serializable {

    /**
     * The names match the JSON keys of the token answer, which Gson reads into these fields.
     */
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("expires_in")
    private Long expiresIn;

    public AccessToken(String accessToken, Long expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
