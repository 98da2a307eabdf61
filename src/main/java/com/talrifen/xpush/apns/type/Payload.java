/*
 * Builds and reads a push payload as a JSON object whose "aps" member holds alert, badge, sound
 * and content-available, while custom keys sit at the top level. data and aps are created lazily
 * and kept linked: getData puts aps into a fresh data object, and getAps takes aps from data or
 * inserts a new one, so edits through either appear in toByteArray and toJsonString. The
 * alert-detail setters edit an object alert in place and replace a string alert. Errors from the
 * JSON library are printed and become null, -1 or no change. equals compares data key by key and
 * element by element.
 */
package com.talrifen.xpush.apns.type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payload {
	public static final String ALERT = "alert";

	public static final String BADGE = "badge";

	public static final String SOUND = "sound";

	public static final String CONTENT_AVAILABLE = "content-available";

	public static final String ALERT_BODY = "body";

	public static final String ALERT_ACTION_LOC_KEY = "action-loc-key";

	public static final String ALERT_LOC_KEY = "loc-key";

	public static final String ALERT_LOC_ARGS = "loc-args";

	public static final String ALERT_LAUNCH_IMAGE = "launch-image";

	private static final String APS = "aps";

	public static Payload fromJSON(JSONObject jsonobj){
		Payload payload = new Payload();
		payload.setData(jsonobj);
		return payload;
	}

	public static Payload fromJSON(String jsonrawdata){
		JSONObject json = null;
		try{
			json = new JSONObject(jsonrawdata);
		}catch(JSONException e){
			e.printStackTrace();
		}

		// When parsing fails, json stays null, so data is null and the next getData call starts a
		// fresh object with an empty aps.
		Payload payload = new Payload();
		payload.setData(json);
		return payload;
	}

	/**
	 * A missing alert key makes get throw; the exception is printed and null is returned, which
	 * the alert-detail setters treat as no alert.
	 */
	public Object getAlert(){
		try{
			return getAps().get(ALERT);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}

	public void setAlert(String alert){
		try{
			getAps().put(ALERT, alert);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public void setAlert(JSONObject alert){
		try{
			getAps().put(ALERT, alert);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public int getBadge(){
		try{
			// -1 means the badge key is absent, since get throws JSONException for a missing key.
			return (Integer)getAps().get(BADGE);
		}catch(JSONException e){
			e.printStackTrace();
			return -1;
		}
	}

	public void setBadge(int badge){
		try{
			getAps().put(BADGE, badge);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public String getSound(){
		try{
			return (String)getAps().get(SOUND);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}

	public void setSound(String sound){
		try{
			getAps().put(SOUND, sound);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public int getContentAvailable(){
		try{
			return (Integer)getAps().get(CONTENT_AVAILABLE);
		}catch(JSONException e){
			e.printStackTrace();
			return -1;
		}
	}

	public void setContentAvailable(int contentAvailable){
		try{
			getAps().put(CONTENT_AVAILABLE, contentAvailable);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public String getAlertBody(){
		try{
			Object obj = this.getAlert();
			if(!(obj instanceof JSONObject)) return null;

			JSONObject alert = (JSONObject)obj;
			return (String)alert.get(ALERT_BODY);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A JSONObject alert gains the body in place. A String alert is replaced by a new object
	 * holding only the body, so the old text is dropped. With no alert at all, nothing is stored.
	 */
	public void setAlertBody(String body){
		try{
			Object obj = this.getAlert();
			if(obj instanceof JSONObject){
				JSONObject alert = (JSONObject)obj;
				alert.put(ALERT_BODY, body);
			}

			if(obj instanceof String){
				JSONObject alert = new JSONObject();
				alert.put(ALERT_BODY, body);
				this.setAlert(alert);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public String getAlertActionLocKey(){
		try{
			Object obj = this.getAlert();
			if(!(obj instanceof JSONObject)) return null;

			JSONObject alert = (JSONObject)obj;
			return (String)alert.get(ALERT_ACTION_LOC_KEY);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}

	public void setAlertActionLocKey(String actionLocKey){
		try{
			Object obj = this.getAlert();
			if(obj instanceof JSONObject){
				JSONObject alert = (JSONObject)obj;
				alert.put(ALERT_ACTION_LOC_KEY, actionLocKey);
			}

			if(obj instanceof String){
				JSONObject alert = new JSONObject();
				alert.put(ALERT_ACTION_LOC_KEY, actionLocKey);
				this.setAlert(alert);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public String getAlertLocKey(){
		try{
			Object obj = this.getAlert();
			if(!(obj instanceof JSONObject)) return null;

			JSONObject alert = (JSONObject)obj;
			return (String)alert.get(ALERT_LOC_KEY);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}

	public void setAlertLocKey(String locKey){
		try{
			Object obj = this.getAlert();
			if(obj instanceof JSONObject){
				JSONObject alert = (JSONObject)obj;
				alert.put(ALERT_LOC_KEY, locKey);
			}

			if(obj instanceof String){
				JSONObject alert = new JSONObject();
				alert.put(ALERT_LOC_KEY, locKey);
				this.setAlert(alert);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public String[] getAlertLocArgs(){
		try{
			Object obj = this.getAlert();
			if(!(obj instanceof JSONObject)) return null;

			JSONObject alert = (JSONObject)obj;
			Object objLocArgs = alert.get(ALERT_LOC_ARGS);
			// An absent loc-args makes get throw and return null; a value that is present but not
			// an array also gives null.
			if(!(objLocArgs instanceof JSONArray)) return null;

			JSONArray locArgs = (JSONArray)objLocArgs;
			int length = locArgs.length();
			List<String> argsList = new ArrayList<String>();
			for(int i = 0; i<length; i++){
				String args = (String)locArgs.get(i);
				argsList.add(args);
			}
			return argsList.toArray(new String[argsList.size()]);

		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}

	public void addAlertLocArgs(String locArgs){
		try{
			Object obj = this.getAlert();
			if(obj instanceof JSONObject){
				JSONObject alert = (JSONObject)obj;
				// JSONObject.append creates a one-element array on the first call and adds to it
				// afterward, so the calls "a" then "b" give loc-args ["a","b"].
				alert.append(ALERT_LOC_ARGS, locArgs);
			}

			if(obj instanceof String){
				JSONObject alert = new JSONObject();
				alert.append(ALERT_LOC_ARGS, locArgs);
				this.setAlert(alert);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public String getAlertLaunchImage(){
		try{
			Object obj = this.getAlert();
			if(!(obj instanceof JSONObject)) return null;

			JSONObject alert = (JSONObject)obj;
			return (String)alert.get(ALERT_LAUNCH_IMAGE);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}

	public void setAlertLaunchImage(String launchImage){
		try{
			Object obj = this.getAlert();
			if(obj instanceof JSONObject){
				JSONObject alert = (JSONObject)obj;
				alert.put(ALERT_LAUNCH_IMAGE, launchImage);
			}

			if(obj instanceof String){
				JSONObject alert = new JSONObject();
				alert.put(ALERT_LAUNCH_IMAGE, launchImage);
				this.setAlert(alert);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public void addCustom(String key, String value){
		try{
			// append stores the value inside an array at the top level of data, not in aps:
			// addCustom("k","v") yields "k":["v"], and a second call with "w" gives ["v","w"].
			getData().append(key, value);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public byte[] toByteArray(){
		// String.getBytes uses the platform default charset.
		return getData().toString().getBytes();
	}

	public String toJsonString(){
		return getData().toString();
	}

	private JSONObject data;
	private JSONObject aps;

	public JSONObject getData() {
		if(data == null){
			// data is assigned before getAps runs, so the getData call inside getAps sees it and
			// returns instead of recursing again. getAps then puts aps into data, and the put here
			// stores that same object.
			data = new JSONObject();
			try {
				data.put(APS, getAps());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	/**
	 * When aps is null, the object already stored under "aps" in data is used. If there is none,
	 * a new empty object is created and put under "aps" in data.
	 */
	private JSONObject getAps() {
		if(aps == null){
			// optJSONObject returns null when aps is missing or is not an object, for example
			// "aps":"x", and in that case a new empty object replaces it.
			aps = this.getData().optJSONObject(APS);
			if(aps == null){
				aps = new JSONObject();
				try {
					this.getData().put(APS, aps);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return aps;
	}

	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime*result + ((data==null) ? 0 : data.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj){
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;

		Payload other = (Payload)obj;
		// Only data is compared, and two payloads whose data are both null are equal.
		if(data == null){
			return other.data == null;
		}
		if(other.data == null)
			return false;

		if(!equalsJSONObject(data, other.data))
			return false;

		return true;
	}

	@Override
	public String toString(){
		return "Payload [data=" + data + "]";
	}


	/**
	 * The dispatch looks only at the type of the first value; scalars go to equals, so Integer 1
	 * and Double 1.0 count as different.
	 */
	private boolean deepEquals(Object value, Object otherValue) throws JSONException{
		if(value instanceof JSONObject){
			JSONObject src = (JSONObject)value;
			JSONObject dst = (JSONObject)otherValue;
			return equalsJSONObject(src, dst);
		}
		else if(value instanceof JSONArray){
			JSONArray src = (JSONArray)value;
			JSONArray dst = (JSONArray)otherValue;
			return equalsJSONArray(src, dst);
		}
		else {
			return (value.equals(otherValue));
		}
	}

	private boolean equalsJSONObject(JSONObject src, JSONObject dst){
		// Equal sizes plus every src key found in dst with an equal value means the key sets
		// match; a src key missing from dst makes get throw, which returns false.
		if(src.length() != dst.length()) return false;

		Iterator<?> keys = src.keys();
		while(keys.hasNext()){
			String key = (String)keys.next();
			try{
				Object value = src.get(key);
				Object otherValue = dst.get(key);

				if(!deepEquals(value, otherValue)) return false;

			}catch(JSONException e){
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	private boolean equalsJSONArray(JSONArray src, JSONArray dst){
		int length = src.length();
		if(length != dst.length()) return false;
		// Elements are compared by position, so [1,2] and [2,1] are unequal.
		for(int i = 0; i<length; i++){
			try{
				Object o1 = src.get(i);
				Object o2 = dst.get(i);
				if(!deepEquals(o1, o2)) return false;
			}catch(JSONException e){
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
}
