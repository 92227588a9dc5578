/*
 * Abstract base for REST clients that builds a request URL from a host/version/what/who template,
 * sends one HTTP call through Apache HttpClient with the chosen auth headers, and maps the JSON
 * reply with Jackson. Per-request state (method, body, extra headers) is set through setters, read
 * by JsonRequest, then reset by Init once GetObjectRequest or GetListRequest has the reply. A JWT
 * found in a response header replaces the stored token, so later calls on the same instance send
 * it. The static Build methods create a subclass reflectively and then apply credentials.
 */
package com.quarorix.liblabclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.core.ServiceResolver;
import com.quarorix.liblabclient.core.WsDefinition;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.misc.Cypher;
import com.quarorix.liblabclient.misc.HttpTools;
import com.quarorix.liblabclient.type.RawString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/*
 REST API TOOLS
 */
public abstract class ApiClient extends ServiceResolver implements WsDefinition {

    public static final String GET = "get";
    public static final String POST = "post";
    public static final String PUT = "put";
    public static final String DELETE = "delete";
    public static final String JWT_TOKEN_HEADER = "X-AUTH-TOKEN";
    public static final String AK_TOKEN_HEADER = "X-API-KEY-TOKEN";
    
    public static final String MAVEN_PROPERTIES_PATH = "/maven.properties";
    
    /**
     * Built once at class load from OS system properties plus sdk.current.version read from
     * /maven.properties; if that key is absent the lookup returns null and StringBuilder appends
     * the text "null".
     */
    private static String userAgent = new StringBuilder().append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.arch")).append(" - ApiClient Java").append(" - ").append(System.getProperty("os.version"))
            .append(" - Android SDK ").append(getPropertyFromFile(MAVEN_PROPERTIES_PATH, "sdk.current.version")).toString();

    protected String sVersion = "v2";
    private String sMethod;
    private String sBody;
    private Map<String,String> asRequestProperty;

    private String sHost = Environment.LOCAL.GetBaseUrl();
    private String domain = null;
    // REQUEST URL
    protected String sBaseUrl = "{host}/{version}/{what}/{who}/";
    protected String sWhat = "";  // Objectif
    protected String sWho = "";  // uuid or username

    protected String sUserName = null;
    private String sPassword = null;

    private String sDelegation = null;

    private String jwt = null;
    private String apiKey = null;

    public ApiClient(String sWhat, String sWho) {
        this.sWhat = sWhat;
        this.sWho = sWho;

        // Must run in the constructor so asRequestProperty is non-null before any header setter or
        // SetBodyJson is called.
        Init();
    }

    /**
     * Utiliser authData
     *
     * @param usernameOrUuid user uuid or username
     * @param sAuthUsername
     * @param sAuthPassword
     * @param type
     * @return
     */
    public static <T extends ApiClient> T Build(String usernameOrUuid, String sAuthUsername, String sAuthPassword, Class<T> type) {
        // instanciate needs the subclass to declare a constructor taking a single String;
        // delegation is cleared so only username and password are set.
        T cInstance = instanciate(usernameOrUuid, type);
        cInstance.SetUserPassword(sAuthUsername, sAuthPassword);
        cInstance.SetDelegation(null);
        return cInstance;
    }
    
    /**
     * @param <T>
     * @param usernameOrUuid uuid or username
     * @param type
     * @return 
     */
    public static <T extends ApiClient> T Build(String usernameOrUuid, Class<T> type) {
        return instanciate(usernameOrUuid, type);
    }
    
    /**
     * Usage de authData
     * @param usernameOrUuid user uuid or username
     * @param cAuthData
     * @param type
     * @return 
     */
    public static <T extends ApiClient> T Build(String usernameOrUuid, AuthData cAuthData, Class<T> type) {
        // Order matters: the username/password Build clears delegation, so the AuthData delegation
        // has to be applied afterwards.
        T cInstance = Build(usernameOrUuid, cAuthData.getUsername(), cAuthData.getPassword(), type);
        cInstance.SetDelegation(cAuthData.getDelegation());
        return cInstance;
    }

    /**
     * With token
     * @param usernameOrUuid user uuid or username
     * @param jsonWebToken
     * @param type
     * @return 
     */
    public static <T extends ApiClient> T Build(String usernameOrUuid, String jsonWebToken, Class<T> type) {
        // No username or password is set here, so on a URL ending in "/login/" JsonRequest sends
        // neither a JWT nor a basic Authorization header.
        T cInstance = instanciate(usernameOrUuid, type);
        cInstance.SetJwt(jsonWebToken);
        cInstance.SetDelegation(null);
        return cInstance;
    }

    /**
     * Resets method to GET, drops the body and replaces the header map, so a Content-Type or
     * custom header from one call does not leak into the next; if JsonRequest throws, this reset
     * is not reached and the old state stays.
     */
    final public void Init() {
        sMethod = ApiClient.GET;
        sBody = null;
        asRequestProperty = new HashMap();
    }

    public Environment GetEnvironment() {
        return eEnvironnement;
    }

    public void SetEnvironment(Environment eEnv) {
        eEnvironnement = eEnv;
    }

    public String getJwt() {
        return jwt;
    }

    public void SetHostLab(String sLab) {
        // Replaces any host given to SetHost with the address resolved for the lab and the current
        // environment.
        sHost = GetLabAdrs(sLab, eEnvironnement);
    }

    protected String getHost() {
        return sHost;
    }

    public void SetHost(String sHost) {
        this.sHost = sHost;
    }

    public void SetVersion(String sVersion) {
        this.sVersion = sVersion;
    }

    synchronized public void SetMethod(String sMethod) {
        this.sMethod = sMethod;
    }

    synchronized public void SetBody(String sBody) {
        this.sBody = sBody;
    }

    private synchronized void SetContentType(String sMime) {
        asRequestProperty.put("Content-Type", sMime);
    }

    synchronized protected void SetAcceptLanguage(String sAcceptLanguage) {
        asRequestProperty.put("Accept-Language", sAcceptLanguage);
    }

    synchronized public void SetHeaderEntry(String sProps, String sValue) {
        asRequestProperty.put(sProps, sValue);
    }

    public static String GetUserAgent() {
        return userAgent;
    }

    public static void SetUserAgent(String userAgent) {
        ApiClient.userAgent = userAgent;
    }

    public synchronized String getDomain() {
        return domain;
    }

    public synchronized void setDomain(String domain) {
        this.domain = domain;
    }

    protected boolean isProd() {
        // True when the PRODSERVER system property is set to any value, even empty, or when the
        // environment is PROD.
        return (System.getProperty("PRODSERVER") != null) || (eEnvironnement == Environment.PROD);
    }

    /**
     * Holds the instance lock across setting method, host and URL and running the request, so
     * another synchronized setter cannot change the shared per-request fields mid-call.
     */
    synchronized protected <T> List<T> prepRequestList(String sMethod, String sHostLab, String sUrl, Class<T> listType) {
        SetMethod(sMethod);
        SetHostLab(sHostLab);
        String sGetUrl = GetUrl(sUrl);
        return GetListRequest(sGetUrl, listType);
    }

    synchronized protected <T> T prepRequest(String sMethod, String sHostLab, String sUrl, Class<T> type) {
        SetMethod(sMethod);
        SetHostLab(sHostLab);
        String sGetUrl = GetUrl(sUrl);
        return GetObjectRequest(sGetUrl, type);
    }

    /**
     * Serializes with a fresh ObjectMapper, stores the JSON as the body and adds a Content-Type
     * header entry; serialization failures are logged and rethrown as
     * InternalServerErrorException.
     */
    synchronized protected void SetBodyJson(Object cObject) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String sJson = mapper.writeValueAsString(cObject);
            SetBody(sJson);
            SetContentType("application/json;charset=UTF-8");

        } catch (JsonProcessingException ex) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new InternalServerErrorException("JsonProcessingException " + ex.getMessage());
        }
    }

    /**
     * Affection des paramétres d'identification
     *
     * @param cAuthData
     */
    public void SetAuthData(AuthData cAuthData) {
        // Unlike SetUserPassword alone, this also replaces the delegation, with null if AuthData
        // carries none.
        SetUserPassword(cAuthData.getUsername(), cAuthData.getPassword());
        SetDelegation(cAuthData.getDelegation());
    }

    /**
     * @param sUserName
     * @param sPassword
     */
    public void SetUserPassword(String sUserName, String sPassword) {
        this.sUserName = sUserName;
        this.sPassword = sPassword;
    }

    synchronized public void SetJwt(String jwt) {
        this.jwt = jwt;
    }

    synchronized public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    synchronized public void SetDelegation(String sDelegation) {
        this.sDelegation = sDelegation;
    }

    public String GetUrl(String sEndPoint) {

        // Version, what and who pass through Cypher.UrlEncodeUTF8, while sHost and the endpoint
        // are inserted as given.
        String sBase = sBaseUrl.replace("{host}", sHost).replace("{version}", Cypher.UrlEncodeUTF8(sVersion)).replace("{what}", Cypher.UrlEncodeUTF8(sWhat)).replace("{who}", Cypher.UrlEncodeUTF8(sWho));
        return sBase + sEndPoint;
    }

    private String JsonRequest(String sUrl) {

        HttpRequestBase request = null;
        InputStreamEntity cEntity;
        // Matching is case-sensitive against the lowercase constants, so "GET" or any other value
        // leaves request null and triggers the exception below; only POST and PUT carry a body.
        if (sMethod.equals(GET)) {
            request = new HttpGet(sUrl);
        } else if (sMethod.equals(POST) || sMethod.equals(PUT)) {
            if (sMethod.equals(POST)) {
                request = new HttpPost(sUrl);
            } else {
                request = new HttpPut(sUrl);
            }
            if (sBody != null) {
                byte[] abBody = sBody.getBytes(Charset.forName("utf-8"));
                InputStream cInputStream = new ByteArrayInputStream(abBody);
                // The entity length is the UTF-8 byte count, not the character count: a body "é"
                // is 1 character but 2 bytes.
                cEntity = new InputStreamEntity(cInputStream, abBody.length);
                cEntity.setContentType("application/json;charset=UTF-8");
                ((HttpEntityEnclosingRequestBase) request).setEntity(cEntity);
            }

        } else if (sMethod.equals(DELETE)) {
            request = new HttpDelete(sUrl);
        }
        if (request == null) {
            throw new InternalServerErrorException("HTTP " + sMethod + " method not supported");
        }

        request.addHeader("Accept-Charset", "UTF-8");
        request.addHeader("User-Agent", userAgent);
        // AUTH header: token, except on the login endpoint; basic auth otherwise
        if (!StringUtils.isEmpty(jwt) && (!sUrl.endsWith("/login/"))) {
            request.addHeader(JWT_TOKEN_HEADER, jwt);
        } else if ((sPassword != null) && (sUserName != null)) {
            String sAuthorization = HttpTools.GetBasicAuth(sUserName, sPassword);
            request.addHeader("Authorization", sAuthorization);

        }
        
        if (!StringUtils.isEmpty(apiKey)) {
            request.addHeader(AK_TOKEN_HEADER, apiKey);
        }

        if (sDelegation != null) {
            request.addHeader("AuthDelegation", sDelegation);
        }


        // addHeader appends rather than replaces, so an entry named like an earlier header, such
        // as User-Agent, results in both values being sent.
        if (!asRequestProperty.isEmpty()) {
            for (Map.Entry<String, String> requestProperty : asRequestProperty.entrySet()) {
                request.addHeader(requestProperty.getKey(), requestProperty.getValue());
            }
        }

        String sJson;
        int iStatus;
        // The client and its response are closed once the body is read, releasing the connection.
        try (CloseableHttpClient httpclient = HttpClients.createDefault();
             CloseableHttpResponse cHttpResponse = httpclient.execute(request)) {

            // Status, body and headers are all read inside the try because the response is closed
            // when the block exits.
            iStatus = cHttpResponse.getStatusLine().getStatusCode();

            HttpEntity cHttpEntity = cHttpResponse.getEntity();
            if (cHttpEntity != null) {

                sJson = EntityUtils.toString(cHttpEntity, "UTF-8");

            } else {
                sJson = null;
            }

            // Runs before the status check, so a token header on an error response is still
            // stored.
            parseResponseHeader(cHttpResponse);

        } catch (IOException ex) {
            throw new InternalServerErrorException("CloseableHttpResponse or HttpEntity error : " + ex.getMessage());
        }
        // Any status of 400 or above is handed to HttpTools.ThrowsHttpException with the URL,
        // status and body; lower statuses return the body as is, possibly null.
        if (iStatus >= 400) {
            HttpTools.ThrowsHttpException(sUrl, iStatus, sJson);
        }
        return sJson;
    }

    /**
     * Mapping Json -> t
     *
     * @param <T>
     * @param sUrl
     * @param type Classe java du Json
     * @return
     */
    public <T> T GetObjectRequest(String sUrl, Class<T> type) {
        Object result = null;
        String sJson = JsonRequest(sUrl);

        // Reset happens after the reply is read and before mapping, so a mapping failure below
        // still leaves the instance ready for a fresh request.
        Init();
        // void.class, a null body or a whitespace-only body such as "  " yield null; RawString
        // wraps the text unparsed; other types go through Jackson with unknown JSON properties
        // ignored.
        if (type!=void.class && sJson != null && !sJson.trim().isEmpty()) {
            if (type.equals(RawString.class)) {
                result = new RawString(sJson);
            } else {
                try {
                    ObjectMapper mapper = new ObjectMapper();

                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    result = mapper.readValue(sJson, type);

                } catch (IOException ex) {
                    throw new InternalServerErrorException("ObjectMapper IOException : " + ex.getClass().getSimpleName() + " : " + ex.getMessage() + " Json: " + sJson);
                }
            }
        }
        return (T) result;
    }

    /**
     * 
     * @param <T>
     * @param sUrl
     * @param type Classe java du Json de la liste.
     * @return 
     */
    public <T> List<T> GetListRequest(String sUrl, Class<T> type) {
        // Same flow as GetObjectRequest, but the target is a List of the element type built
        // through Jackson's TypeFactory.
        String sJson = JsonRequest(sUrl);
        List<T> result;

        Init();
        if (sJson != null && !sJson.trim().isEmpty()) {

            try {
                ObjectMapper mapper = new ObjectMapper();

                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                result = mapper.readValue(sJson, mapper.getTypeFactory().constructCollectionType(List.class, type));
            } catch (IOException ex) {
                throw new InternalServerErrorException("ObjectMapper IOException : " + ex.getClass().getSimpleName() + " : " + ex.getMessage() + " Json: " + sJson);
            }
        } else {
            // A blank or missing body gives null rather than an empty list, so callers must check
            // for null.
            result = null;
        }
        return result;
    }

    /**
     * Only the first X-AUTH-TOKEN header is read; when the header is absent the existing token is
     * kept.
     */
    private void parseResponseHeader(CloseableHttpResponse cHttpResponse) {
        
        if (cHttpResponse.getFirstHeader(JWT_TOKEN_HEADER) != null) {
            this.jwt = cHttpResponse.getFirstHeader(JWT_TOKEN_HEADER).getValue();
        }
    }

    private static <T extends ApiClient> T instanciate(String who, Class<T> type) {
        try {
            // Any reflection failure, including a missing String constructor or an exception
            // thrown by it, is wrapped in an unchecked RuntimeException.
            return type.getDeclaredConstructor(String.class).newInstance(who);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String getPropertyFromFile(String path, String property) {
        Properties mavenProps = new Properties();
        InputStream in = ApiClient.class.getResourceAsStream(path);

        try {
            // A load failure is only logged, leaving the Properties empty so the lookup at the end
            // returns null.
            mavenProps.load(in);
        } catch (IOException ioe) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.WARNING, "Error loading maven properties", ioe);

        }

        try {
            // The stream is closed separately so a failed load still closes it; close errors are
            // only logged.
            in.close();
        } catch (IOException ioeStream) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.WARNING, "Error closing input stream", ioeStream);
        }

        return mavenProps.getProperty(property);
    }

}
