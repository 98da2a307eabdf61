/*
 * Registers message definitions from a Properties object with the inherited record factory, one
 * definition per key.
 */
package com.talrifen.xpush.fw.service.log;

import java.util.Iterator;
import java.util.Properties;

import jp.ossc.nimbus.service.message.MessageRecordParseException;

public class MessageRecordFactoryService extends jp.ossc.nimbus.service.message.MessageRecordFactoryService {
    public void setMessageDefines(Properties props) throws IllegalArgumentException {
        for (Iterator itr = props.keySet().iterator(); itr.hasNext();) {
            String id = (String) itr.next();
            String format = props.getProperty(id);
            try {
                // Each definition is the key, a comma, then the format, so id E1 with format X
                // becomes "E1,X". A parse failure is rethrown as IllegalArgumentException and ends
                // the loop.
                putDefRec(id + ',' + format);
            } catch (MessageRecordParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
