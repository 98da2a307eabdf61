/*
 * An event that carries only its source; EventObject rejects a null source with
 * IllegalArgumentException.
 */
package com.talrifen.xpush.message;

import java.util.EventObject;

public class XPMessageEvent extends EventObject {

    public XPMessageEvent(Object source) {
        super(source);
    }
    
}
