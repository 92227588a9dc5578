/*
 * Client for an owner account on "IdentityLabHost". It can attach a device uuid to the owner,
 * release one, or fetch the owner's device list, with each uuid URL-encoded into the path.
 */
package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.DeviceDataList;
import com.quarorix.liblabclient.misc.Cypher;

public class Owner
	extends ApiClient
{
	public Owner(String sUserName)
	{
		super("owner", sUserName);
	}

	public static Owner Build(String sUserName, String sAuthUsername, String sAuthPassword)
	{
		return Build(sUserName, sAuthUsername, sAuthPassword, Owner.class);
	}

	public static Owner Build(String sUserName, String jsonWebToken)
	{
		return Build(sUserName, jsonWebToken, Owner.class);
	}

	public static Owner Build(String sUserName)
	{
		return Build(sUserName, Owner.class);
	}

	public static Owner Build(String sUserName, AuthData cAuthData)
	{
		return Build(sUserName, cAuthData, Owner.class);
	}

	public Void Release(String sUuid)
	{
		// Unlike Device.Release, the device is named in the path, encoded with
		// Cypher.UrlEncodeUTF8.
		return prepRequest("post", "IdentityLabHost", "release/{uuid}/".replace("{uuid}", Cypher.UrlEncodeUTF8(sUuid)),
			Void.class);
	}

	/**
	 * Adds the device with the given uuid to this owner
	 * 
	 * @param sUuid
	 */
	public Void Add(String sUuid)
	{
		return prepRequest("post", "IdentityLabHost", "add/{uuid}/".replace("{uuid}", Cypher.UrlEncodeUTF8(sUuid)),
			Void.class);
	}

	public DeviceDataList GetDevice()
	{
		// Reads the owner's devices as a single DeviceDataList from the "device/" path.
		return prepRequest("get", "IdentityLabHost", "device/", DeviceDataList.class);
	}
}
