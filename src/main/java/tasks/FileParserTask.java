/*
 * Fills items with values read from the files they point to. For each item whose url matches
 * sourceFilter and does not end in "/", run reads the whole content through read, parses it by
 * parse_type and merges the values into the item through putAll and put, where the protected-key
 * check is made. A JSON array replaces its item with one copy per element, so the original item is
 * not handed on. On an exception the task stops, records it and hands on lastItem if it is not
 * among the new items yet.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Reads the content of each item that matches sourceFilter and puts its values into the item:
 * parse_type properties (key=value lines), json (an object's values; an array gives an item of
 * each of its objects) or xml (the server's XML form: a Properties, or a Vector of them as
 * v_0_key, v_1_key, ...). Files over parse_max_bytes (1 MB) are refused. A value that would
 * replace a protected item field is dropped unless allow_protected_item_keys is set.
 */
public class FileParserTask extends Task {

	public FileParserTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		try {
			boolean allow_protected = prefs.getProperty("allow_protected_item_keys", "false").equals("true");
			long max = Long.parseLong(prefs.getProperty("parse_max_bytes", "1048576").trim());
			String type = prefs.getProperty("parse_type", "properties").trim().toLowerCase();
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url", "");
				// A url ending in "/" is a folder; it is handed on unparsed, like items that do
				// not match.
				if (!Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) || url.endsWith("/")) {
					newItems.addElement(item);
					continue;
				}
				VRL vrl = new VRL(url);
				msg("Parsing " + type + ":" + vrl.safe());
				String text = read(vrl, item, max);
				if (type.equals("json")) {
					Object o = JSONValue.parse(text);
					if (o instanceof JSONArray) {
						JSONArray ja = (JSONArray) o;
						for (int xx = 0; xx < ja.size(); xx++) {
							// Each element gets its own copy of the item, so the element's values
							// override the item's fields only in that copy; an array of 3 objects
							// gives 3 new items. An element that is not an object still gives an
							// unchanged copy.
							Properties item2 = (Properties) item.clone();
							if (ja.get(xx) instanceof JSONObject)
								putAll(item2, (JSONObject) ja.get(xx), allow_protected);
							newItems.addElement(item2);
						}
						// Skips handing on the original item, and no stat or log entry is made for
						// these copies.
						continue;
					}
					if (!(o instanceof JSONObject))
						throw new Exception("Not a JSON object or array: " + vrl.safe());
					putAll(item, (JSONObject) o, allow_protected);
				} else if (type.equals("xml")) {
					Object o = Common.readXMLObject(new ByteArrayInputStream(text.getBytes("UTF8")));
					if (o instanceof Properties)
						putAll(item, (Properties) o, "", allow_protected);
					else if (o instanceof Vector) {
						Vector v = (Vector) o;
						for (int xx = 0; xx < v.size(); xx++)
							if (v.elementAt(xx) instanceof Properties)
								putAll(item, (Properties) v.elementAt(xx), "v_" + xx + "_", allow_protected);
					} else
						throw new Exception("Not an XML object: " + vrl.safe());
				} else {
					Properties p = new Properties();
					p.load(new ByteArrayInputStream(text.getBytes("UTF8")));
					putAll(item, p, "", allow_protected);
				}
				newItems.addElement(item);
				addStat(item, true);
				log(true, "true", item);
			}
		} catch (Exception e) {
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if (lastItem != null && !inList(newItems, lastItem))
				newItems.addElement(lastItem);
		}
	}

	/**
	 * The content is held in memory in full, then the client is logged out for file urls and
	 * handed to cache_client for any other protocol.
	 */
	String read(VRL vrl, Properties item, long max) throws Exception {
		GenericClient c = getClient(vrl, prefs, item);
		try {
			InputStream in = c.download(vrl.getPath(), 0, -1, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				byte[] b = new byte[32768];
				int bytes_read = 0;
				while ((bytes_read = in.read(b)) >= 0) {
					baos.write(b, 0, bytes_read);
					// The size is checked after each block, so up to one buffer (32768 bytes) more
					// than max can be read before the exception; a file of exactly max bytes is
					// accepted.
					if (baos.size() > max)
						throw new Exception("The file is larger than parse_max_bytes (" + max + "): " + vrl.safe());
				}
			} finally {
				in.close();
			}
			return new String(baos.toByteArray(), "UTF8");
		} finally {
			if (vrl.getProtocol().equalsIgnoreCase("file"))
				c.logout();
			else
				cache_client(vrl, c);
		}
	}

	void putAll(Properties item, JSONObject jo, boolean allow_protected) {
		Object[] keys = jo.keySet().toArray();
		for (int x = 0; x < keys.length; x++)
			put(item, "" + keys[x], "" + jo.get(keys[x]), allow_protected);
	}

	void putAll(Properties item, Properties p, String prefix, boolean allow_protected) {
		for (Enumeration keys = p.keys(); keys.hasMoreElements();) {
			String key = "" + keys.nextElement();
			// Only String values are copied; nested structures of the XML form are skipped.
			if (p.get(key) instanceof String)
				put(item, prefix + key, p.getProperty(key), allow_protected);
		}
	}

	void put(Properties item, String key, String value, boolean allow_protected) {
		// A refused key is only reported; the parse goes on and the task does not fail.
		if (allow_protected || !UserVariableTask.isProtectedItemKey(key))
			item.put(key, value);
		else
			msg("Refusing parsed key that would replace a protected item field: " + key);
	}
}
