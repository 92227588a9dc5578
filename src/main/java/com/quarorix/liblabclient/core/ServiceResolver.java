/*
 * Resolves the base URL of each backend lab service from a host key such as ClientLabHost. A
 * lookup first checks a JVM system property named after the key. Failing that, the marker
 * properties DEV, TESTSERVER, UATSERVER and PRODSERVER, checked in that order, pick one of four
 * per-environment tables built at class load. With no marker set, the result falls back to a
 * user-set API domain or the given Environment's base URL. setUserApiDomain writes shared static
 * state: USER_API_DOMAIN and the API entry of the production table. The class also reads an HTTP
 * response body into a string.
 */
package com.quarorix.liblabclient.core;

import com.quarorix.liblabclient.exception.InternalServerErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Compute LAB#### Url according to given environment (in Properties as first, second with the default lab
 * addresses).
 */
public abstract class ServiceResolver {

  public static String USER_API_DOMAIN = null;

  /**
   * Each host key serves twice: as the name of a system property that GetLabAdrs reads as an
   * override, and as the key into the per-environment lab tables.
   */
  public static final String API_HK = "ApiLabHost";
  public static final String ASMED_HK = "AssembledLabHost";
  public static final String CLIENT_HK = "ClientLabHost";
  public static final String IDENTITY_HK = "IdentityLabHost";
  public static final String PERCEPT_HK = "PerceptLabHost";
  public static final String FARM_HK = "FarmLabHost";
  public static final String GAME_HK = "GameLabHost";
  public static final String REALTIME_HK = "RealTimeLabHost";
  public static final String SCHEDULER_HK = "SchedulerLabHost";
  public static final String OUTDOOR_HK = "OutdoorLabHost";
  public static final String WEATHER_HK = "WeatherLabHost";
  public static final String FIRMWARE_HK = "FirmwareLabHost";
  public static final String FWUPG_HK = "FwUpgradeLabHost";
  public static final String AUTH_HK = "AuthLabHost";
  public static final String REPORT_HK = "ReportLabHost";
  public static final String ATTRIBUTE_HK = "AttributeLabHost";
  public static final String COMPOSER_HK = "ComposerLabHost";
  public static final String TAG_HK = "TagLabHost";
  public static final String CALIBRATION_HK = "CalibrationLabHost";
  public static final String EXT_DEV_HK = "ExtdevLabHost";
  public static final String OAUTH2_HK = "Oauth2LabHost";
  public static final String IFTTT_HK = "IftttLabHost";
  public static final String IFTTTRT_HK = "IftttRtLabHost";
  public static final String HANDSHAKE_HK = "HandshakeLabHost";
  public static final String NOTIFTHRESH_HK = "NotifThresholdLabHost";
  public static final String ALEXA_HK = "AlexaLabHost";
  public static final String CONNECT_HK = "ConnectLabHost";

  public final static String DEFAULT_UAT_DOMAIN = "api-uat.airmonitor.example";
  public final static String DEFAULT_TEST_DOMAIN = "api-test.airmonitor.example";
  public final static String DEFAULT_PROD_DOMAIN = "api.airmonitor.example";
  public final static String DEFAULT_LOCAL_DOMAIN = "localhost:8080";

  public final static String IP_HTTPHEADER = "IP_REMOTE_APILAB";

  /**
   * Environment for Lab domains, use in method parameter(s).
   */
  public enum Environment {
    LOCAL("http://", DEFAULT_LOCAL_DOMAIN),
    TEST("http://", DEFAULT_TEST_DOMAIN),
    UAT("http://", DEFAULT_UAT_DOMAIN),
    PROD("https://", DEFAULT_PROD_DOMAIN); // https is using for production

    private final String sHost;
    private final String sProtocol;

    Environment(String sProtocol, String sHost) {
      this.sHost = sHost;
      this.sProtocol = sProtocol;
    }

    public String GetHost() {
      return this.sHost;
    }

    /**
     * Package-private, used by the table builders below to take each environment's scheme.
     */
    String GetProtocol() {
      return this.sProtocol;
    }

    public String GetBaseUrl() {
      return this.sProtocol + this.sHost;
    }
  }

  /**
   * List of all Labs according to their host key
   */
  public final static String[] LABS_HK = {
      API_HK,
      ASMED_HK,
      CLIENT_HK,
      IDENTITY_HK,
      PERCEPT_HK,
      FARM_HK,
      GAME_HK,
      REALTIME_HK,
      SCHEDULER_HK,
      OUTDOOR_HK,
      FIRMWARE_HK,
      AUTH_HK,
      REPORT_HK,
      ATTRIBUTE_HK,
      COMPOSER_HK,
      TAG_HK,
      CALIBRATION_HK,
      EXT_DEV_HK,
      OAUTH2_HK,
      IFTTT_HK,
      IFTTTRT_HK,
      HANDSHAKE_HK,
      NOTIFTHRESH_HK,
      ALEXA_HK,
      WEATHER_HK,
      FWUPG_HK,
      CONNECT_HK
  };


  /**
   * Tables are built once during class initialization; the local, test and UAT ones are wrapped
   * read-only, so a put on them throws UnsupportedOperationException.
   */
  private static final Map<String, String> LOCAL_LABS = Collections.unmodifiableMap(getLocalURLs());
  private static final Map<String, String> TEST_LABS = Collections.unmodifiableMap(getTestURLs());
  private static final Map<String, String> UAT_LABS = Collections.unmodifiableMap(getUatURLs());
  /**
   * Left as a plain mutable HashMap because setUserApiDomain overwrites its API entry at run time.
   */
  private static final Map<String, String> PROD_LABS = getProdURLs();

  /**
   * Defaults to PROD; the static lookups in this class take the environment as an argument and
   * never read this field.
   */
  protected Environment eEnvironnement = Environment.PROD;

  public static String GetLabAdrs(String sLab) {
    return GetLabAdrs(sLab, Environment.LOCAL);
  }

  public static String GetLabAdrs(String sLab, Environment eEnvironnement) {
    // An explicit system property named after the key, e.g. -DClientLabHost=..., wins over every
    // table and environment rule.
    String sLabAdrs = System.getProperty(sLab);

    if (sLabAdrs == null) {
      String sDomain = getDefaultLabAdrs(sLab, eEnvironnement);
      // Null arises only when a marker property selects a table lacking the key; e.g. with only
      // TESTSERVER set, FirmwareLabHost is absent from the test table, so this throws.
      if (sDomain == null) {
        throw new InternalServerErrorException("Can't find domain lab for [" + sLab + "]");
      }
      sLabAdrs = sDomain;
    }
    return sLabAdrs;
  }

  /**
   * Reads the whole response body as UTF-8; HttpURLConnection.getInputStream throws IOException
   * for error status codes, so error bodies are not read here.
   */
  public static String GetInputString(HttpURLConnection cHttpURLConnection) throws IOException {
    StringBuilder cStringBuilder = new StringBuilder();

    InputStream cInputStream = cHttpURLConnection.getInputStream();
    // Closing the reader also closes the connection's input stream.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(cInputStream, "UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Each line terminator becomes a single '\r', including after the last line: a body of
        // a\nb comes back as a\rb\r.
        cStringBuilder.append(line).append('\r');
      }
    }
    return cStringBuilder.toString();
  }

  public static void setUserApiDomain(String domain) {
    USER_API_DOMAIN = domain;
    PROD_LABS.put(API_HK, Environment.PROD.sProtocol + domain);
  }

  /**
   * @param sLab         name
   * @param eEnvironment environment
   * @return LAB#### address associate to given Environment
   */
  protected static String getDefaultLabAdrs(String sLab, Environment eEnvironment) {
    //if DEV or (TESTSERVER  or (PRODSERVER  or UATSERVER) ), return for the given env the correct lab address
    return System.getProperty("DEV") != null ? adrForLocal(sLab) :
        System.getProperty("TESTSERVER") != null ? adrForTest(sLab) :
            System.getProperty("UATSERVER") != null ? adrForUAT(sLab) :
                System.getProperty("PRODSERVER") != null ? adrForProd(sLab) :
                    USER_API_DOMAIN != null ? Environment.PROD.sProtocol + USER_API_DOMAIN :
                        eEnvironment.GetBaseUrl();
  }

  /**
   * Each adrFor helper returns null for a key missing from its table, which GetLabAdrs turns into
   * an exception.
   */
  private static String adrForLocal(String sLab) {
    return LOCAL_LABS.get(sLab);
  }

  private static String adrForTest(String sLab) {
    return TEST_LABS.get(sLab);
  }

  private static String adrForUAT(String sLab) {
    return UAT_LABS.get(sLab);
  }

  private static String adrForProd(String sLab) {
    return PROD_LABS.get(sLab);
  }

  private static Map<String, String> getLocalURLs() {
    final String sBaseURL = Environment.LOCAL.GetBaseUrl();
    final Map<String, String> labs = new HashMap<>();
    labs.put(API_HK, sBaseURL + "/gatewaylab");
    labs.put(ASMED_HK, sBaseURL + "/assembledlab");
    labs.put(CLIENT_HK, sBaseURL + "/clientlab");
    labs.put(IDENTITY_HK, sBaseURL + "/identitylab");
    labs.put(PERCEPT_HK, sBaseURL + "/perceptlab");
    labs.put(FARM_HK, sBaseURL + "/farmlab");
    labs.put(GAME_HK, sBaseURL + "/gamelab");
    labs.put(REALTIME_HK, sBaseURL + "/realtimelab");
    labs.put(SCHEDULER_HK, sBaseURL + "/schedulerlab");
    labs.put(OUTDOOR_HK, sBaseURL + "/outdoorlab");
    labs.put(FIRMWARE_HK, sBaseURL + "/firmwarelab");
    labs.put(AUTH_HK, sBaseURL + "/authlab");
    labs.put(ATTRIBUTE_HK, sBaseURL + "/attributelab");
    labs.put(COMPOSER_HK, sBaseURL + "/composerlab");
    labs.put(TAG_HK, sBaseURL + "/taglab");
    labs.put(CALIBRATION_HK, sBaseURL + "/calibrationlab");
    labs.put(EXT_DEV_HK, sBaseURL + "/extdevlab");
    labs.put(OAUTH2_HK, sBaseURL + "/oauth2lab");
    labs.put(HANDSHAKE_HK, sBaseURL + "/handshakelab");
    labs.put(NOTIFTHRESH_HK, sBaseURL + "/notifthresholdlab");
    labs.put(ALEXA_HK, sBaseURL + "/alexalab");
    labs.put(WEATHER_HK, sBaseURL + "/weatherlab");
    labs.put(FWUPG_HK, sBaseURL + "/fwupgradelab");
    labs.put(CONNECT_HK, sBaseURL + "/connectlab");
    return labs;
  }

  /**
   * The test, UAT and production tables each hold the same nine keys, mapping the API key to the
   * environment's default domain and each other lab to its own subdomain.
   */
  private static Map<String, String> getTestURLs() {
    final String sProtocol = Environment.TEST.GetProtocol();
    final Map<String, String> labs = new HashMap<>();
    labs.put(API_HK, sProtocol + DEFAULT_TEST_DOMAIN);
    labs.put(CLIENT_HK, sProtocol + "clientlab-test.airmonitor.example");
    labs.put(IDENTITY_HK, sProtocol + "identitylab-test.airmonitor.example");
    labs.put(PERCEPT_HK, sProtocol + "perceptlab-test.airmonitor.example");
    labs.put(FARM_HK, sProtocol + "farmlab-test.airmonitor.example");
    labs.put(GAME_HK, sProtocol + "gamelab-test.airmonitor.example");
    labs.put(REALTIME_HK, sProtocol + "realtimelab-test.airmonitor.example");
    labs.put(SCHEDULER_HK, sProtocol + "schedulerlab-test.airmonitor.example");
    labs.put(OUTDOOR_HK, sProtocol + "outdoorlab-test.airmonitor.example");
    return labs;
  }

  /**
   * Same nine keys as the test table, with lab subdomains under a separate internal parent domain
   * and the scheme taken from Environment.UAT.
   */
  private static Map<String, String> getUatURLs() {
    final String sProtocol = Environment.UAT.GetProtocol();
    final Map<String, String> labs = new HashMap<>();
    labs.put(API_HK, sProtocol + DEFAULT_UAT_DOMAIN);
    labs.put(CLIENT_HK, sProtocol + "clientlab-uat.internal-airmonitor.example");
    labs.put(IDENTITY_HK, sProtocol + "identitylab-uat.internal-airmonitor.example");
    labs.put(PERCEPT_HK, sProtocol + "perceptlab-uat.internal-airmonitor.example");
    labs.put(FARM_HK, sProtocol + "farmlab-uat.internal-airmonitor.example");
    labs.put(GAME_HK, sProtocol + "gamelab-uat.internal-airmonitor.example");
    labs.put(REALTIME_HK, sProtocol + "realtimelab-uat.internal-airmonitor.example");
    labs.put(SCHEDULER_HK, sProtocol + "schedulerlab-uat.internal-airmonitor.example");
    labs.put(OUTDOOR_HK, sProtocol + "outdoorlab-uat.internal-airmonitor.example");
    return labs;
  }

  /**
   * Built like the test table but with the https scheme of Environment.PROD, and returned without
   * a read-only wrapper so setUserApiDomain can replace the API entry.
   */
  private static Map<String, String> getProdURLs() {
    final String sProtocol = Environment.PROD.GetProtocol();
    final Map<String, String> labs = new HashMap<>();
    labs.put(API_HK, sProtocol + DEFAULT_PROD_DOMAIN);
    labs.put(CLIENT_HK, sProtocol + "clientlab.airmonitor.example");
    labs.put(IDENTITY_HK, sProtocol + "identitylab.airmonitor.example");
    labs.put(PERCEPT_HK, sProtocol + "perceptlab.airmonitor.example");
    labs.put(FARM_HK, sProtocol + "farmlab.airmonitor.example");
    labs.put(GAME_HK, sProtocol + "gamelab.airmonitor.example");
    labs.put(REALTIME_HK, sProtocol + "realtimelab.airmonitor.example");
    labs.put(SCHEDULER_HK, sProtocol + "schedulerlab.airmonitor.example");
    labs.put(OUTDOOR_HK, sProtocol + "outdoorlab.airmonitor.example");
    return labs;
  }
}
