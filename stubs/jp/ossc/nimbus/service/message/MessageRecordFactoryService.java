// Stand-in replacing part of the Nimbus service framework (jp.ossc.nimbus), written from the project's callers.
package jp.ossc.nimbus.service.message;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * Holds message formats by id, defined as "id,format".
 */
public class MessageRecordFactoryService extends ServiceBase {
    private final Map<String, String> formats = new ConcurrentHashMap<String, String>();

    public void putDefRec(String def) throws MessageRecordParseException {
        int i = def == null ? -1 : def.indexOf(',');
        if (i <= 0) {
            throw new MessageRecordParseException("Not \"id,format\": " + def);
        }
        formats.put(def.substring(0, i).trim(), def.substring(i + 1));
    }

    /** The formatted message, or null for an unknown id; an Object[] embed fills {0}, {1}... */
    public String findMessage(String id, Object embed) {
        String format = formats.get(id);
        if (format == null) {
            return null;
        }
        Object[] args = embed instanceof Object[] ? (Object[]) embed : new Object[] {embed};
        return MessageFormat.format(format, args);
    }
}
