package com.quarorix.liblabclient.core;

/**
 * Url path fragments and the tokens that fill them. Every {name} in a template equals one
 * WS_PARAMS_* constant, so a template is filled by replacing those tokens with values. A token
 * spelled differently would stay in the url with its braces. Most fragments end with "/", while
 * WS_USER, WS_DEVICE and WS_OWNER do not, and WS_VERSION_V2 both starts and ends with one.
 */
public interface WsDefinition {
    // Core Services

    /**
     * v2 Web services version for core.
     */
    String WS_VERSION_V2 = "/v2/";

    /**
     * user/{userName}
     */
    String WS_USER = "user/{userName}";

    /**
     * get/ allows to get a user information, see {@link User} as return type.
     */
    String WS_USER_GET = "get/";

    /**
     * create/
     */
    String WS_USER_CREATE = "create/";

    /**
     * cleantest/
     */
    String WS_USER_CLEANTEST = "cleantest/";

    /**
     * login/
     */
    String WS_USER_LOGIN = "login/";

    /**
     * password/{token}/ catch a user password update GET / POST, see #GetUserName for identification.
     */
    String WS_USER_PASSWORD_UPDATE = "password/{token}/";

    /**
     * username-password/ catch a user username & password update GET / POST, see #GetUserName for identification.
     */
    String WS_USER_USERNAME_PASSWORD = "username-password/";

    /**
     * language/ catch a user language GET / POST, see #GetUserName for identification.
     */
    String WS_USER_LANGUAGE = "language/";

    /**
     * language/{language}/ catch a user language GET / POST, see #GetUserName for identification.
     */
    String WS_USER_LANGUAGE_UPDATE = "language/{language}/";

    /**
     * role/{role}/ catch a user role GET / POST, see #GetUserName for identification.
     */
    String WS_USER_ROLE_UPDATE = "role/{role}/";

    /**
     * stomp/ GET to get the Stomp connection information.
     */
    String WS_USER_STOMP = "stomp/";

    /**
     * notification/ GET to get the NotificationLevel of the user, POST to set.
     */
    String WS_USER_NOTIFICATION = "notification/";

    /**
     * homehost/ GET to get the temperature, humidity and location of a user, based on its IP address.
     */
    String WS_USER_HOMEHOST = "homehost/";

    /**
     * Calls Web services to get user info, see {@link UserInfo} as return.<br> GET to get user info.
     */
    String WS_USER_INFO = "info/";

    /**
     * status/ GET to get the AccountStatus of the user.
     */
    String WS_USER_STATUS = "status/";

    /**
     * Email/.
     */
    String WS_USER_EMAIL = "email/";

    /**
     * Address/.
     */
    String WS_USER_ADDRESS = "address/";

    /**
     * pushdevice/.
     */
    String WS_USER_PUSHDEVICE = "pushdevice/";

    /**
     * pushdevice/{deviceToken}.
     */
    String WS_USER_PUSHDEVICE_TOKEN = "pushdevice/{deviceToken}/";

    /**
     * attributes/ user can send only asked attributes.
     */
    String WS_USER_ATTR = "attributes/";

    /**
     * cities?stationIds=
     */
    String WS_USER_CITIES_SET = "cities?stationIds={stationIds}";

    /**
     * cities used to GET all cities set by the user.
     */
    String WS_USER_CITIES = "cities";

    /**
     * confirm/A confirm/ POST request is used to confirm a new user registration.
     */
    String WS_USER_CONFIRM = "confirm/";

    /**
     * confirm-link/An confirm-link/ POST request is used to confirm a new pending link.
     */
    String WS_USER_CONFIRMLINK = "confirm-link/";

    /**
     * notificationsflags/ GET to get the Notifications Flag of the user, POST to set.
     */
    String WS_USER_NOTIFICATIONSFLAGS = "notificationsflags/";

    /**
     * forgotten/.
     */
    String WS_USER_FORGOTTEN = "forgotten/";

    /**
     * question/A question/ POST request is used to send a question to a user.
     */
    String WS_USER_QUESTION = "question/";

    // Gateway Service

    /**
     * device/{uuid}
     */
    String WS_DEVICE = "device/{uuid}";

    /**
     * /device/address/
     */
    String WS_DEVICE_ADDRESS = "address/";

    /**
     * Web service to GET all the Datapoint between the given start and end date(s), see {@link DatapointGet} as
     * return type.
     */
    String WS_DEVICE_DATAPOINT_GET = "datapoint/{start}/{end}/{averageBy}/";

    /**
     * Datapoint add Web services, see {@link DatapointAdd} as parameter type.
     */
    String WS_DEVICE_DATAPOINT_ADD = "datapoint/add/";

    /**
     * Web service to GET {averageBy} Datapoint of the given {period}, see {@link DatapointGet} as return type.
     */
    String WS_DEVICE_DATAPOINT_GET_LAST = "datapoint/{period}/last/{averageBy}/";

    /**
     * Web service to GET a DatarawGet between the given start and end date(s), see {@link DatarawGet} as return type.
     * Note that when start is set to epoch (January 1, 1970) UTC, setting it to epoch is implied to get the last Dataraw
     * at the given end date.
     */
    String WS_DEVICE_DATARAW_GET = "dataraw/{start}/{end}/";

    /**
     * This is deprecated. It carries the two timezone tokens also used by WS_DEVICE_ALLPOLLUSTATS,
     * after {start} and {end}.
     */
    @Deprecated
    String WS_DEVICE_DATASAMPLE_GET = "datasample/{start}/{end}/{timezonecontinent}/{timezonecity}/";

    /**
     * allpollustats/{timezonecontinent}/{timezonecity}/ Web service to GET all pollution stats, timezone management
     * included.
     */
    String WS_DEVICE_ALLPOLLUSTATS = "allpollustats/{timezonecontinent}/{timezonecity}/";

    /**
     * Web service to GET a PMVOCHUMTMP stats between the given start and end date(s), holding the {@link
     * PMVOCHUMTMP#PM}, {@link PMVOCHUMTMP#VOC}, {@link PMVOCHUMTMP#HUM}, {@link PMVOCHUMTMP#TMP} , to be used in notif
     * threshold and others...
     */
    String WS_DEVICE_PMVOCHUMTMPSTATS_BETWEEN = "pmvochumtmpstats/{start}/{end}/";

    /**
     * Web service to POST Device user interval according to it rules.<br> POST to add an user interval
     * according to it's calculus rules, Device usage note: Set the start to epoch (January 1, 1970) to get DeviceInterval
     * from beginning of life. But not recommended.
     */
    String WS_DEVICE_INTERVAL_CREATE = "interval/{start}/{duration}/";

    /**
     * interval/{id}/delete/ Delete a user interval according to it id.
     */
    String WS_DEVICE_INTERVAL_DELETE = "interval/{id}/delete/";

    /**
     * GET user interval between the given start and end date(s).<br> Device usage note: Set the start to epoch (January
     * 1, 1970) to get DeviceIntervals from beginning of life.
     */
    String WS_DEVICE_INTERVAL_GET = "interval/{start}/{end}/";

    /**
     * GET info/ to get a Device information, see DeviceInfo as return type.
     */
    String WS_DEVICE_INFO = "info/";

    /**
     * token-id/ to get the Device token and id one need to communicate with the device.
     */
    String WS_DEVICE_TOKENID = "token-id/";

    /**
     * Calls Web services to get Device geoloc.<br> GET to get user geoloc, to set it with
     * address use the same path with POST to be handled by GeoHelper when geoloc not found.
     */
    String WS_DEVICE_GEO_LOCATION = "geoloc/";

    /**
     * outer-sensor-around/ Output Device Sensor around coordinates depending on the given distance.
     */
    String WS_DEVICE_OUTER_SENSOR_AROUND = "outer-sensor-around/";

    /**
     * location/ Used to retrieve the DeviceLocation, see
     * DeviceLocation as return type.
     */
    String WS_DEVICE_LOCATION = "location/";

    /**
     * location/{location} Used to set the DeviceLocation, see DeviceLocation
     * as return type.
     * @deprecated
     */
    @Deprecated
    String WS_DEVICE_LOCATION_SET = "location/{location}/";

    /**
     * level/ Used to retrieve the DeviceLevel of the user.
     */
    String WS_DEVICE_LEVEL = "level/";

    /**
     * /brightness/ Get or Set the AirDeviceBrightness of the device.
     */
    String WS_DEVICE_BRIGHTNESS = "brightness/";

    /**
     * /unconditional-brightness/
     */
    String WS_DEVICE_UNCONDITIONAL_BRIGHTNESS = "unconditional-brightness/";

    /**
     * /unconditional-brightness/{brightness}/ Set the AirDeviceBrightness to the given brightness, bypass the scheduling
     * algorithm, if any.
     */
    String WS_DEVICE_UNCONDITIONAL_BRIGHTNESS_SET = "unconditional-brightness/{brightness}/";

    /**
     * /brightness/scheduler/ Set the Brightness of the device Scheduler algorithm
     */
    String WS_DEVICE_BRIGHTNESS_SCHEDULER = "brightness/scheduler/";

    /**
     * /brightness/{brightness}/ Set the AirDeviceBrightness of the device to the given brightness, bypass the scheduling
     * algorithm, if any. If the provided brightness is invalid, the default value will be set, @see DescREDeviceBrightness
     */
    String WS_DEVICE_BRIGHTNESS_SET = "brightness/{brightness}/";

    /**
     * /sqs/ Used to get the endpoint url to communicate with the device, see ServiceSQS
     * as return type.
     */
    String WS_DEVICE_SQS = "sqs/";

    /**
     * Device property webservice <code>{@value}</code>. Used to interact with FB specific properties.
     */
    String WS_DEVICE_ATTRS = "attributes/";

    /**
     * attribute/ Used to set/get ONE specific attribute. See
     * KVAttribute as return type (the attribute value is insde the <code>int value</code> data member).
     */
    String WS_DEVICE_ATTR_SPL = "attribute/";

    /**
     * attribute/{attribute}/ Used to set/get a specific attribute. See KVAttribute as return type (the attribute value
     * is insde the int value data member).
     */
    String WS_DEVICE_ATTR = "attribute/{attribute}/";

    /**
     * attribute/default/{attribute}/ Used to get the default value of the given attribute, see KVAttribute
     * as return type. (the attribute value is insde the int value data member).
     */
    String WS_DEVICE_ATTR_DEF = "attribute/default/{attribute}/";

    /**
     * attribute/current/{attribute}/ Used to get the current value of the given attribute, see KVAttribute
     * as return type (the attribute value is insde the int value data member).
     */
    String WS_DEVICE_ATTR_CUR = "attribute/current/{attribute}/";

    /**
     * Reset all device attributes to default. The device's owner can
     * reset all existing device attributes on the servers.
     */
    String WS_DEVICE_ATTR_RESET = "attributes/reset/";

    /**
     * Web service to GET all the FarmRanking associated to a device, see {@link FarmRankings} as return type.
     */
    String WS_DEVICE_RANKING = "ranking/";

    /**
     * connections/[DescREDeviceConnectionPoint]
     */
    String WS_DEVICE_CONN_POINTS = "connections/";

    /**
     * doubletap/
     */
    String WS_DEVICE_DOUBLETAP = "doubletap/";

    /**
     * GET owner/ to get the owner associatied to the given device, see {@link DeviceOwner} as return type. POST to
     * remove the actual owner
     */
    String WS_DEVICE_OWNER = "owner/";

    /**
     * schedule/
     */
    String WS_DEVICE_SCHEDULE = "schedule/{job}/";

    /**
     * schedule/daily/
     */
    String WS_DEVICE_SCHEDULE_DAILY = "schedule/daily/";

    /**
     * schedules/
     */
    String WS_DEVICE_SCHEDULES = "schedules/";

    /**
     * schedule/{job}/status/{status}/
     */
    String WS_DEVICE_SCHEDULE_STATUS = "schedule/{job}/status/{status}/";

    /**
     * hello/
     */
    String WS_DEVICE_HELLO = "hello/";

    /**
     * release/ POST to remove the actual user of the given device.
     */
    String WS_DEVICE_RELEASE = "release/";

    /**
     * This is a plain fragment with no tokens, ending in "/" like its neighbours.
     */
    String WS_DEVICE_MQTT = "mqtt/";

    /**
     * Get the device's room, see {@link DeviceRoom} for available rooms.
     */
    String WS_DEVICE_ROOM = "room/";

    /**
     * device/link/ GET the links associated with the device <br> device/link/ POST a link to the device for the given user
     */
    String WS_DEVICE_LINK = "link/";

    /**
     * device/link/{uuid2}/ POST to validate a link with the given device with the given user
     */
    String WS_DEVICE_LINK_TO = "link/{uuid2}/";

    /**
     * Used to get the DevicePing, see {@link DevicePing} as return type.
     */
    String WS_DEVICE_STATUS = "status/";

    /**
     * /mcufirmware/update/
     */
    String WS_DEVICE_MCUFIRMWAREUPDATE = "mcufirmware/update/";

    /**
     * /firmware/update/
     */
    String WS_DEVICE_FIRMWAREUPDATE = "firmware/update/";

    /**
     * Device Over The Air
     */
    String WS_DEVICE_OTA = "ota/";

    /**
     * Get the device's Air quality calibration coefficients.
     */
    String WS_DEVICE_CALIBRATION_GET = "calibration/";

    /**
     * thresholds/
     */
    String WS_DEVICE_THRESHOLDS = "thresholds/";

    /**
     * thresholds/{sensor}/
     */
    String WS_DEVICE_THRESHOLDS_GET = "thresholds/{sensor}/";

    // Outdoor

    String WS_OUTDOOR = "outdoor/";

    /**
     * In these outdoor templates the tokens sit in the query string, not the path. A value put in
     * their place must be query-encoded, so that an "&" or "=" inside it cannot start a new
     * parameter.
     */
    String WS_OUTDOOR_CITIES = "cities?lastsync={lastsync}&provider={provider}";

    /**
     * {lat} and {lon} map to WS_PARAMS_OUTDOOR_CITIES_LAT and WS_PARAMS_OUTDOOR_CITIES_LON.
     */
    String WS_OUTDOOR_CITIES_NEAR = "cities/near?lat={lat}&lon={lon}&provider={provider}";

    /**
     * {cityName} maps to WS_PARAMS_OUTDOOR_CITY_NAME; {provider} is shared with the other city
     * templates.
     */
    String WS_OUTDOOR_CITIES_BEST = "cities/best_station?cityName={cityName}&provider={provider}";

    /**
     * {interval} has the same value as both WS_PARAMS_INTERVAL and WS_PARAMS_OUTDOOR_CITIES_INT,
     * so either constant replaces it.
     */
    String WS_OUTDOOR_CITIES_DATA = "cities/data?stationIds={stationIds}&interval={interval}";

    // Owner Service

    /**
     * owner/{userName}
     */
    String WS_OWNER = "owner/{userName}";

    /**
     * owner/{userName}/device/ Call Web services to get the user device(s), see {@link UserDevice} as return type.
     */
    String WS_OWNER_DEVICE = "device/";

    /**
     * Call Web services to release a device, that is to say remove the device owner.
     */
    String WS_OWNER_RELEASE = "release/{uuid}/";

    /**
     * Call Web services to add a device to the owner.
     */
    String WS_OWNER_ADD = "add/{uuid}/";


    // Parameter
    /**
     * Path parameter {start}.
     */
    String WS_PARAMS_START = "{start}";

    /**
     * Path parameter {end}.
     */
    String WS_PARAMS_END = "{end}";

    /**
     * Path parameter {averageBy}.
     */
    String WS_PARAMS_AVG_BY = "{averageBy}";

    /**
     * Path parameter {interval}.
     */
    String WS_PARAMS_INTERVAL = "{interval}";

    /**
     * Path parameter {sampling}.
     */
    String WS_PARAMS_SAMPLING = "{sampling}";

    /**
     * Path parameter {duration}.
     */
    String WS_PARAMS_DURATION = "{duration}";

    /**
     * Path parameter {period}.
     */
    String WS_PARAMS_PERIOD = "{period}";

    /**
     * Path parameter.
     */
    String WS_PARAMS_OUTDOOR_CITIES_LAT = "{lat}";

    /**
     * Path parameter.
     */
    String WS_PARAMS_OUTDOOR_CITIES_LON = "{lon}";

    /**
     * Path parameter.
     */
    String WS_PARAMS_OUTDOOR_CITIES_LASTSYNC = "{lastsync}";

    /**
     * Path parameter.
     */
    String WS_PARAMS_OUTDOOR_PROVIDER = "{provider}";

    /**
     * Path parameter.
     */
    String WS_PARAMS_OUTDOOR_CITY_NAME = "{cityName}";

    /**
     * Path parameter.
     */
    String WS_PARAMS_OUTDOOR_CITIES_INT = "{interval}";

    /**
     * params stationIds {stationIds}.
     */
    String WS_PARAMS_OUTDOOR_STATION_IDS = "{stationIds}";

    /**
     * Path parameter {attribute}.
     */
    String WS_PARAMS_ATTRIBUTE = "{attribute}";

    /**
     * Path parameter {brightness}.
     */
    String WS_PARAMS_BRIGHTNESS = "{brightness}";

    /**
     * Path parameter {language}.
     */
    String WS_PARAMS_LANGUAGE = "{language}";

    /**
     * Path parameter {userName}.
     */
    String WS_PARAMS_USERNAME = "{userName}";

    /**
     * Path parameter {timezonecontinent}.
     */
    String WS_PARAMS_TIMEZONE_CONTINENT = "{timezonecontinent}";

    /**
     * Path parameter {timezonecity}.
     */
    String WS_PARAMS_TIMEZONE_CITY = "{timezonecity}";

    /**
     * Path parameter {uuid}.
     */
    String WS_PARAMS_UUID = "{uuid}";

    /**
     * Path parameter {uuid2}.
     */
    String WS_PARAMS_UUID2 = "{uuid2}";

    /**
     * Path parameter {job}.
     */
    String WS_PARAMS_JOB = "{job}";

    /**
     * Path parameter {status}.
     */
    String WS_PARAMS_JOB_STATUS = "{status}";

    /**
     * params sensor {sensor}.
     */
    String WS_PARAMS_SENSORS = "{sensor}";

    /**
     * Path parameter {scale}
     */
    String WS_PARAMS_SCALE = "{scale}";

    /**
     * This token fills WS_USER_ROLE_UPDATE.
     */
    String WS_PARAMS_ROLE = "{role}";

    /**
     * This token fills WS_DEVICE_INTERVAL_DELETE.
     */
    String WS_PARAMS_ID = "{id}";

    /**
     * path parameter {location}.
     */
    String WS_PARAMS_LOCATION = "{location}";

    /**
     * This token fills WS_USER_PASSWORD_UPDATE.
     */
    String WS_PARAMS_TOKEN = "{token}";

    /**
     * This token fills WS_USER_PUSHDEVICE_TOKEN.
     */
    String WS_PARAMS_DEVICETOKEN = "{deviceToken}";

    // Query parameter
    String CSV = "csv";

    /**
     * Query parameter names are bare strings without braces. Most equal a path token minus its
     * braces, e.g. START "start" and WS_PARAMS_START "{start}".
     */
    String ENCODED = "encoded";

    /**
     * This has the same name as the {userName} token in WS_USER and WS_OWNER.
     */
    String USERNAME = "userName";

    String AVG_BY = "averageBy";

    String SCALE = "scale";

    String DURATION = "duration";

    String PERIOD = "period";

    String INTERVAL = "interval";

    String SAMPLING = "sampling";

    /**
     * "token" and "deviceToken" are separate names. They match {token} and {deviceToken}
     * respectively.
     */
    String TOKEN = "token";

    String DEVICETOKEN = "deviceToken";

    String START = "start";

    String END = "end";

    String TIMEZONE_CONTINENT = "timezonecontinent";

    String TIMEZONE_CITY = "timezonecity";

    String ID = "id";

    String SENSOR = "sensor";

    String ATTRIBUTE = "attribute";

    String BRIGHTNESS = "brightness";

    /**
     * UUID and UUID2 pair with {uuid} and {uuid2}; both appear in device link requests.
     */
    String UUID = "uuid";

    String UUID2 = "uuid2";

    String LANGUAGE = "language";

    String ROLE = "role";

    /**
     * No path template in this interface has a {profile} token.
     */
    String PROFILE = "profile";

    String JOB = "job";

    /**
     * The name is "status", the same as the {status} token in WS_DEVICE_SCHEDULE_STATUS, even
     * though the constant is called JOB_STATUS.
     */
    String JOB_STATUS = "status";

    String LOCATION = "location";

    /**
     * No template in this interface carries a {flag} token.
     */
    String FLAG = "flag";
}
