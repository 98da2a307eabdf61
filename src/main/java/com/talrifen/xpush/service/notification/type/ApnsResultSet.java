/*
 * Collects per-device ApnsResult objects and the device tokens judged inactive. Both live in
 * lazily created lists that keep insertion order and allow duplicates. Callers add entries one at
 * a time or as arrays and read them back as array snapshots.
 */
package com.talrifen.xpush.service.notification.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApnsResultSet
{
    private List<ApnsResult> resultList;
    private List<String> inactiveDevicetokens;

    public boolean addApnsResult(ApnsResult apnsResult)
    {
        return getResultList().add(apnsResult);
    }

    public boolean addAllApnsResult(ApnsResult[] apnsResult)
    {
        return getResultList().addAll(Arrays.asList(apnsResult));
    }

    /**
     * Returns a new array, so results added later do not show up in it.
     */
    public ApnsResult[] getAllApnsResult()
    {
        List<ApnsResult> resultList = getResultList();
        return resultList.toArray(new ApnsResult[resultList.size()]);
    }

    public boolean addInactiveDevicetoken(String deviceToken)
    {
        return getInactiveDevicetokens().add(deviceToken);
    }

    /**
     * Arrays.asList throws NullPointerException for a null array, so pass an empty array instead.
     */
    public boolean addAllInactiveDevicetoken(String[] deviceToken)
    {
        return getInactiveDevicetokens().addAll(Arrays.asList(deviceToken));
    }

    public String[] getAllInactiveDevicetoken()
    {
        List<String> inactiveDevicetokens = getInactiveDevicetokens();
        return getInactiveDevicetokens().toArray(new String[inactiveDevicetokens.size()]);
    }

    /**
     * Creates the list on first use, so this never returns null, even after setResultList(null).
     */
    public List<ApnsResult> getResultList()
    {
        if (resultList == null)
        {
            resultList = new ArrayList<ApnsResult>();
        }
        return resultList;
    }

    public void setResultList(List<ApnsResult> resultList)
    {
        this.resultList = resultList;
    }

    public List<String> getInactiveDevicetokens()
    {
        if (inactiveDevicetokens == null)
        {
            inactiveDevicetokens = new ArrayList<String>();
        }
        return inactiveDevicetokens;
    }

    public void setInactiveDevicetokens(List<String> inactiveDevicetokens)
    {
        this.inactiveDevicetokens = inactiveDevicetokens;
    }
}
