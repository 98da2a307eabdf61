/*
 * Callback contract that receives a proxy host string and an instance ID.
 */
package com.talrifen.xpush.api.callback;

public interface KeepErrorCallBack 
{
    public void onData(String proxyHostInfo, String instanceID);
}
