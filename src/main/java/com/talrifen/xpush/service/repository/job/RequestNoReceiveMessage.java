/*
 * Holds a list of message IDs built from query result rows, taking the first column of each row as
 * a String. Callers read entries by index, remove them and check the size.
 */
package com.talrifen.xpush.service.repository.job;

import com.talrifen.xpush.message.XPMessageData;

import java.util.ArrayList;
import java.util.List;

public class RequestNoReceiveMessage extends XPMessageData{
    List<String> msgIDList;
    
    /**
     * Leaves the list null, so getMsgIDListSize returns 0 but getMessageID, removeMessageID and
     * getSizeMessageIDList throw NullPointerException until a list is set.
     */
    public RequestNoReceiveMessage(){}
    
    public RequestNoReceiveMessage(List<List> _msgIDList){
        setMsgIDListFromDBData(_msgIDList);
    }
    
    public void setMsgIDListFromDBData(List<List> _msgIDList){
        // Replaces any earlier list rather than appending to it; a row whose first column is not a
        // String throws ClassCastException.
        msgIDList = new ArrayList<String>();
        for(List row:_msgIDList){
            msgIDList.add((String)row.get(0));
        }
    }
    
    public String getMessageID(int index){
        return msgIDList.get(index);
    }

    public String removeMessageID(int index){
        return msgIDList.remove(index);
    }

    public int getSizeMessageIDList(){
        return msgIDList.size();
    }

    /**
     * @return the msgIDList
     */
    public List<String> getMsgIDList()
    {
        return msgIDList;
    }

    /**
     * @param msgIDList the msgIDList to set
     */
    public void setMsgIDList(List<String> msgIDList)
    {
        this.msgIDList = msgIDList;
    }

    public int getMsgIDListSize(){
        if(msgIDList!= null){
            return msgIDList.size(); 
        }else{
            return 0;
        }
    }
    
}
