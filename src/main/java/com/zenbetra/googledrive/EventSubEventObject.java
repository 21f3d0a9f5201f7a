package com.zenbetra.googledrive;

import org.json.simple.JSONObject;

/**
 * Wrapper around a JSON "event" object with helpers to read its values.
 */
public class EventSubEventObject {

	/**IINTERNAL USE: holds the JSON blob to access the data*/
	private JSONObject json = null;


	/**IINTERNAL USE: wraps the given JSON event object*/
	public EventSubEventObject(JSONObject json) {
		this.json = json;
	}

	/**Get the JSON blob to be used any other way*/
	public JSONObject get() {
		return json;
	}

	/**Get a String from the JSON event object*/
	public String getString(String key) {
		// A missing key gives "". A present value that is not a String makes the cast throw
		// ClassCastException.
		if (json.containsKey(key)) {
			return (String)json.get(key);
		}
		return "";
	}

	/**Get a Boolean from the JSON event object*/
	public boolean getBoolean(String key, boolean defValue) {
		if (json.containsKey(key)) {
			// A present key must hold a Boolean, or the cast throws.
			return (boolean)json.get(key);
		}
		return defValue;
	}

	public String getString(String... nestedKeys) {
		return findLeaf(json, nestedKeys);
	}

	/**
	 * Takes one key per level. For "a","b","c" it reads a, then b inside a, then returns c as a
	 * string; any missing or wrongly typed step yields "".
	 */
	private String findLeaf(JSONObject json, String... nestedKeys) {
		// no keys or no object: nothing to find
		if (nestedKeys.length == 0 || json == null)
			return "";

		Object l = json.get(nestedKeys[0]);

		// last key: value must be a string
		if (nestedKeys.length == 1)
			return (l instanceof String) ? (String)l : "";

		// not found and not a valid object
		if (!(l instanceof JSONObject))
			return "";

		// reduce nested keys
		String[] nestedKeys2 = new String[nestedKeys.length - 1];
		System.arraycopy(nestedKeys, 1, nestedKeys2, 0, nestedKeys2.length);

		return findLeaf((JSONObject)l, nestedKeys2);
	}



	public int getInt(int defaultInt, String... nestedKeys) {
		return findLeafInt(defaultInt, json, nestedKeys);
	}

	private int findLeafInt(int defaultInt, JSONObject json, String... nestedKeys) {
		// no keys or no object: nothing to find
		if (nestedKeys.length == 0 || json == null)
			return defaultInt;

		Object l = json.get(nestedKeys[0]);

		// last key: value must be a number
		if (nestedKeys.length == 1)
			return (l instanceof Long) ? (int)(long)l : defaultInt;

		// not found and not a valid object
		if (!(l instanceof JSONObject))
			return defaultInt;

		// reduce nested keys
		String[] nestedKeys2 = new String[nestedKeys.length - 1];
		System.arraycopy(nestedKeys, 1, nestedKeys2, 0, nestedKeys2.length);

		return findLeafInt(defaultInt, (JSONObject)l, nestedKeys2);
	}

}
