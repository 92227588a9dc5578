/*
 * Client for externally linked devices, keyed by an external uuid. Most calls go through
 * prepRequest on "ExtdevLabHost". getExternalDevices and updateAuthentication instead set the verb
 * and host on the instance and build an absolute user-scoped URL from getHost() and sVersion.
 * Calls that set a body or shared request settings are synchronized so those settings and the
 * request stay together.
 */
package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.extdev.ExternalAuthentication;
import com.quarorix.liblabclient.domain.extdev.ExternalDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.quarorix.liblabclient.misc.Cypher;

import java.util.List;

public class ExtDevice
extends ApiClient
{
    public ExtDevice(String externalUuid)
    {
        // Registers the resource kind "ext_device" with the base client and the external uuid.
        super("ext_device", externalUuid);
    }

    public static ExtDevice Build(String externalUuid, String username, String password)
    {
        return Build(externalUuid, username, password, ExtDevice.class);
    }

    public static ExtDevice Build(String externalUuid, String jsonWebToken)
    {
        return Build(externalUuid, jsonWebToken, ExtDevice.class);
    }

    public static ExtDevice Build(String externalUuid)
    {
        return Build(externalUuid, ExtDevice.class);
    }

    public static ExtDevice Build(String externalUuid, AuthData cAuthData)
    {
        return Build(externalUuid, cAuthData, ExtDevice.class);
    }

    public synchronized List<ExternalDeviceInfo> getExternalDevices(String username)
    {
        // Verb and host key are stored on the instance before getHost() is read, then the URL is
        // assembled by hand, so a user name "u1" yields host + "/" + sVersion +
        // "/user/u1/ext_devices/".
        SetMethod("get");
        SetHostLab("ExtdevLabHost");
        String url = getHost() + "/" + sVersion + "/user/" + username + "/ext_devices/";
        return GetListRequest(url, ExternalDeviceInfo.class);
    }

    public synchronized void addExternalDevice(ExternalDevice externalDevice)
    {
        SetBodyJson(externalDevice);
        // An empty relative path posts the device to the resource's base location.
        prepRequest("post", "ExtdevLabHost", "", Void.class);
    }

    public void removeExternalDevice(String username, String vendor)
    {
        // The relative path is only a query string, and both user name and vendor are URL-encoded
        // into it.
        prepRequest("delete", "ExtdevLabHost", "?username=" + Cypher.UrlEncodeUTF8(username) + "&vendor=" + Cypher.UrlEncodeUTF8(vendor), Void.class);
    }

    public synchronized void manageLink(ExternalDeviceAssociation external)
    {
        SetBodyJson(external);
        prepRequest("post", "ExtdevLabHost", "manage_link/", Void.class);
    }

    public synchronized void updateAuthentication(ExternalAuthentication authentication)
    {
        SetBodyJson(authentication);
        SetMethod("post");
        SetHostLab("ExtdevLabHost");
        // The user segment is taken from the authentication object's own username field, and the
        // body set above is the same object.
        String url = getHost() + "/" + sVersion + "/user/" + authentication.username + "/ext_devices/authentication/";
        GetObjectRequest(url, Void.class);
    }
}
