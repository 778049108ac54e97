/*
 * Sets job variables from a task's numbered varName/varValue settings and applies them to the
 * items whose URL matches the task's sourceFilter. For each variable and each matching item, run()
 * expands the value template and stores the result in a scope chosen by the name's uppercase
 * prefix: globals, persistent file, user_info, the item, info, or tracker plus info. It then
 * performs any marker operations found in the template: properties, JSON or XML parsing into the
 * item, loading, saving or adding named lists, and HMAC-SHA256 signing. Parsed keys pass through
 * putParsed, which consults isProtectedItemKey, and list names pass through listNameRefused, which
 * consults isRunKey and isReservedDynamicKey. The shared state is newItems, info, tracker and
 * user_info, and items created during parsing are appended to newItems only after every variable
 * has been processed.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.VRL;
import com.branevik.rbac.RunAuthority;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Task whose work all happens in run(). It reads its settings from prefs and works on the item
 * list and the info map given to the constructor.
 */
public class UserVariableTask extends Task
{
	// Keys that run/job bookkeeping owns. A substituted variable name or a
	// list marker name may not set them.
	private static final String[] RESERVED_DYNAMIC_KEYS = new String[]{
			"server_item", "jumpCount", "findCount",
			"job_max_runtime_hours", "job_max_runtime_minutes",
			"task_max_runtime_hours", "task_max_runtime_minutes",
			"start", "end", "scheduleName", "SESSION_RID",
			"log_file", "user_log_path", "user_log_file", "job_log_name", "id",
			"status", "final_status", "active_items", "connections",
			"settings", "history_obj_path", "errors", "error_tasks",
			"last_error", "last_scope",
			"items", "newItems", "tracker", "user", "user_info", "return_tracker",
			"restore_job", "waitQueue", "running_threads", "new_job_id",
			"updated_last_success_times", "file_time_updater_started",
			"lastUploadStats", "last_execute_log", "filtered_count", "selected_users",
			"flow", "flow_version", "flow_fork_counter",
			"loop_index", "loop_number", "loop_total", "loop_first", "loop_last", "loop_elapsed"};

	// Protected fields on an incoming item. Parsed keys may not replace these
	// unless the task allows it.
	private static final String[] PROTECTED_ITEM_KEYS = new String[]{
			"url", "url_2", "path", "name", "type", "protocol",
			"vItem", "vItems", "metaInfo", "uploadStats", "downloadStats", "execute_log",
			"acceptAnyCert", "trustore_path", "login_config", "kerberos_config",
			"ssh_two_factor", "box_client_id", "box_enterprise_id", "box_public_key_id",
			"box_jwt_config_content", "box_store_jwt_json", "user_realm", "auth_security",
			"gateway_url_prefix", "dropbox_team_member_email", "onedriveTenant",
			"onedrive_user_id", "onedrive_my_shares", "onedrive_share_name",
			"team_drive", "gdrive_corpora", "secure_data", "dfs_enabled",
			"s3_acl", "pasv",
			"properties_parse_start", "properties_parse_end",
			"json_parse_start", "json_parse_end",
			"xml_parse_start", "xml_parse_end",
			"load_list_start", "load_list_end",
			"save_list_start", "save_list_end",
			"add_list_start", "add_list_end",
			"sign_hmacsha256_end"
	};
	/**
	 * Each entry is compared with startsWith against the lowercased key, so the entries must
	 * themselves be lowercase to match. For example, "connect_" blocks "Connect_Host", which also
	 * shields the fields run() copies from a connection profile.
	 */
	private static final String[] PROTECTED_ITEM_PREFIXES = new String[]{
			"the_file_", "connect_", "vfs_", "oauth", "keyvault", "oidc_",
			"script", "s3_rolesanywhere", "s3_assume_role", "s3_roles_with_webidentity",
			"azure_user_delegation_", "sharepoint_", "smb3_", "kerberos_",
			"server_side_encrypt",
			"custom_allowed", "custom_enable", "custom_supports",
			"sign_hmacsha256_start"
	};
	/**
	 * Each entry is matched anywhere in the lowercased key, so "db_Password_2" and "admin_pass"
	 * are both protected, and so is any key merely containing "token".
	 */
	private static final String[] PROTECTED_ITEM_CONTAINS = new String[]{
			"password", "passphrase", "secret", "credential", "token",
			"private_key", "privatekey", "keystore", "keytab", "key_pass",
			"key_path", "key_location", "host_key", "_pass", "dmz",
			"_script", "shared_url"
	};

	public UserVariableTask(Properties prefs, Vector items, Properties info, Vector threads)
	{
		super(prefs, items, info, threads);
	}

	/**
	 * Any Exception in the main body is stored in error, logged, and the last examined item is put
	 * back into newItems if it is missing. The placeholder item is removed after the catch, so
	 * that removal runs after normal completion and after a caught exception alike.
	 */
	@Override
	public void run()
	{
		Properties fake_item = null;
		Properties lastItem = null;
		try
		{
			// This is a shallow copy of the list, so newItems holds the same Properties objects as
			// items and every item.put below changes them for both lists.
			newItems = (Vector)items.clone();
			// With no incoming items the per-item loops would never run and no variable would be
			// set, so a placeholder item with a virtual URL stands in.
			if(items.size() == 0)
			{
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				newItems.addElement(fake_item);
			}
			Properties item = null;
			lastItem = null;
			boolean found_item = false;
			Properties connectProfile = new Properties();
			// A missing task name makes getProperty return null and throws NullPointerException
			// here, which the catch records as the task error.
			if(prefs.getProperty("name").indexOf("{connect_start}") >= 0)
			{
				// Limited administrators may not load a connection profile's settings.
				if(info.getProperty("limited_admin_group", "").equals(""))
				{
					String current_name = prefs.getProperty("name");
					Properties fake_item2 = new Properties();
					fake_item2.put("url", "virtual://nothing");
					// The profile name is expanded against a throwaway item because no real item
					// has been chosen yet.
					current_name = replace_vars_path(current_name, fake_item2, info);
					connectProfile = loadConnectProfile(new VRL(current_name), true);
				}
				else
				{
					throw new Exception("Access denied: a limited admin's task may not load a connection profile's settings.");
				}
			}
			// This first pass only counts matches. The count is published as filtered_count in
			// user_info before any variable is set.
			int filtered_count = 0;
			for(int x = 0; x < newItems.size(); x++)
			{
				Start.checkStatus(tracker, this);
				item = (Properties)newItems.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0))
					filtered_count++;
			}
			// When no user_info exists, a fresh one marked "(SERVER_VIEW)" is created and stored
			// in info. This lets the USER_INFO_ branch and the count write into the same object.
			Properties user_info = (Properties)info.get("user_info");
			if(user_info == null)
			{
				user_info = new Properties();
				user_info.put("site", "(SERVER_VIEW)");
			}
			info.put("user_info", user_info);
			user_info.put("filtered_count", filtered_count + "");
			// Opt-in per task: allow a parsed key to overwrite a protected
			// incoming-item field. Off by default.
			boolean allow_protected = prefs.getProperty("allow_protected_item_keys", "false").equals("true");

			// Items added to the list once all variables are processed.
			Vector extra_items = newList();

			// Settings are read as varName, varName1, varName2 and so on, up to varName999, and
			// the first has no suffix. The loop stops at the first missing name, so with varName1
			// and varName3 present but varName2 absent, varName3 is never processed.
			for(int xx = 0; xx < 1000; xx++)
			{
				String addon = "" + xx;
				if(xx == 0)
					addon = "";
				if(!prefs.containsKey("varName" + addon))
					break;
				String rawName = prefs.getProperty("varName" + addon, "");
				String rawValue = prefs.getProperty("varValue" + addon, "");
				// The prefix checks use this uppercased copy, so "global_x" and "GLOBAL_x" both
				// reach the global branch. The stored key keeps the case of the expanded name.
				String scope = rawName.toUpperCase();

				// A value carrying a {share:} lookup is expanded once and reused for every item.
				String val2 = null;
				boolean val2_inert_on = false;
				// Here the value is expanded once against the whole newItems list, not per item.
				// The inert flag is read while the raw-template section opened by beginRawTemplate
				// is still open, and endRawTemplate runs in finally.
				if(rawValue.indexOf("{share:") >= 0)
				{
					boolean outermost2 = beginRawTemplate(rawValue);
					try
					{
						val2 = replace_varsInert(rawValue, newItems, info);
						val2_inert_on = Common.inertValuesEnabled();
					}
					finally
					{
						endRawTemplate(outermost2);
					}
				}
				// This second pass rechecks sourceFilter per item because the expanded filter can
				// differ from item to item.
				for(int x = 0; x < newItems.size(); x++)
				{
					// Check for cancellation once per item.
					Start.checkStatus(tracker, this);
					item = (Properties)newItems.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0))
					{
						found_item = true;
						lastItem = item;
						Start.checkStatus(tracker, this);
						// Each matching item receives the profile's settings as connect_<key>.
						// That prefix is protected, so parsed data cannot replace them unless the
						// task allows protected keys.
						Enumeration keys = connectProfile.keys();
						while(keys.hasMoreElements())
						{
							String key2 = keys.nextElement().toString();
							item.put("connect_" + key2, connectProfile.getProperty(key2));
						}

						// The name is expanded per item, so one varName can produce a different
						// key for each item.
						String key = replace_vars_line(rawName, item, info);
						String valInert; // expanded with marker characters kept pinned
						boolean markers_inert;
						if(val2 != null)
						{
							valInert = val2;
							markers_inert = val2_inert_on;
						}
						else
						{
							boolean outermost = beginRawTemplate(rawValue);
							try
							{
								valInert = expandInert(rawValue, item, info, 0);
								markers_inert = Common.inertValuesEnabled();
							}
							finally
							{
								endRawTemplate(outermost);
							}
						}
						// {index} becomes the item's position in newItems, not its rank among
						// matches. For example, the item at position 2 turns "file_{index}" into
						// "file_2". This applies only to ITEM_ scopes other than ITEM_EXECUTE_LOG.
						if(scope.startsWith("ITEM_") && !scope.startsWith("ITEM_EXECUTE_LOG") && rawValue.indexOf("{index}") >= 0)
							valInert = Common.replace_str(valInert, "{index}", "" + x);
						// val is the literal form that gets stored. valInert is kept for the
						// marker searches below so that braces from substituted data cannot form
						// markers.
						String val = restorePinned(valInert, markers_inert);
						// The reserved-key check below only applies when the name was produced by substitution.
						boolean name_substituted = !rawName.equals(key);

						// The branches are tested in order, and ITEM_EXECUTE_LOG must be checked
						// before ITEM_ because the ITEM_ prefix matches it too.
						if(scope.startsWith("GLOBAL_"))
						{
							// RBAC: setting a global variable is a separately granted capability.
							RunAuthority.bridge("setGlobalVariable");
							if(Common.System2.get("global_variables") == null)
								Common.System2.put("global_variables", new Properties());
							Properties global_variables = (Properties)Common.System2.get("global_variables");
							global_variables.put(key, val);
							// getDeclaredMethod only finds a method declared on the bridge
							// object's own class. If there is none, NoSuchMethodException reaches
							// the catch, after the global value has already been stored.
							if(task_bridge != null)
							{
								Method m = task_bridge.getClass().getDeclaredMethod("setGlobalVariable", new Class[]{Object.class, Object.class});
								m.invoke(task_bridge, new Object[]{key, val});
							}
						}
						else if(scope.startsWith("PERSIST_"))
						{
							RunAuthority.need("jobs.variables.persist", "a PERSIST_ variable");
							// An empty value removes the key rather than storing "". The "time"
							// entry and the file's modification time share the same millisecond
							// value.
							Properties persistent_variables2 = (Properties)Common.System2.get("persistent_variables");
							if(persistent_variables2 == null)
								persistent_variables2 = new Properties();
							persistent_variables2.put(key, val);
							if(val.equals(""))
								persistent_variables2.remove(key);
							long time = System.currentTimeMillis();
							persistent_variables2.put("time", "" + time);

							// write to disk
							Common.writeXMLObject(System.getProperty("crushmft.config", System.getProperty("crushmft.prefs")) + "persistent_job_variables.XML", persistent_variables2, "variables");

							File persistent_job_variables = new File(System.getProperty("crushmft.config", System.getProperty("crushmft.prefs")) + "persistent_job_variables.XML");
							persistent_job_variables.setLastModified(time);
						}
						else if(scope.startsWith("USER_INFO_"))
						{
							user_info.put(key, val);
						}
						else if(scope.startsWith("ITEM_EXECUTE_LOG"))
						{
							// special: set to variable on item
							item.put("execute_log", val);
						}
						else if(scope.startsWith("ITEM_"))
						{
							// General case, adjusts item currently indicated
							item.put(key, val);
						}
						else if(scope.startsWith("INFO_"))
						{
							info.put(key, val);
						}
						else if(isRunKey(key))
						{
							// A task never overwrites the keys the server sets for the run.
							msg("Refusing to set a key the server sets for the run: " + key);
						}
						else if(name_substituted && isReservedDynamicKey(key))
						{
							// Only a substituted name is refused here; a literal reserved name in the task is allowed.
							msg("Refusing to set reserved job key from a substituted variable name: " + key);
						}
						else
						{
							// arbitrary dynamic var
							tracker.put(key, val);
							info.put(key, val);
						}

						// Parsing operations

						String inner = markerInner(rawValue, valInert, markers_inert, "{properties_parse_start}", "{properties_parse_end}");
						if(inner != null)
						{
							// properties
							Properties tmp = new Properties();
							// Properties.load reads key=value lines, so an inner text such as
							// "a=1\nb=2" puts a and b on the item.
							tmp.load(new StringReader(inner));
							Enumeration pkeys = tmp.keys();
							while(pkeys.hasMoreElements())
							{
								String pkey = pkeys.nextElement().toString();
								putParsed(item, pkey, tmp.getProperty(pkey, ""), allow_protected);
							}
						}

						inner = markerInner(rawValue, valInert, markers_inert, "{load_list_start}", "{load_list_end}");
						// The item list is emptied, so the current variable's item loop ends
						// early. extra_items is replaced by the stored Vector itself, so items
						// parsed later are appended to that stored list. A non-Vector value under
						// that name throws ClassCastException.
						if(inner != null)
						{
							// load from a list
							newItems.clear(); // clear new items
							// restore the list items saved earlier under this name.
							extra_items = (Vector)info.get(inner);
							if(extra_items == null)
								extra_items = newList();
						}

						inner = markerInner(rawValue, valInert, markers_inert, "{save_list_start}", "{save_list_end}");
						if(inner != null)
						{
							if(listNameRefused(rawValue, "{save_list_start}", "{save_list_end}", inner))
							{
								msg("Refusing to save a list over reserved job key: " + inner);
							}
							else
							{
							Vector list = new Vector();
							// Only items matching sourceFilter are saved, and they are saved as
							// references, so later changes to those items show up in the saved
							// list.
							for(int xxx = 0; xxx < newItems.size(); xxx++)
							{
								// cancel check per item
								Start.checkStatus(tracker, this);
								Properties item2 = (Properties)newItems.elementAt(xxx);
								String url2 = item2.getProperty("url");
								if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item2, info)), Common.url_decode(url2), false, 0))
									list.addElement(item2);
							}
							info.put(inner, list);
							}
						}

						// add to a list
						inner = markerInner(rawValue, valInert, markers_inert, "{add_list_start}", "{add_list_end}");
						if(inner != null)
						{
							if(listNameRefused(rawValue, "{add_list_start}", "{add_list_end}", inner))
							{
								msg("Refusing to add to a list over reserved job key: " + inner);
							}
							else
							{
							// The current item is appended to the named list, creating the list on
							// first use.
							Vector v = (Vector)info.get(inner);
							if(v == null)
								v = new Vector();
							v.addElement(item);
							// A newly created list must be registered in info.
							info.put(inner, v);
							}
						}

						inner = markerInner(rawValue, valInert, markers_inert, "{json_parse_start}", "{json_parse_end}");
						if(inner != null)
						{
							Object obj = JSONValue.parse(inner);
							if(obj instanceof JSONArray)
							{
								JSONArray ja = (JSONArray)obj;
								for(int xxx = 0; xxx < ja.size(); xxx++)
								{
									Properties item2 = (Properties)item.clone();
									item2.put("url", "json://" + xxx + "/");
									obj = ja.get(xxx);
									if(obj instanceof JSONObject)
									{
										JSONObject jo = (JSONObject)obj;
										Object[] a = jo.entrySet().toArray();
										for(int i = 0; i < a.length; i++)
										{
											// The key is taken from the entry's text up to the
											// first "=", so a JSON key containing "=" is cut short
											// at that character.
											String key2 = a[i].toString().split("=")[0];
											putParsed(item2, key2, "" + jo.get(key2), allow_protected);
										}
									}
									extra_items.addElement(item2);
								}
							}
							else if(obj instanceof JSONObject)
							{
								JSONObject jo = (JSONObject)obj;
								Object[] a = jo.entrySet().toArray();
								for(int i = 0; i < a.length; i++)
								{
									String key2 = a[i].toString().split("=")[0];
									putParsed(item, key2, "" + jo.get(key2), allow_protected);
								}
							}
						}

						inner = markerInner(rawValue, valInert, markers_inert, "{xml_parse_start}", "{xml_parse_end}");
						if(inner != null)
						{
							// The inner text is parsed as UTF-8 bytes. A Properties result is
							// merged directly into the item; a Vector result is flattened by
							// position.
							ByteArrayInputStream is = new ByteArrayInputStream(inner.getBytes("UTF-8"));
							Object o2 = Common.readXMLObject(is);
							// Enumeration of key,values put directly into item
							if(o2 instanceof Properties)
							{
								Properties p = (Properties)o2;
								Enumeration pkeys = p.keys();
								while(pkeys.hasMoreElements())
								{
									String pkey = pkeys.nextElement().toString();
									putParsed(item, pkey, p.getProperty(pkey, ""), allow_protected);
								}
							}
							// Vector of Properties objects, read to "v_0_key", "v_1_key", etc variables in item
							if(o2 instanceof Vector)
							{
								Vector v = (Vector)o2;
								for(int xxx = 0; xxx < v.size(); xxx++)
								{
									Object vo = v.get(xxx);
									if(vo instanceof Properties)
									{
										Properties p = (Properties)vo;
										Enumeration pkeys = p.keys();
										while(pkeys.hasMoreElements())
										{
											String pkey = pkeys.nextElement().toString();
											// For example, a size field in the second Properties
											// of the Vector becomes v_1_size.
											putParsed(item, "v_" + xxx + "_" + pkey, p.getProperty(pkey, ""), allow_protected);
										}
									}
								}
							}
						}

						if(rawValue.indexOf("{sign_hmacsha256_start:") >= 0)
						{
							// The key runs from the colon to the first "}" after the start marker,
							// and the message runs from that "}" to the end marker. Braces coming
							// from substituted data are pinned in valInert, so they cannot end the
							// key early.
							int sign_start = valInert.indexOf("{sign_hmacsha256_start:"), pass_end = sign_start < 0 ? -1 : valInert.indexOf("}", sign_start), sign_end = pass_end < 0 ? -1 : valInert.indexOf("{sign_hmacsha256_end}", pass_end);
							if(sign_start < 0 || pass_end < 0 || sign_end < 0)
								throw new Exception("Variable marker {sign_hmacsha256_start:} has no matching {sign_hmacsha256_end} in task " + prefs.getProperty("name", ""));
							String pass = valInert.substring(sign_start + "{sign_hmacsha256_start:".length(), pass_end);
							String value = valInert.substring(pass_end + 1, sign_end);
							pass = restorePinned(pass, markers_inert);
							value = restorePinned(value, markers_inert);
							javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
							// The key text is base64-decoded before use. The signature is
							// base64-encoded and stored on the item as sign_hmacsha256_value.
							mac.init(new SecretKeySpec(com.branevik.client.Base64.decode(pass), "HmacSHA256"));
							String signed_signature = new String(com.branevik.client.Base64.encodeBytes(mac.doFinal(value.getBytes("UTF-8"))));
							item.put("sign_hmacsha256_value", signed_signature);
						}

						log(true, "true", item);
						// Never put a password-looking variable value in the task log.
						if(key.toLowerCase().indexOf("password") >= 0)
							val = "**********";

						msg(key + "=" + val);
						addStat(item, true);
						// use_first or process_first stops after the first matching item for this
						// variable only, and the next variable starts again from the first item.
						if(prefs.getProperty("use_first", "false").equals("true") || prefs.getProperty("process_first", "false").equals("true"))
							break;
					}
				}
			}
			// Items created by JSON arrays or a loaded list join the list only here, so no
			// variable in this run visits them. lastItem is the last item the loops examined.
			newItems.addAll(extra_items);
			if(found_item && prefs.getProperty("remove_item", "false").equals("true"))
				newItems.remove(lastItem);
		}
		catch(Exception e)
		{
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if(!inList(newItems, lastItem))
				newItems.addElement(lastItem);
		}
		if(fake_item != null)
			newItems.remove(fake_item);
	}

	// Returns the text between a marker pair, or null when the template has no such marker.
	private String markerInner(String rawValue, String valInert, boolean inert, String startMarker, String endMarker) throws Exception
	{
		// Presence is judged from the template, so a marker that appears only through substituted
		// data is ignored. The end marker is searched only after the start marker.
		if(rawValue.indexOf(startMarker) < 0)
			return null;
		int s = valInert.indexOf(startMarker);
		int e = s < 0 ? -1 : valInert.indexOf(endMarker, s + startMarker.length());
		if(s >= 0 && e >= 0)
			return restorePinned(valInert.substring(s + startMarker.length(), e), inert);
		throw new Exception("Variable marker " + startMarker + " has no matching " + endMarker + " in task " + prefs.getProperty("name", ""));
	}

	// Turns pinned placeholder characters back into literal braces and percent signs.
	private static String restorePinned(String s, boolean inert_on)
	{
		// The private-use characters U+E000, U+E001 and U+E002 become {, } and % only when inert
		// values were on during expansion, and null passes through unchanged.
		if(inert_on && s != null)
			return s.replace('\ue000', '{').replace('\ue001', '}').replace('\ue002', '%');
		return s;
	}

	/**
	 * Keys the server sets for each run; a task may never set them.
	 */
	private static final String[] RUN_KEYS = new String[]{"limited_admin_group", "rbac_authority", "rbac_profile_rule"};

	public static boolean isRunKey(String key)
	{
		// The comparison trims the key and ignores case, so " RBAC_Authority " matches, and a null
		// key returns false.
		for(int x = 0; key != null && x < RUN_KEYS.length; x++)
			if(RUN_KEYS[x].equalsIgnoreCase(key.trim()))
				return true;
		return false;
	}

	// A list name in a {save_list}/{add_list} marker is used as a key into `info`.
	// Run keys are always refused; a reserved job key is refused unless the
	// template names it literally inside the marker.
	private boolean listNameRefused(String rawValue, String start_tag, String end_tag, String inner_val) {
		// For example, "{save_list_start}items{save_list_end}" may name the reserved key "items"
		// literally. A template whose inner text is a variable that expands to "items" is refused
		// because the raw text differs.
		if(isRunKey(inner_val))
			return true;
		if(!isReservedDynamicKey(inner_val))
			return false;
		int s2 = rawValue.indexOf(start_tag);
		int e2 = s2 < 0 ? -1 : rawValue.indexOf(end_tag, s2 + start_tag.length());
		if(s2 < 0 || e2 < 0)
			return true; // malformed marker in the template
		return !rawValue.substring(s2 + start_tag.length(), e2).equals(inner_val);
	}

	// A parsed key that would replace a protected incoming-item field is
	// discarded unless the task allows it.
	private boolean putParsed(Properties item, String key, String value, boolean allow_protected)
	{
		// The method returns whether the value was stored, and every refusal is reported through
		// msg.
		if(allow_protected || !isProtectedItemKey(key))
		{
			item.put(key, value);
			return true;
		}
		msg("Refusing parsed key that would replace a protected item field: " + key);
		return false;
	}

	public static boolean isReservedDynamicKey(String key) {
		// The comparison ignores case but, unlike isRunKey, does not trim, so "items " is not
		// reserved.
		for(int x = 0; x < RESERVED_DYNAMIC_KEYS.length; x++)
			if(RESERVED_DYNAMIC_KEYS[x].equalsIgnoreCase(key))
				return true;
		return false;
	}

	public static boolean isProtectedItemKey(String key) {
		// Three checks run in turn: exact names ignoring case, lowercase prefixes, then lowercase
		// substrings. For example, "Box_Client_ID" matches exactly, "connect_host" by prefix, and
		// "api_token_x" by substring.
		for(int x = 0; x < PROTECTED_ITEM_KEYS.length; x++)
			if(PROTECTED_ITEM_KEYS[x].equalsIgnoreCase(key))
				return true;
		String lower = key.toLowerCase();
		for(int x = 0; x < PROTECTED_ITEM_PREFIXES.length; x++)
			if(lower.startsWith(PROTECTED_ITEM_PREFIXES[x]))
				return true;
		for(int x = 0; x < PROTECTED_ITEM_CONTAINS.length; x++)
			if(lower.indexOf(PROTECTED_ITEM_CONTAINS[x]) >= 0)
				return true;
		return false;
	}

}
