/*
 * Gathers the GcmResult objects of one message along with its message id. As each result is added,
 * it picks out the registration ids the service reported as NotRegistered. Both lists are created
 * lazily, keep insertion order and allow duplicates, and the array getters return copies.
 */
package com.talrifen.xpush.service.notification.type;

import com.talrifen.xpush.service.notification.constants.GcmErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GcmResultSet
{
    private List<GcmResult> resultList;
    private List<String> inactiveRegistraionIds;
    private String messageID;
    
    /**
     * Checks the result for NotRegistered before appending it, so getAllInactiveRegistraionIds
     * covers every result added this way.
     */
    public boolean addGcmResult(GcmResult gcmResult)
    {
        addInactiveRegistrationIds(gcmResult);
        return getResultList().add(gcmResult);
    }

    public boolean addAllGcmResult(GcmResult[] gcmResultArray)
    {
        // For results with error codes NotRegistered, null and any other code, only the first
        // result's registration id becomes inactive.
        for(GcmResult gcmResult : gcmResultArray){
           addInactiveRegistrationIds(gcmResult);
        }
        
        return getResultList().addAll(Arrays.asList(gcmResultArray));
    }

    public GcmResult[] getAllGcmResult()
    {
        return getResultList().toArray(new GcmResult[0]);
    }

    /**
     * A null error code means no error and is skipped before equals is called; every code other
     * than NotRegistered is ignored.
     */
    public void addInactiveRegistrationIds(GcmResult gcmResult)
    {
        GcmErrorCode errorCode = gcmResult.getErrorCode();
        if(errorCode != null)
        {
            if(errorCode.equals(GcmErrorCode.NotRegistered))
            {
                addInactiveRegistraionIds(gcmResult.getRegistraionId());
            }
        }
        
    }
    
    /**
     * Adds without a duplicate check, so the same id added twice appears twice.
     */
    public boolean addInactiveRegistraionIds(String registraionId)
    {
        return getInactiveRegistraionIds().add(registraionId);
    }

    public boolean addAllInactiveRegistraionIds(String[] registraionIds)
    {
        return getInactiveRegistraionIds().addAll(Arrays.asList(registraionIds));
    }

    public String[] getAllInactiveRegistraionIds()
    {
        return getInactiveRegistraionIds().toArray(new String[0]);
    }

    public List<GcmResult> getResultList()
    {
        if (resultList == null)
        {
            resultList = new ArrayList<GcmResult>();
        }
        return resultList;
    }

    public void setResultList(List<GcmResult> resultList)
    {
        this.resultList = resultList;
    }

    public List<String> getInactiveRegistraionIds()
    {
        if (inactiveRegistraionIds == null)
        {
            inactiveRegistraionIds = new ArrayList<String>();
        }
        return inactiveRegistraionIds;
    }

    public void setInactiveRegistraionIds(List<String> inactiveRegistraionIds)
    {
        this.inactiveRegistraionIds = inactiveRegistraionIds;
    }

    public String getMessageID()
    {
        return messageID;
    }

    public void setMessageID(String messageID)
    {
        this.messageID = messageID;
    }

    @Override
    public String toString()
    {
        // Reads the fields directly, so lists that were never touched print as null.
        return "GcmResultSet [messageID=" + messageID + ", inactiveRegistraionIds=" + inactiveRegistraionIds + ", resultList=" + resultList + "]";
    }

}
