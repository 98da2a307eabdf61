/*
 * Maps each iOS or Android device token to a two-element list [projectID, bundleID], with one
 * HashMap per platform. Adding a token that is already present replaces its list, so the last add
 * wins: addIosDevice("t1","p1","b1") followed by addIosDevice("t1","p2","b2") leaves t1 -> [p2,
 * b2].
 */
package com.talrifen.xpush.service.notification.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceIDsMultiAppWithProjectID
{
	/**
	 * Values are raw Lists: index 0 holds the project id and index 1 the bundle id.
	 */
	Map<String, List> iosDevicesMap = new HashMap<>();
	Map<String, List> androidDevicesMap = new HashMap<>();
	
	@Override
	public String toString()
	{
		// The labels say Set even though the fields are maps.
		return "DeviceIDs [iosDevicesSet=" + this.iosDevicesMap + ", androidDevicesSet=" + this.androidDevicesMap + "]";
	}
	
	public void addIosDevice(String device, String projectID, String bundleID)
	{
		if (getIosDevicesMap() == null)
		{
			setIosDevicesMap(new HashMap<String, List>());
		}
			
			// A fresh list is built on each call, so no two entries share a list.
			ArrayList<String> value = new ArrayList<String>();
			value.add(projectID);
			value.add(bundleID);
		
			getIosDevicesMap().put(device, value);
	}
	
	/**
	 * Returns the live map itself, not a copy, and reads the field directly, so it is null after
	 * setIosDevicesMap(null), while getIosDevicesMap would recreate the map.
	 */
	public Map getIosDevices()
	{
		return this.iosDevicesMap;
	}
	
	public boolean hasIosDevices()
	{
		if (this.getIosDevicesMap() != null && !this.getIosDevicesMap().isEmpty())
		{
			return true;
		}
		return false;
	}
	
	public void addAndroidDevice(String device, String projectID, String bundleID)
	{
		if (getAndroidDevicesMap() == null)
		{
			setAndroidDevicesMap(new HashMap<String, List>());
		}
		
		ArrayList<String> value = new ArrayList<String>();
		value.add(projectID);
		value.add(bundleID);

		getAndroidDevicesMap().put(device, value);
	}
	
	public Map getAndroidDevices()
	{
		return this.androidDevicesMap;
	}
	
	public boolean hasAndroidDevices()
	{
		if (this.getAndroidDevicesMap() != null && !this.getAndroidDevicesMap().isEmpty())
		{
			return true;
		}
		return false;
	}
	
	public boolean isEmpty()
	{
		if(!hasIosDevices() && !hasAndroidDevices())
		{
			return true;
		}
		return false;
	}
	
	public Map<String, List> getIosDevicesMap()
	{
		if (iosDevicesMap == null)
		{
			iosDevicesMap = new HashMap<>();
		}
		return iosDevicesMap;
	}
	
	public void setIosDevicesMap(Map<String, List> iosDevicesMap)
	{
		this.iosDevicesMap = iosDevicesMap;
	}
	
	public Map<String, List> getAndroidDevicesMap()
	{
		if (androidDevicesMap == null)
		{
			androidDevicesMap = new HashMap<>();
		}
		return androidDevicesMap;
	}
	
	public void setAndroidDevicesMap(Map<String, List> androidDevicesMap)
	{
		this.androidDevicesMap = androidDevicesMap;
	}
}
