/*
 * Holds the iOS and Android device ids of one send in two lazily created HashSets, so each id is
 * kept once per platform and insertion order is lost. The adders report whether an id was new, the
 * has-methods and isEmpty test for content, and the array getters copy the sets out.
 */
package com.talrifen.xpush.service.notification.type;

import java.util.HashSet;
import java.util.Set;

public class DeviceIDs
{
    private Set<String> iosDevicesSet;
    private Set<String> androidDevicesSet;
    
    @Override
    public String toString()
    {
        // Reads the fields directly, so a set that was never touched prints as null rather than
        // [].
        return "DeviceIDs [iosDevicesSet=" + this.iosDevicesSet + ", androidDevicesSet=" + this.androidDevicesSet + "]";
    }

    /**
     * Returns false when the id is already in the set, for example on a second addIosDevice("a")
     * call.
     */
    public boolean addIosDevice(String device)
    {
        if (getIosDevicesSet() == null)
        {
            setIosDevicesSet(new HashSet<String>());
        }
        return getIosDevicesSet().add(device);
    }

    public String[] getIosDevices()
    {
        return getIosDevicesSet().toArray(new String[getIosDevicesSet().size()]);
    }

    public boolean hasIosDevices()
    {
        if (this.getIosDevicesSet() != null && !this.getIosDevicesSet().isEmpty())
        {
            return true;
        }
        return false;
    }

    public boolean addAndroidDevice(String device)
    {
        if (getAndroidDevicesSet() == null)
        {
            setAndroidDevicesSet(new HashSet<String>());
        }
        return getAndroidDevicesSet().add(device);
    }

    public String[] getAndroidDevices()
    {
        return getAndroidDevicesSet().toArray(new String[getAndroidDevicesSet().size()]);
    }

    public boolean hasAndroidDevices()
    {
        if (this.getAndroidDevicesSet() != null && !this.getAndroidDevicesSet().isEmpty())
        {
            return true;
        }
        return false;
    }

    /**
     * True only when both platforms are empty; a single iOS id makes it false.
     */
    public boolean isEmpty()
    {
        if(!hasIosDevices() && !hasAndroidDevices())
        {
            return true;
        }
        return false;
    }

    /**
     * Never returns null: a null field, including one left by setIosDevicesSet(null), is replaced
     * by a new empty set.
     */
    public Set<String> getIosDevicesSet()
    {
        if (iosDevicesSet == null)
        {
            iosDevicesSet = new HashSet<String>();
        }
        return iosDevicesSet;
    }

    public void setIosDevicesSet(Set<String> iosDevicesSet)
    {
        this.iosDevicesSet = iosDevicesSet;
    }

    public Set<String> getAndroidDevicesSet()
    {
        if (androidDevicesSet == null)
        {
            androidDevicesSet = new HashSet<String>();
        }
        return androidDevicesSet;
    }

    public void setAndroidDevicesSet(Set<String> androidDevicesSet)
    {
        this.androidDevicesSet = androidDevicesSet;
    }

}
