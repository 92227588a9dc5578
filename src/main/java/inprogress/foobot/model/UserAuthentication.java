package inprogress.foobot.model;

import java.io.Serializable;

/**
 * Credentials of the logged user; the JWT is null until the server gave one, and the API clients
 * then fall back to user name and password.
 */
public class UserAuthentication implements Serializable {

    private String userName;
    private String password;
    /**
     * There is no setter for the JWT, so it is set only through the three-argument constructor.
     */
    private String jwt;

    public UserAuthentication() {
    }

    public UserAuthentication(String userName, String password, String jwt) {
        this.userName = userName;
        this.password = password;
        this.jwt = jwt;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getJwt() {
        return jwt;
    }
}
