/*
 * Groups Device objects by platform in two HashSets created on the first add, so duplicates are
 * judged by Device's equals and hashCode.
 */
package com.talrifen.xpush.service.notification.type;

import java.util.HashSet;
import java.util.Set;

public class DeviceSet
{
    private Set<Device> iosDevices;
    private Set<Device> androidDevices;

    public boolean addIosDevice(Device device)
    {
        if (iosDevices == null)
        {
            iosDevices = new HashSet<Device>();
        }
        return iosDevices.add(device);
    }

    /**
     * The set exists only after an addIosDevice call, so check hasIosDevices first; the returned
     * array is a copy.
     */
    public Device[] getIosDevices()
    {
        return iosDevices.toArray(new Device[0]);
    }

    public boolean hasIosDevices()
    {
        if (this.iosDevices != null && !this.iosDevices.isEmpty())
        {
            return true;
        }
        return false;
    }

    public boolean addAndroidDevice(Device device)
    {
        if (androidDevices == null)
        {
            androidDevices = new HashSet<Device>();
        }
        return androidDevices.add(device);
    }

    /**
     * Likewise needs a prior addAndroidDevice call.
     */
    public Device[] getAndroidDevices()
    {
        return androidDevices.toArray(new Device[0]);
    }

    public boolean hasAndroidDevices()
    {
        if (this.androidDevices != null && !this.androidDevices.isEmpty())
        {
            return true;
        }
        return false;
    }
    
    /**
     * True when neither set exists or both are empty.
     */
    public boolean isEmpty()
    {
        if(!hasIosDevices() && !hasAndroidDevices())
        {
            return true;
        }
        return false;
    }

}
