/*
 * Holds a JSON array as an ArrayList and writes it as JSON text: each element goes through
 * JSONValue.toJSONString, joined by commas inside brackets.
 */
package com.branevik.utils.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A JSON array: a List of JSON values.
 */
public class JSONArray extends ArrayList {

	public JSONArray() {
		super();
	}

	public JSONArray(Collection c) {
		super(c);
	}

	public static String toJSONString(Collection list) {
		// A null collection writes the JSON literal null, not an empty array.
		if (list == null)
			return "null";
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		Iterator it = list.iterator();
		boolean first = true;
		while (it.hasNext()) {
			if (!first)
				sb.append(',');
			first = false;
			sb.append(JSONValue.toJSONString(it.next()));
		}
		sb.append(']');
		return sb.toString();
	}

	public String toJSONString() {
		return toJSONString(this);
	}

	public String toString() {
		return toJSONString();
	}
}
