/*
 * Holds a JSON object as a LinkedHashMap, so its keys are written in the order they were first
 * put, and writes it as JSON text.
 */
package com.branevik.utils.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: a Map that keeps its keys in the order they were put.
 */
public class JSONObject extends LinkedHashMap {

	public JSONObject() {
		super();
	}

	public JSONObject(Map map) {
		super(map);
	}

	public static String toJSONString(Map map) {
		if (map == null)
			return "null";
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		Iterator it = map.entrySet().iterator();
		boolean first = true;
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (!first)
				sb.append(',');
			first = false;
			// Any key, even one that is not a string, is written through String.valueOf and
			// escaped as a quoted JSON string; its value goes through JSONValue.toJSONString.
			sb.append('"').append(escape(String.valueOf(e.getKey()))).append("\":");
			sb.append(JSONValue.toJSONString(e.getValue()));
		}
		sb.append('}');
		return sb.toString();
	}

	public String toJSONString() {
		return toJSONString(this);
	}

	public String toString() {
		return toJSONString();
	}

	public static String escape(String s) {
		return JSONValue.escape(s);
	}
}
