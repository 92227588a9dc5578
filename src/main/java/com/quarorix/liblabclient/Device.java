/*
 * Wraps the device-facing HTTP API. Each method picks a verb, a host key such as "PerceptLabHost"
 * or "FarmLabHost", and a relative path. It hands these to the inherited prepRequest or
 * prepRequestList together with the type the reply is read into. Path templates are filled by
 * plain String.replace on "{...}" markers, and Date arguments are first turned into whole epoch
 * seconds. Methods that send a body first store it on the instance with SetBodyJson or SetBody and
 * then issue the request, which is why they are synchronized.
 */
package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.Address;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.ConnectionPoints;
import com.quarorix.liblabclient.domain.DailyJobConfig;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceIdentifiers;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.DeviceLevelData;
import com.quarorix.liblabclient.domain.DeviceStatus;
import com.quarorix.liblabclient.domain.FirmwareData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.Interval;
import com.quarorix.liblabclient.domain.IntervalList;
import com.quarorix.liblabclient.domain.JobStatus;
import com.quarorix.liblabclient.domain.ListCalibrationData;
import com.quarorix.liblabclient.domain.ListSensorData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.domain.NotificationsConfig;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.domain.RankingData;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.domain.sample.DataSampleCluster;
import com.quarorix.liblabclient.misc.Cypher;
import com.quarorix.liblabclient.type.RawString;

import java.util.Date;
import java.util.List;

public class Device
	extends ApiClient
{

	/**
	 * Posts to release/ on the identity host with no body and no identifier in the path;
	 * Owner.Release does the same from the owner side by putting an encoded uuid in the path.
	 */
	public Void Release()
	{
		return prepRequest("post", "IdentityLabHost", "release/", Void.class);
	}

	public Device(String sUuid)
	{
		// Gives the base client the resource kind "device" and this uuid; none of the relative
		// paths below name the device, so this uuid is the only identifier an instance is given.
		super("device", sUuid);
	}

	/**
	 * The four Build overloads cover the base factory's credential forms: a user name and
	 * password, a JSON web token, none, or an AuthData. Each passes Device.class so the shared
	 * factory yields a Device.
	 */
	public static Device Build(String sUuid, String sAuthUsername, String sAuthPassword)
	{
		return Build(sUuid, sAuthUsername, sAuthPassword, Device.class);
	}

	public static Device Build(String sUuid, String jsonWebToken)
	{
		return Build(sUuid, jsonWebToken, Device.class);
	}

	public static Device Build(String sUuid)
	{
		return Build(sUuid, Device.class);
	}

	public static Device Build(String sUuid, AuthData cAuthData)
	{
		return Build(sUuid, cAuthData, Device.class);
	}

	/**
	 * returns one point per averageBy seconds between start epoch time and end epoch time.
	 * 
	 * @param timeStart
	 * @param timeEnd
	 * @param averageBy
	 */
	public DatapointStrip GetDatapoint(long timeStart, long timeEnd, int averageBy)
	{
		// Each marker is replaced once with the decimal form of its argument, so (1000, 2000, 60)
		// gives "datapoint/1000/2000/60/".
		return prepRequest("get", "PerceptLabHost",
			"datapoint/{start}/{end}/{averageBy}/".replace("{start}", Long.toString(timeStart))
				.replace("{end}", Long.toString(timeEnd)).replace("{averageBy}", Integer.toString(averageBy)),
			DatapointStrip.class);
	}

	@Deprecated
	public DataSampleCluster GetDataSample(long iTimeStart, long iTimeEnd, String sTimezoneContinent,
		String sTimezoneCity)
	{
		// Timezone parts go into the path as given, without encoding, so ("Europe", "Paris") with
		// times 0 and 60 gives "datasample/0/60/Europe/Paris/".
		return prepRequest("get", "PerceptLabHost",
			"datasample/{start}/{end}/{timezonecontinent}/{timezonecity}/"
				.replace("{start}", Long.toString(iTimeStart))
				.replace("{end}", Long.toString(iTimeEnd))
				.replace("{timezonecontinent}", sTimezoneContinent).replace("{timezonecity}", sTimezoneCity),
			DataSampleCluster.class);
	}

	/**
	 * The sensor list is stored on this shared instance before the post is sent. Being
	 * synchronized keeps another synchronized method on the same object from swapping the body
	 * between the two steps.
	 */
	public synchronized Void AddDatapoint(ListSensorData cListSensorData)
	{
		SetBodyJson(cListSensorData);
		return prepRequest("post", "PerceptLabHost", "datapoint/add/", Void.class);
	}

	public DatapointStrip GetDatapointLast(long timePeriod, int averageBy)
	{
		// The period comes first and the literal "last" segment sits between it and the averaging
		// size, so (3600, 60) gives "datapoint/3600/last/60/".
		return prepRequest("get", "PerceptLabHost",
			"datapoint/{period}/last/{averageBy}/".replace("{period}", Long.toString(timePeriod))
				.replace("{averageBy}", Integer.toString(averageBy)),
			DatapointStrip.class);
	}

	public UserData GetOwner()
	{
		return prepRequest("get", "IdentityLabHost", "owner/", UserData.class);
	}

	public ListCalibrationData GetCalibration()
	{
		// Unlike the datapoint calls, calibration is read from the farm host rather than the
		// percept host.
		return prepRequest("get", "FarmLabHost", "calibration/", ListCalibrationData.class);
	}

	public MapThresholds Thresholds(String sSensors)
	{
		// The sensor string fills the single path segment unchanged, so "temp" gives
		// "thresholds/temp/".
		return prepRequest("get", "PerceptLabHost", "thresholds/{sensor}/".replace("{sensor}", sSensors),
			MapThresholds.class);
	}

	/**
	 * Creates an interval starting at dStart, tagged with sTag
	 * 
	 * @param dStart
	 * @param iDuration
	 * @param sTag
	 */
	public synchronized Interval CreateInterval(Date dStart, int iDuration, String sTag)
	{
		// The tag is sent through SetBody rather than SetBodyJson, so it goes as a plain body and
		// not as a serialized object.
		SetBody(sTag);
		// Milliseconds are divided by 1000 with integer division, so a start of 90,500 ms becomes
		// "interval/90/…" and sub-second parts are dropped.
		return prepRequest("post", "PerceptLabHost",
			"interval/{start}/{duration}/".replace("{start}", Long.toString(dStart.getTime() / 1000))
				.replace("{duration}", Integer.toString(iDuration)),
			Interval.class);
	}

	public Void DeleteInterval(int iIdInterval)
	{
		// Deletion is a post to a ".../delete/" path, not an HTTP delete as used by Unlink or
		// RemoveAttribute.
		return prepRequest("post", "PerceptLabHost", "interval/{id}/delete/".replace("{id}", String.valueOf(iIdInterval)),
			Void.class);
	}

	public IntervalList GetIntervals(Date dStart, Date dEnd)
	{
		// Both bounds are truncated to whole seconds the same way as in CreateInterval, so 1,999
		// ms and 1,000 ms both map to 1.
		long startTimeInSec = dStart.getTime() / 1000;
		long endTimeInSec = dEnd.getTime() / 1000;
		return prepRequest("get", "PerceptLabHost",
			"interval/{start}/{end}/".replace("{start}", Long.toString(startTimeInSec))
				.replace("{end}", Long.toString(endTimeInSec)),
			IntervalList.class);
	}

	public IntervalList GetAllIntervals(Date dStart, Date dEnd)
	{
		// Same path as GetIntervals with the query "predicted=true" appended; the markers are
		// still replaced before the query, so the query string survives intact.
		String uri = "interval/{start}/{end}/?predicted=true";

		long startTimeInSec = dStart.getTime() / 1000;
		long endTimeInSec = dEnd.getTime() / 1000;
		return prepRequest("get", "PerceptLabHost",
			uri.replace("{start}", Long.toString(startTimeInSec)).replace("{end}", Long.toString(endTimeInSec)),
			IntervalList.class);
	}

	/**
	 * Same store-then-post pattern as AddDatapoint, aimed at doubletap/ instead.
	 */
	public synchronized Void Doubletap(ListSensorData cListSensorData)
	{
		SetBodyJson(cListSensorData);
		return prepRequest("post", "PerceptLabHost", "doubletap/", Void.class);
	}

	public synchronized Void SetLocation(LocationData cLocationData)
	{
		SetBodyJson(cLocationData);
		return prepRequest("post", "FarmLabHost", "location/", Void.class);
	}

	@Deprecated
	public Void SetLocation(String sLocation)
	{
		// The free-text location is passed through Cypher.UrlEncodeUTF8 before it becomes a path
		// segment, unlike the raw segments used elsewhere in this class.
		return prepRequest("post", "FarmLabHost", "location/{location}/".replace("{location}",
			Cypher.UrlEncodeUTF8(sLocation)), Void.class);
	}

	/**
	 * Sends the same LocationData type as SetLocation, but posts it to room/ rather than
	 * location/.
	 */
	public synchronized Void SetRoomInfo(LocationData locData)
	{
		SetBodyJson(locData);
		return prepRequest("post", "FarmLabHost", "room/", Void.class);
	}

	public LocationData GetLocation()
	{
		return prepRequest("get", "FarmLabHost", "location/", LocationData.class);
	}

	public GeoLocation GetGeoLocation()
	{
		return prepRequest("get", "FarmLabHost", "geoloc/", GeoLocation.class);
	}

	public Void SetBrightness(int iBrightness)
	{
		// The integer brightness is written into the path as decimal text; GetBrightness reads
		// from the same path without the value segment.
		return prepRequest("post", "FarmLabHost", "brightness/{brightness}/".replace("{brightness}",
			Integer.toString(iBrightness)), Void.class);
	}

	public BrightnessData GetBrightness()
	{
		return prepRequest("get", "FarmLabHost", "brightness/", BrightnessData.class);
	}

	/**
	 * Sets always this brightness, even when given conditions are not met
	 * 
	 * @param iBrightness
	 */
	public Void SetUnconditionalBrightness(int iBrightness)
	{
		// Differs from SetBrightness only in the "unconditional-brightness/" path;
		// GetUnconditionalBrightness reads that same path back.
		return prepRequest("post", "FarmLabHost", "unconditional-brightness/{brightness}/"
			.replace("{brightness}", Integer.toString(iBrightness)), Void.class);
	}

	public BrightnessData GetUnconditionalBrightness()
	{
		return prepRequest("get", "FarmLabHost", "unconditional-brightness/", BrightnessData.class);
	}

	public synchronized Void SetBrightnessScheduler(BrightnessSchedulerData cBrightnessSchedulerData)
	{
		SetBodyJson(cBrightnessSchedulerData);
		// Get and set share the "brightness/scheduler/" path, and only the verb tells them apart.
		return prepRequest("post", "FarmLabHost", "brightness/scheduler/", Void.class);
	}

	public BrightnessSchedulerData GetBrightnessScheduler()
	{
		return prepRequest("get", "FarmLabHost", "brightness/scheduler/", BrightnessSchedulerData.class);
	}

	public DeviceInfoData GetInfo()
	{
		return prepRequest("get", "FarmLabHost", "info/", DeviceInfoData.class);
	}

	public synchronized Void SetInfo(DeviceInfoData cQuarorixInfoData)
	{
		// The posted DeviceInfoData goes to the same "info/" path that GetInfo reads.
		SetBodyJson(cQuarorixInfoData);
		return prepRequest("post", "FarmLabHost", "info/", Void.class);
	}

	public FirmwareData GetFirmwareUpdate()
	{
		return prepRequest("get", "FarmLabHost", "firmware/update/", FirmwareData.class);
	}

	public boolean isUpgrading()
	{
		// The reply is read as a Boolean and returned as a primitive boolean.
		return prepRequest("get", "FarmLabHost", "upgrading/", Boolean.class);
	}

	public DeviceLevelData GetLevel()
	{
		// Level and ranking are the only calls here served from the "GameLabHost" key.
		return prepRequest("get", "GameLabHost", "level/", DeviceLevelData.class);
	}

	public RankingData GetRanking()
	{
		return prepRequest("get", "GameLabHost", "ranking/", RankingData.class);
	}

	public Address GetAddress()
	{
		return prepRequest("get", "FarmLabHost", "address/", Address.class);
	}

	public synchronized Void SetAddress(Address address)
	{
		// Writes to the same "address/" path that GetAddress reads, posting the Address as JSON.
		SetBodyJson(address);
		return prepRequest("post", "FarmLabHost", "address/", Void.class);
	}

    public List<String> GetLinks()
    {
        // prepRequestList is used because the reply is a list, here read element by element as
        // String.
        return prepRequestList("get", "FarmLabHost", "link/", String.class);
    }
    public Void Link(String uuid2)
    {
        // Link and Unlink share the "link/{uuid2}/" path and differ only by verb: post to add,
        // delete to remove. The second uuid goes into the path unencoded.
        return prepRequest("post", "FarmLabHost", "link/{uuid2}/".replace("{uuid2}", uuid2), Void.class);
    }
    public Void Unlink(String uuid2)
    {
        return prepRequest("delete", "FarmLabHost", "link/{uuid2}/".replace("{uuid2}", uuid2), Void.class);
    }

    public DeviceStatus GetStatus()
    {
        return prepRequest("get", "FarmLabHost", "status/", DeviceStatus.class);
    }

    public List<Attribute> GetAttributes()
    {
        return prepRequestList("get", "FarmLabHost", "attributes/", Attribute.class);
    }

    public Attribute GetAttribute(String attributeName)
    {
        // The attribute name fills the path segment unencoded, so "mode" gives "attribute/mode/".
        return prepRequest("get", "FarmLabHost", "attribute/{attribute}/".replace("{attribute}", attributeName), Attribute.class);
    }

    public synchronized Void AddAttribute(Attribute attr)
    {
        SetBodyJson(attr);
        // The path name is read from the attribute being sent, so the name in the URL and in the
        // JSON body come from one object.
        return prepRequest("post", "FarmLabHost", "attribute/{attribute}/".replace("{attribute}", attr.getName()), Void.class);
    }

    public Void RemoveAttribute(String attrName)
    {
        return prepRequest("delete", "FarmLabHost", "attribute/{attribute}/".replace("{attribute}", attrName), Void.class);
    }

    public Void ResetAttributes()
    {
        // Posts to the plural "attributes/reset/" path, with no attribute named and no body set.
        return prepRequest("post", "FarmLabHost", "attributes/reset/", Void.class);
    }

    public RawString GetAttributeCurrentValue(String attributeName)
    {
        // Current and default values are read as RawString from the parallel "attribute/current/"
        // and "attribute/default/" paths.
        return prepRequest("get", "FarmLabHost", "attribute/current/{attribute}/".replace("{attribute}", attributeName), RawString.class);
    }

    public RawString GetAttributeDefaultValue(String attributeName)
    {
        return prepRequest("get", "FarmLabHost", "attribute/default/{attribute}/".replace("{attribute}", attributeName), RawString.class);
    }

    public synchronized Void SetAttributeCurrentValue(String attrName, String value)
    {
        // The value string goes through SetBodyJson, not the SetBody call used for
        // CreateInterval's tag.
        SetBodyJson(value);
        return prepRequest("post", "FarmLabHost", "attribute/current/{attribute}/".replace("{attribute}", attrName), Void.class);
    }

    public synchronized Void SetAttributeDefaultValue(String attrName, String value)
    {
        SetBodyJson(value);
        return prepRequest("post", "FarmLabHost", "attribute/default/{attribute}/".replace("{attribute}", attrName), Void.class);
    }

    public ConnectionPoints GetConnectionPoints()
    {
        return prepRequest("get", "FarmLabHost", "connections/", ConnectionPoints.class);
    }

    public List<DailyJobConfig> GetDeviceDailyJobs()
    {
        // Scheduled jobs live on "SchedulerLabHost"; reads use "schedules/" while the daily create
        // call posts to "schedule/daily/".
        return prepRequestList("get", "SchedulerLabHost", "schedules/", DailyJobConfig.class);
    }

    public synchronized Void ScheduleDeviceDailyJob(DailyJobConfig dailyJob)
    {
        SetBodyJson(dailyJob);
        return prepRequest("post", "SchedulerLabHost", "schedule/daily/", Void.class);
    }

    public Void RemoveDeviceJob(String jobId)
    {
        return prepRequest("delete", "SchedulerLabHost", "schedule/{job}/".replace("{job}", jobId), Void.class);
    }

    public Void SetDeviceJobStatus(String jobId, JobStatus status)
    {
        // The job id and whatever status.toString() returns fill the two path segments in that
        // order.
        return prepRequest("post", "SchedulerLabHost", "schedule/{job}/status/{status}/".replace("{job}", jobId).replace("{status}", status.toString()),
                Void.class);
    }

    public List<NotificationThreshold> getDeviceNotificationThresholds(String uuid)
    {
        // Thresholds come from "ClientLabHost" under a fixed path, read as a list.
        return prepRequestList("get", "ClientLabHost", "notif_thresholds/", NotificationThreshold.class);
    }

    public List<NotificationThreshold> getDeviceNotificationThresholds(String uuid, String product)
    {
        // The product name is URL-encoded and appended as a query, so it cannot break the path.
        return prepRequestList("get", "ClientLabHost", "notif_thresholds/?product=" + Cypher.UrlEncodeUTF8(product), NotificationThreshold.class);
    }

    /**
     * The post's result is dropped, so this overload returns nothing.
     */
    public synchronized void setDeviceNotificationThresholds(String uuid, List<NotificationThreshold> thresholds)
    {
        SetBodyJson(thresholds);
        prepRequest("post", "ClientLabHost", "notif_thresholds/", Void.class);
    }

    public synchronized Void setNotificationsFlags(NotificationsFlags notificationsFlags)
    {
        SetBodyJson(notificationsFlags);
        return prepRequest("post", "ClientLabHost", "notificationsflags/", Void.class);
    }

    public NotificationsFlags getNotificationsFlags()
    {
        return prepRequest("get", "ClientLabHost", "notificationsflags/", NotificationsFlags.class);
    }

    public synchronized Void setNotificationsConfig(NotificationsConfig notificationsConfig)
    {
        SetBodyJson(notificationsConfig);
        return prepRequest("post", "ClientLabHost", "notifications-config/", Void.class);
    }

    public NotificationsConfig getNotificationsConfig()
    {
        return prepRequest("get", "ClientLabHost", "notifications-config/", NotificationsConfig.class);
    }

    public synchronized DeviceIdentifiers repairIdentifiers(DeviceIdentifiers identifiersToBeChecked)
    {
        SetBodyJson(identifiersToBeChecked);
        // Posts the identifiers to check and returns the DeviceIdentifiers object the server sends
        // back.
        return prepRequest("post", "FarmLabHost", "repair_id/", DeviceIdentifiers.class);
    }

    public String GetHomeHost()
    {
        // The reply is read as a String.
        return prepRequest("get", "FarmLabHost", "homehost/", String.class);
    }
}
