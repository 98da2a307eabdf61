/*
 * Passes a proxy host string and an instance ID to a registered KeepErrorCallBack.
 */
package com.talrifen.xpush.api.callback;

public class KeepCaller 
{
    KeepErrorCallBack keepErrorCallBack;
    
    public void execute(String proxyHostInfo, String instanceID)
    {
        // setKeepErrorCallBack must run first, or this throws a NullPointerException.
        this.keepErrorCallBack.onData(proxyHostInfo, instanceID);
    }

    public void setKeepErrorCallBack(KeepErrorCallBack keepErrorCallBack)
    {
        this.keepErrorCallBack = keepErrorCallBack;
    }
    
}
