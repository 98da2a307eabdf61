/*
 * Builds the key-value body of a push notification and renders it as a flat JSON object. The data
 * map holds five fixed fields (command, nParam, prefix, message, postfix), and a separate param
 * map holds custom params, whose new keys addParam counts in nParam. toJsonString emits the fixed
 * fields followed by every param. isTooBig measures that string against MAXIMUM_SIZE bytes. The
 * message list and priority are held alongside but never rendered, and equality, hash code and
 * toString use the data map alone.
 */
package com.talrifen.xpush.service.notification.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationPayload implements Cloneable {
    public static final int MAXIMUM_SIZE = 250;

    public static final String CMD = "cmd";
    public static final String N_PARAM = "nParam";
    public static final String PREFIX = "prefix";
    public static final String MESSAGE = "message";
    public static final String POSTFIX = "postfix";
    public static final String TOPIC_TYPE = "topicType";
    public static final String TOPIC_ID = "topicId";
    
    public enum Priority {
        /**
         * asInt gives 5 for NORMAL and 10 for HIGH; new payloads start at HIGH.
         */
        NORMAL(5), HIGH(10);

        private int priority;

        Priority(int priority) {
            this.priority = priority;
        }

        public int asInt() {
            return priority;
        }
    }
    
    /**
     * ConcurrentHashMap rejects null keys and values, so passing null to setCommand, setMessage,
     * setPrefix, setPostfix, setNParam or addMessage(key, message) throws NullPointerException.
     */
    private Map<String, String> data;
    private Map<String, String> paramMap;
    private List<String> messageList;
    private Priority priority = Priority.HIGH;

    public NotificationPayload() {
        data = new ConcurrentHashMap<String, String>();
        messageList = new ArrayList<String>();
        // Starting at "0" gives nParamAsInt() a number to parse.
        setNParam(String.valueOf(0));
    }
    
    public boolean isTooBig() {
        // getBytes uses the platform default charset. A length of 251 or more bytes is too big;
        // 250 still fits.
        int length = toJsonString().getBytes().length;
        if (length > NotificationPayload.MAXIMUM_SIZE) {
            return true;
        } else {
            return false;
        }
    }

    public String toJsonString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("{");
        final String exp = "\"%s\":\"%s\"";
        // An unset field is formatted as the text null, so a fresh payload renders as
        // {"cmd":"null","nParam":"0","prefix":"null","message":"null","postfix":"null"}.
        buffer.append(String.format(exp, CMD, getCommand()));
        buffer.append(",");
        buffer.append(String.format(exp, N_PARAM, getNParam()));
        buffer.append(",");
        buffer.append(String.format(exp, PREFIX, getPrefix()));
        buffer.append(",");
        buffer.append(String.format(exp, MESSAGE, getMessage()));
        buffer.append(",");
        buffer.append(String.format(exp, POSTFIX, getPostfix()));
        // Each param that addParam stored goes out under its own key, e.g. param01 or topicType.
        for (Map.Entry<String, String> param : getParamMap().entrySet()) {
        		buffer.append(",");
	        buffer.append(String.format(exp, param.getKey(), param.getValue()));
        }
        buffer.append("}");

        return buffer.toString();
    }

    public String getCommand() {
        return data.get(CMD);
    }

    public void setCommand(String command) {
        data.put(CMD, command);
    }

    public String getNParam() {
        return data.get(N_PARAM);
    }
    
    public void setNParam(String nParam) {
        data.put(N_PARAM, nParam);
    }
    
    public String getPrefix() {
        return data.get(PREFIX);
    }
    
    public void setPrefix(String prefix) {
        data.put(PREFIX, prefix);
    }
    
    public String getMessage() {
    	return data.get(MESSAGE);
    }
    
    public void setMessage(String message) {
        data.put(MESSAGE, message);
    }

    /**
     * A key added this way counts in equals and hashCode, but toJsonString never emits it.
     */
    public void addMessage(String key, String message) {
        data.put(key, message);
    }
    
    /**
     * The message list is separate from the message field and the data map, so it is neither
     * rendered nor compared.
     */
    public boolean addMessage(String message) {
        return messageList.add(message);
    }
    
    public String removeMessage(int index) {
        return messageList.remove(index);
    }
    
    public boolean removeMessage(Object message) {
        return messageList.remove(message);
    }
    
    public String[] getMessages() {
        return messageList.toArray(new String[messageList.size()]);
    }

    public String getPostfix() {
        return data.get(POSTFIX);
    }
    
    public void setPostfix(String postfix) {
        data.put(POSTFIX, postfix);
    }
    
    public Map<String, String> getParamMap() {
    	if (paramMap == null) {
    		paramMap = new ConcurrentHashMap<String, String>();
    	}
    	
        return paramMap;
    }
    
    public void setParamMap(Map<String, String> paramMap) {
    	this.paramMap = paramMap ;
    }
    
    /**
     * nParam grows only for a new key: on a fresh payload addParam("a", "x") sets it to "1", and
     * addParam("a", "y") then replaces the value and leaves "1".
     */
    public void addParam(String key, String param) {
    		int nParam = nParamAsInt();
    	
        String prev = getParamMap().put(key, param);
        
        if (prev == null) {
	    	nParam++;
	    	setNParam(String.valueOf(nParam));
        }
    }
    
    public String getParam(String key) {
        return getParamMap().get(key);
    }
    
    /**
     * Returns a new array with one UserParam per entry, in the map's iteration order.
     */
    public UserParam[] getParams() {
    	List<UserParam> paramList = new ArrayList<UserParam>();
    	for (Map.Entry<String, String> entry : getParamMap().entrySet()) {
    		String key = entry.getKey() ;
    		String value = entry.getValue() ;
    				
           paramList.add(new UserParam(key, value)) ;
        }

        return paramList.toArray(new UserParam[paramList.size()]);
    }

    /**
     * Removes the key named after the current count and always decrements. With nParam "3" it
     * removes param03 and sets "2"; with "0" it removes param00 and sets "-1". Params under other
     * keys, such as topicType, stay.
     */
    public void removeParam() {
	    int nParam = nParamAsInt();

	    String key = String.format("param%02d", nParam--);
	    getParamMap().remove(key);
	    setNParam(String.valueOf(nParam));
    }

    private int nParamAsInt() {
	    int nParam = 0;
	    	
	    String strNParam = getNParam();
	    if (strNParam != null) {
	    		// A non-numeric nParam stored through setNParam throws NumberFormatException here,
	    		// which reaches addParam and removeParam.
	    		nParam = Integer.parseInt(strNParam);
	    }
	    return nParam;
    }
    
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }

 
    /**
     * nParam is in the data map, so the param count affects equality, while param values, messages
     * and priority do not.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((data == null) ? 0 : data.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NotificationPayload other = (NotificationPayload) obj;
        if (data == null) {
            if (other.data != null)
                return false;
        } else if (!data.equals(other.data))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "NotificationPayload [data: " + data + "]";
    }

    /**
     * The copy is shallow: it shares the data map, param map and message list, so changes through
     * either payload show in both.
     */
    @Override
    public NotificationPayload clone() throws CloneNotSupportedException {
        return (NotificationPayload) super.clone();
    }

}
