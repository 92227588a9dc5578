package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.Address;
import com.quarorix.liblabclient.domain.AnswerUserData;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.DeviceToken;
import com.quarorix.liblabclient.domain.LanguageData;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.UserCreate;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.domain.UserStatus;
import com.quarorix.liblabclient.domain.UsernamePassword;
import com.quarorix.liblabclient.misc.Cypher;
import com.quarorix.liblabclient.type.CompositeResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Class User.
 */
public class User extends ApiClient {



	/**
	 * Instantiates a new user.
	 *
	 * @param sUserName
	 *            The user name.
	 */
	public User(String sUserName) {
		// The "user" argument and the user name go to the ApiClient base class. Every prepRequest
		// path below is a relative endpoint under it.
		super("user", sUserName);
	}

	/**
	 * The Build overloads differ only in how credentials are supplied: username and password, a
	 * JSON web token, none, or an AuthData object.
	 */
	public static User Build(String sUserName, String sAuthUsername, String sAuthPassword) {
		return ApiClient.Build(sUserName, sAuthUsername, sAuthPassword, User.class);
	}

	public static User Build(String sUserName, String jsonWebToken) {
		return ApiClient.Build(sUserName, jsonWebToken, User.class);
	}

	public static User Build(String sUserName) {
		return ApiClient.Build(sUserName, User.class);
	}

	public static User Build(String sUserName, AuthData cAuthData) {
		return ApiClient.Build(sUserName, cAuthData, User.class);
	}

	/**
	 * Request the account confirmation link.
	 */
	public Void ConfirmLink() {
		return prepRequest("post", "IdentityLabHost", "confirm-link/", Void.class);
	}

	/**
	 * Request account confirmation
	 */
	public Void Confirm() {
		return prepRequest("post", "IdentityLabHost", "confirm/", Void.class);
	}

	/**
	 * Set role to an user.
	 *
	 * @param sRole
	 *            New role.
	 */
	@Deprecated
	public Void SetRole(String sRole) {
		return prepRequest("post", "IdentityLabHost", "role/{role}/".replace("{role}", Cypher.UrlEncodeUTF8(sRole)),
				Void.class);
	}

	/**
	 * Get question.
	 * 
	 * @return data
	 */
	public AnswerUserData GetQuestion() {
		return prepRequest("get", "GameLabHost", "question/", AnswerUserData.class);
	}

	/**
	 * Post an answer.
	 * 
	 * @param cAnswerUserData
	 *            answer
	 * @return void
	 */
	public Void PostQuestion(AnswerUserData cAnswerUserData) {
		SetBodyJson(cAnswerUserData);
		return prepRequest("post", "GameLabHost", "question/", Void.class);
	}

	/**
	 * Change password.
	 * 
	 * @param sNewPassword
	 *            New password.
	 * @param sToken
	 *            Reset password token
	 * @return data
	 */
	public Void ChangePassword(String sNewPassword, String sToken) {
		// Only the password is set on the body. The reset token goes in the path, URL-encoded.
		UserCreate cUserCreate = new UserCreate();
		cUserCreate.setPassword(sNewPassword);
		SetBodyJson(cUserCreate);
		return prepRequest("post", "IdentityLabHost",
				"password/{token}/".replace("{token}", Cypher.UrlEncodeUTF8(sToken)), Void.class);
	}

	/**
	 * Check if this app is allowed to connect / login.
	 * 
	 * @return success
	 */
	public Boolean Login() {
		// In production the user API domain is switched to the user's home host before logging in.
		// That costs one extra request to IdentityLabHost.
		if (isProd()) setUserApiDomain(this.GetHomeHost());
		return prepRequest("get", "IdentityLabHost", String.format("login/"), Boolean.class);
	}

	/**
	 * Check if this app is allowed to connect / login. And get all data in the same call
	 *
	 * @return data
	 */
	public CompositeResponse CompositeLogin() {
		// Same home-host switch as Login, so the composite call reaches the user's home domain.
		if (isProd()) setUserApiDomain(this.GetHomeHost());
		return prepRequest("get", "ComposerLabHost", String.format("login/") + "foobotapp/", CompositeResponse.class);
	}

	// Loads all the settings data in one call; the URL doesn't follow the standard endpoint format,
	// so the request is built manually here.
	public synchronized CompositeResponse CompositeAppGetSettings(final String uuid) {
		// Method and host lab are set on this shared instance and then read by GetObjectRequest.
		// Synchronization stops another thread from changing them in between. The same holds for
		// SetBodyJson followed by prepRequest in the other synchronized methods.
		this.SetMethod("get");
		this.SetHostLab("ComposerLabHost");
		// The resulting URL looks like
		// host/version/user/settings/foobotapp/?username=NAME&uuid=ID. Both query values are
		// URL-encoded.
		String url = getHost() + "/" + sVersion + "/user/settings/foobotapp/"
				+ "?username=" + Cypher.UrlEncodeUTF8(sWho)
				+ "&uuid=" + Cypher.UrlEncodeUTF8(uuid);
		return this.GetObjectRequest(url, CompositeResponse.class);
	}

	// Loads all the home tab data in one call; the URL doesn't follow the standard endpoint format,
	// so the request is built manually here.
	public synchronized CompositeResponse CompositeAppLoadHome(final String uuid) {
		this.SetMethod("get");
		this.SetHostLab("ComposerLabHost");
		// Same layout as the settings URL, with "home" in place of "settings".
		String url = getHost() + "/" + sVersion + "/user/home/foobotapp/"
				+ "?username=" + Cypher.UrlEncodeUTF8(sWho)
				+ "&uuid=" + Cypher.UrlEncodeUTF8(uuid);
		return this.GetObjectRequest(url, CompositeResponse.class);
	}

	/**
	 * Get the home host of the user.
	 * 
	 * @return host
	 */
	public String GetHomeHost() {
		return prepRequest("get", "IdentityLabHost", "homehost/", String.class);
	}

	/**
	 * Get info of am user.
	 * 
	 * @return data
	 */
	public UserData Get() {
		return prepRequest("get", "IdentityLabHost", String.format("get/"), UserData.class);
	}

	/**
	 * Create user.
	 *
	 * @param cUserCreate
	 *            UserCreate object
	 * @param sAcceptLanguage
	 *            en, fr
	 * @return data
	 */
	public synchronized UserData Create(UserCreate cUserCreate, String sAcceptLanguage) {
		// The language header and the body must both be set before prepRequest sends the request.
		SetAcceptLanguage(sAcceptLanguage);
		SetBodyJson(cUserCreate);
		return prepRequest("post", "IdentityLabHost", "create/", UserData.class);
	}

	/**
	 * Create user.
	 *
	 * @param sPassword
	 *            Account password.
	 * @param sAcceptLanguage
	 *            en, fr
	 * @return data
	 * @deprecated Use {@link #Create(UserCreate, String)} instead.
	 */
	@Deprecated
	public UserData Create(String sPassword, String sAcceptLanguage) {
		UserCreate cUserCreate = new UserCreate();
		cUserCreate.setPassword(sPassword);
		// Delegates so that both Create overloads build the same request.
		return Create(cUserCreate, sAcceptLanguage);
	}

	/**
	 * Send password forgotten email.
	 * 
	 * @return void
	 */
	public Void Forgotten() {
		return prepRequest("post", "IdentityLabHost", "forgotten/", Void.class);
	}

	/**
	 * Set Notifications flags.
	 *
	 * @param cNotificationsFlags
	 *            Notifications flags object.
	 * @return void
	 */
	public synchronized Void SetNotificationsFlags(NotificationsFlags cNotificationsFlags) {
		SetBodyJson(cNotificationsFlags);
		return prepRequest("post", "ClientLabHost", "notificationsflags/", Void.class);
	}

	/**
	 * Get Notifications flags.
	 * 
	 * @return data
	 */
	public NotificationsFlags GetNotificationsFlags() {
		return prepRequest("get", "ClientLabHost", "notificationsflags/",
				NotificationsFlags.class);
	}

	/**
	 * Add Ios/Android Push Devices.
	 *
	 * @param cDeviceToken
	 *            DeviceToken object (Ios or Android)
	 * @return void
	 */
	public synchronized Void AddPushDevice(DeviceToken cDeviceToken) {
		SetBodyJson(cDeviceToken);
		return prepRequest("post", "ClientLabHost", "pushdevice/", Void.class);
	}

	/**
	 * Delete a Push Device.
	 *
	 * @param cDeviceToken
	 *            DeviceToken
	 * @return void
	 */
	public Void RemovePushDevice(DeviceToken cDeviceToken) {
		// Each non-null token is deleted with its own request, so one DeviceToken can cause up to
		// three DELETE calls. All of them use the same endpoint pattern.
		if (cDeviceToken.getIos() != null) {
			prepRequest("delete", "ClientLabHost",
					"pushdevice/{deviceToken}/".replace("{deviceToken}", cDeviceToken.getIos()), Void.class);
		}
		if (cDeviceToken.getPushyId() != null) {
			prepRequest("delete", "ClientLabHost",
					"pushdevice/{deviceToken}/".replace("{deviceToken}", cDeviceToken.getPushyId()), Void.class);
		}
		if (cDeviceToken.getAndroid() != null) {
			prepRequest("delete", "ClientLabHost",
					"pushdevice/{deviceToken}/".replace("{deviceToken}", cDeviceToken.getAndroid()), Void.class);
		}
		// Always returns null, whichever tokens were present.
		return null;
	}

	/**
	 * Set user language.
	 *
	 * @param sLanguage
	 *            en, fr
	 * @return void
	 */
	public Void SetLanguage(String sLanguage) {
		return prepRequest("post", "IdentityLabHost", "language/{language}/".replace("{language}", sLanguage),
				Void.class);
	}

	/**
	 * Get language for logged user.
	 *
	 * @return LanguageData object
	 */
	public LanguageData GetLanguage() {
		return prepRequest("get", "IdentityLabHost", "language/", LanguageData.class);
	}

	/**
	 * Reset all data from User.
	 * 
	 * @return void
	 */
	public Void CleanTest() {
		return prepRequest("post", "IdentityLabHost", "cleantest/", Void.class);
	}

	/**
	 * Set user infos
	 * 
	 * @return void
	 */
	public synchronized Void SetUserInfo(UserData data) {
		SetBodyJson(data);
		return prepRequest("post", "IdentityLabHost", "info/", Void.class);
	}

	/**
	 * Get the user address.
	 * 
	 * @return data
	 */
	public Address GetUserAddress() {
		return prepRequest("get", "IdentityLabHost", "address/", Address.class);
	}

	/**
	 * Set the user address.
	 * 
	 * @return void
	 */
	public synchronized Void SetUserAddress(Address address) {
		SetBodyJson(address);
		return prepRequest("post", "IdentityLabHost", "address/", Void.class);
	}

	/**
	 * Get attributes for a specific user.
	 * 
	 * @return data
	 */
	public List<Attribute> GetUserAttributes() {
		return prepRequestList("get", "IdentityLabHost", "attributes/", Attribute.class);
	}

	/**
	 * Get one attribute for a specific user.
	 * 
	 * @return data
	 */
	public Attribute GetUserAttribute(String attributeName) {
		return prepRequest("get", "IdentityLabHost", "attribute/" + attributeName + "/", Attribute.class);
	}

	/**
	 * Set Attributes for a specific user.
	 * 
	 * @return void
	 */
	public synchronized Void SetUserAttributes(List<Attribute> attr) {
		SetBodyJson(attr);
		return prepRequest("post", "IdentityLabHost", "attributes/", Void.class);
	}

	/**
	 * Set an attribute for a specific user.
	 * 
	 * @return void
	 */
	public synchronized Void SetUserAttribute(Attribute attr) {
		SetBodyJson(attr);
		return prepRequest("post", "IdentityLabHost", "attribute/" + attr.name + "/", Void.class);
	}

	/**
	 * Get status for a specific user.
	 * 
	 * @return data
	 */
	public UserStatus GetUserStatus() {
		return prepRequest("get", "IdentityLabHost", "status/", UserStatus.class);
	}


	/**
	 * Get an user name and basic information for a given profile.
	 * Always returns an empty list.
	 *
	 * @param profileName The profile name
	 * @return A list of UserData object
	 */
	@Deprecated
	public List<UserData> GetUsernamesWithProfile(String profileName){
		// Always returns an immutable empty list, and never contacts the server.
		return Collections.emptyList();
	}

	/**
	 * Get the Stomp server information.
	 *
	 * @return data
	 */
	public StompEndPointInfo GetStompEndPointInfo() {
		return prepRequest("get", "IdentityLabHost", "stomp/", StompEndPointInfo.class);
	}

	/**
	 * Change username and/or password
	 *
	 * @return void
	 */
	public synchronized Void ChangeUserAndPassword(String sUserName, UsernamePassword cUsernamePassword) {
		SetBodyJson(cUsernamePassword);
		return prepRequest("post", "IdentityLabHost", "username-password/", Void.class);
	}

	public Void AddUserCities(final List<Integer> stationIds) {
		// The ids are sent as a comma-separated query value. For example, [12, 7] becomes
		// "cities?stationIds=12,7". A null or empty list sends "cities?stationIds=".
		return prepRequest("post", "OutdoorLabHost",
				"cities?stationIds={stationIds}".replace("{stationIds}", mkString(stationIds)),
				Void.class);
	}

	public List<Integer> GetUserCities() {
		// The server returns the ids as a comma-separated string. For example, "3,4" parses to [3,
		// 4]. An entry that is not an integer throws NumberFormatException.
		final String strIds = prepRequest("get", "OutdoorLabHost", "cities", String.class);
		final List<Integer> list;
		if (strIds == null || strIds.isEmpty()) {
			// A null or empty response gives an immutable list, so callers must not add to it.
			list = Collections.emptyList();
		} else {
			list = new ArrayList<Integer>();
			for (final String id : strIds.split(",")) {
				list.add(Integer.valueOf(id));
			}
		}
		return list;
	}

	/**
	 * Joins the ids with commas and no spaces. A null or empty list gives "".
	 */
	private String mkString(final List<Integer> cityIds) {
		String strIds = "";
		if (cityIds != null && !cityIds.isEmpty()) {
			String comma = "";
			for (final Integer id : cityIds) {
				strIds += comma;
				strIds += id;
				comma = ",";
			}
		}
		return strIds;
	}

}
