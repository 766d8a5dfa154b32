/*
 * Reads an optional string property from a JSONObject, returning null rather than throwing when
 * the key is absent.
 */
package com.jaltalio.timingrufus.common;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	public static String readStringValue(JSONObject json, String propertyName) throws JSONException {
		if(json.has(propertyName)){
			return json.getString(propertyName);
		} else{
			return null;
		}
	}
}
