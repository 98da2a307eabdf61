/*
 * Declares a Thread subclass that adds no fields or behaviour.
 */
package com.talrifen.xpush.api;

public class PushMessageService extends Thread{

}
