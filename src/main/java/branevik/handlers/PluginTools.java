/*
 * Login-time plugin helpers: they decide whether a login fits a plugin's listener and user-group
 * settings, match identity-provider attributes against role lines, copy a template user's settings
 * and build the user's home folder as a VFS entry. load_user_home drives the home path: it expands
 * placeholders with replace_vars, then checks and creates folders through home_exists and
 * makeFolder. Those two share one clientCache per call, keyed by base URL, so a remote client
 * logged in by one step is reused by the next and logged out at the end. roleCheck collects
 * template usernames into linked_vfs, which loadTemplateUser then stores in info. The OIDC helpers
 * make a PKCE verifier and challenge pair, pass state changes to SharedSessionReplicated, and
 * batch keep-signed-in calls per plugin sub-item.
 */
package branevik.handlers;

import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class PluginTools {

	/**
	 * Reserved group name: checkPortAndUserGroup rejects any login whose ServerGroup or
	 * linkedServer equals it, ignoring case. It never counts as a match inside the
	 * user_connection_groups list.
	 */
	public static final String CONNECTION_PROFILES_GROUP = "ConnectionProfiles";

	/**
	 * Runs the port and group check only for logins: an action that is not "login", or is absent,
	 * gives false. Any exception is logged and also gives false.
	 */
	public static boolean checkPortAndUserGroupOnLoginAction(Properties settings, Properties info) {
		try {
			if (!info.getProperty("action", "").equals("login")) {
				return false;
			}

			return checkPortAndUserGroup(settings, info);
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
		}
		return false;
	}

	/**
	 * Returns true only when both comma lists in settings match this login. server_item holds
	 * "bind_ip_config_bind_port" keys built from info's user_info, and user_connection_groups is
	 * compared case-sensitively with ServerGroup or linkedServer. In either list, an entry of All
	 * (any case) or a blank entry matches everything, and a missing setting defaults to All.
	 * Example: user_info with bind_ip_config "lan" and bind_port "21" builds the key "lan_21".
	 */
	public static boolean checkPortAndUserGroup(Properties settings, Properties info) {
		// Check port and user connection group
		try {
			Properties user_info = (Properties) info.get("user_info");
			// A missing user_info is swapped for an empty set, so the built key becomes "_".
			if (user_info == null) {
				user_info = new Properties();
			}
			// This is tested before both lists, so the reserved group is refused even when both
			// lists are All.
			if (info.getProperty("ServerGroup", "").trim().equalsIgnoreCase(PluginTools.CONNECTION_PROFILES_GROUP) || info.getProperty("linkedServer", "").trim().equalsIgnoreCase(PluginTools.CONNECTION_PROFILES_GROUP)) {
				return false;
			}
			boolean found = false;
			String[] server_items = settings.getProperty("server_item", "All").trim().split(",");
			for (int x = 0; x < server_items.length; x++) {
				String s = server_items[x];
				if (s.trim().equalsIgnoreCase("All") || s.trim().length() == 0 || (user_info.getProperty("bind_ip_config", "") + "_" + user_info.getProperty("bind_port", "")).equals(s.trim())) {
					found = true;
				}
			}
			server_items = settings.getProperty("user_connection_groups", "All").trim().split(",");
			boolean found2 = false;
			for (int x = 0; x < server_items.length; x++) {
				String s = server_items[x];
				// Entries naming the reserved group are skipped, so listing it here cannot admit a
				// login.
				if (!s.trim().equalsIgnoreCase(PluginTools.CONNECTION_PROFILES_GROUP) && (s.trim().equalsIgnoreCase("All") || s.trim().length() == 0 || info.getProperty("ServerGroup", "").equals(s.trim()) || info.getProperty("linkedServer", "").equals(s.trim()))) {
					found2 = true;
				}
			}
			if (!found || !found2) {
				return false;
			}

			return true;
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
		}

		return false;
	}

	/**
	 * A FILE URL is created through AdminControls.newFolder, with the last path segment as the
	 * name and the rest as the parent path. Other protocols use a GenericClient found in
	 * clientCache by base URL. A new client takes its config from the URL when the URL carries
	 * any, otherwise from con_settings. It is cached even if its login throws, so later calls
	 * reuse it. makedirs failures are logged, not thrown, so callers learn the outcome only by
	 * checking again.
	 */
	public static void makeFolder(String path, Properties con_settings, Properties clientCache) {
		if (new VRL(path).getProtocol().toUpperCase().equals("FILE")) {
			Log.log("SERVER", 2, "Making folder at local URL:" + new VRL(path).safe());
			Properties request = new Properties();
			request.put("name", new File_U(new VRL(path).getPath()).getName());
			request.put("path", com.branevik.client.Common.all_but_last(new VRL(path).getPath()));
			AdminControls.newFolder(request, "(CONNECT)", true);
		} else {
			VRL folder_vrl = new VRL(path);
			Log.log("SERVER", 2, "Making folder at URL:" + folder_vrl.safe());
			GenericClient c_folder = null;
			if (!clientCache.containsKey(com.branevik.client.Common.getBaseUrl(path))) {
				c_folder = com.branevik.client.Common.getClient(com.branevik.client.Common.getBaseUrl(folder_vrl.toString()), "BraneVik", new Vector());
				if (folder_vrl.getConfig().size() > 0) {
					c_folder.setConfigObj(folder_vrl.getConfig());
				} else {
					c_folder.setConfigObj((Properties) com.branevik.client.Common.CLONE(con_settings));
				}
				try {
					c_folder.login(folder_vrl.getUsername(), folder_vrl.getPassword(), "");
				} catch (Exception e2) {
					Log.log("SERVER", 1, e2);
				}
				clientCache.put(com.branevik.client.Common.getBaseUrl(path), c_folder);
			} else {
				c_folder = (GenericClient) clientCache.get(com.branevik.client.Common.getBaseUrl(path));
			}

			try {
				c_folder.makedirs(folder_vrl.getPath());
			} catch (Exception e2) {
				Log.log("SERVER", 1, e2);
			}
		}
	}

	/**
	 * A FILE URL is checked on the local disk. Other protocols check through a cached or newly
	 * logged-in client, and any exception during the check is logged and reported as false.
	 */
	public static boolean home_exists(String path, Properties con_settings, Properties clientCache) {
		if (new VRL(path).getProtocol().toUpperCase().equals("FILE")) {
			return new File_U(new VRL(path).getPath()).exists();
		} else {
			VRL folder_vrl = new VRL(path);
			Log.log("SERVER", 2, "Check folder at URL:" + folder_vrl.safe());
			GenericClient c_folder = null;
			if (!clientCache.containsKey(com.branevik.client.Common.getBaseUrl(path))) {
				c_folder = com.branevik.client.Common.getClient(com.branevik.client.Common.getBaseUrl(folder_vrl.toString()), "BraneVik", new Vector());
				if (folder_vrl.getConfig().size() > 0) {
					c_folder.setConfigObj(folder_vrl.getConfig());
				} else {
					c_folder.setConfigObj((Properties) com.branevik.client.Common.CLONE(con_settings));
				}
				// Unlike makeFolder, a failed login here returns false and leaves nothing in the
				// cache: the client is logged out at once.
				try {
					c_folder.login(folder_vrl.getUsername(), folder_vrl.getPassword(), "");
				} catch (Exception e2) {
					Log.log("SERVER", 1, e2);
					try {
						c_folder.logout();
					} catch (Exception e3) {
					}
					return false;
				}
				clientCache.put(com.branevik.client.Common.getBaseUrl(path), c_folder);
			} else {
				c_folder = (GenericClient) clientCache.get(com.branevik.client.Common.getBaseUrl(path));
			}

			try {
				// The root "/" is tested by listing it: a list that does not throw counts as
				// existing. Any other path exists only when stat returns non-null.
				if (!folder_vrl.getPath().equals("/")) {
					Properties p = c_folder.stat(folder_vrl.getPath());
					if (p != null) {
						return true;
					} else {
						return false;
					}
				} else {
					c_folder.list(folder_vrl.getPath(), new Vector());
					return true;
				}
			} catch (Exception e2) {
				Log.log("SERVER", 1, e2);
				return false;
			}
		}
	}

	/**
	 * Enterprise status is read as holding the JOBS license feature.
	 */
	public static boolean isEnterprise() {
		return Licensing.has(Feature.JOBS);
	}

	public static boolean hasFeature(String id) {
		return Licensing.has(id);
	}

	/**
	 * Returns true as soon as any non-empty filter matches the username. Empty strings are
	 * skipped, so they never match, and an empty array gives false.
	 */
	public static boolean check_username(String filters[], String username) throws Exception {
		// check each username filter
		for (int x = 0; x < filters.length; x++) {
			String filter = filters[x];
			if (!filter.equals("")) {
				// check username using * for wildcard matching
				if (com.branevik.client.Common.do_search(filter, username, false, 0)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Each non-blank line of roles has the form "conditions : template". The conditions are
	 * comma-separated key=value pairs, and the optional text after " : " names a template user. A
	 * line matches when every condition matches idp_user_info. The template of each matching line,
	 * unless absent or "default", is appended to linked_vfs, and the scan continues so several
	 * templates can build up. The method returns true if any line matched; empty roles gives false
	 * with nothing logged.
	 */
	public static boolean roleCheck(String roles, Properties idp_user_info, Vector linked_vfs, Vector log) throws Exception {
		if (!roles.equals("")) {
			BufferedReader br = new BufferedReader(new StringReader(roles));
			String role = "";
			boolean role_match = false;
			while ((role = br.readLine()) != null) {
				if (role.equals("")) {
					continue;
				}
				log.add("Search role: " + role);
				boolean found = false;
				String temp_username = "default";
				try {
					// A template is taken only when the line has exactly one " : " separator: "a=b
					// : t" gives t, while "a=b : t : u" keeps "default" and tests only "a=b".
					if (role.contains(" : ") && role.split(" : ").length == 2) {
						temp_username = role.split(" : ")[1];
					}
				} catch (Exception e) {
					log.add(" Search role: Role: " + role + " Error on parsing template user. " + e);
				}
				role = role.split(" : ")[0];
				// The trailing comma is dropped, so "a=b," takes the single-condition path below.
				if (role.endsWith(",")) {
					role = role.substring(0, role.length() - 1);
				}

				// comma separated elements must all match
				if (role.contains(",")) {
					String[] elements = role.split(",");
					for (int x = 0; x < elements.length; x++) {
						// The first failing condition ends the loop with found false; a list that
						// splits into no elements also leaves found false.
						found = checkElement(elements[x], idp_user_info, log);
						if (!found) {
							break;
						}
					}
				} else {
					log.add("Role value (" + role.split("=")[0].trim() + "):" + idp_user_info.get(role.split("=")[0].trim()));
					found = checkElement(role, idp_user_info, log);
				}
				if (found) {
					if (!temp_username.equals("default")) {
						linked_vfs.add(temp_username);
					}
					role_match = true;
				}
			}
			br.close();
			return role_match;
		}

		return false;
	}

	/**
	 * Requires exactly one "=" with text after it, so "k=" and "k=a=b" are logged as invalid. The
	 * IdP value is stripped of braces, brackets, parentheses, double quotes, tabs and line breaks,
	 * so ["staff","admin"] becomes staff,admin. The filter then picks one of three branches below,
	 * and any path that finds no match ends in false.
	 */
	public static boolean checkElement(String element, Properties idp_user_info, Vector log) {
		if (element.contains("=")) {
			if (element.split("=").length == 2) {
				String key = element.split("=")[0].trim();
				String value = element.split("=")[1].trim();
				if (idp_user_info.containsKey(key)) {

					String idp_value = idp_user_info.getProperty(key, "");
					log.add("Check element. IDP Key: " + key + " IDP Value: " + idp_value + " Plugin filter: " + value);
					idp_value = com.branevik.client.Common.replace_str(idp_value, "{", "");
					idp_value = com.branevik.client.Common.replace_str(idp_value, "}", "");
					idp_value = com.branevik.client.Common.replace_str(idp_value, "(", "");
					idp_value = com.branevik.client.Common.replace_str(idp_value, ")", "");
					idp_value = com.branevik.client.Common.replace_str(idp_value, "[", "");
					idp_value = com.branevik.client.Common.replace_str(idp_value, "]", "");
					idp_value = com.branevik.client.Common.replace_str(idp_value, "\"", "");
					idp_value = com.branevik.client.Common.replace_str(idp_value, "\n", "");
					idp_value = com.branevik.client.Common.replace_str(idp_value, "\t", "");
					idp_value = com.branevik.client.Common.replace_str(idp_value, "\r", "");

					// A filter with * (and no REGEX: prefix) against a comma list is run through
					// do_search once per item. Example: value "eng,ops" with filter "op*" tests
					// "eng", then "ops".
					if (!value.startsWith("REGEX:") && idp_value.contains(",") && value.indexOf("*") >= 0) {
						String[] s = idp_value.split(",");
						for (int x = 0; x < s.length; x++) {
							if (com.branevik.client.Common.do_search(value, s[x], false, 0)) {
								log.add("Element matched. Key: " + key + " Value: " + idp_value + " Filter: " + value);
								return true;
							}
						}
					} else if (!value.startsWith("REGEX:") && value.indexOf("*") < 0 && value.indexOf("?") < 0) {
						if (idp_value.contains(",")) {
							String[] s = idp_value.split(",");
							for (int x = 0; x < s.length; x++) {
								if (s[x].equals(value)) {
									log.add("Element matched. Key: " + key + " Value: " + idp_value + " Filter: " + value);
									return true;
								}
							}
						} else {
							if (idp_value.equals(value)) {
								log.add("Element matched. Key: " + key + " Value: " + idp_value + " Filter: " + value);
								return true;
							}
						}
					} else {
						if (com.branevik.client.Common.do_search(value, idp_value, false, 0)) {
							log.add("Element matched. Key: " + key + " Value: " + idp_value + " Filter: " + value);
							return true;
						}
					}
				} else {
					log.add("Element does not match. The IDP info does not contain the given key. Key: " + key + "  Filter: " + value);
				}
			} else {
				log.add("Invalid role format! Role: " + element);
			}
		} else {
			log.add("Invalid role format! Role: " + element);
		}

		return false;
	}

	/**
	 * Settings are read from the user group named by linkedServer in info's server_item. Every key
	 * except username, user_name and password (ignoring case) is copied, so the logging-in user
	 * keeps its own name and password. A max_logins of -1 taken from the template becomes 0.
	 * Whether or not the template loads, the user is marked virtualUser and a non-empty linked_vfs
	 * is stored in info; lookup failures only go to log.
	 */
	public static void loadTemplateUser(String username, Properties user, Properties info, Vector linked_vfs, Vector log) {
		// copy the template user's settings and make the user virtual
		try {
			Properties server_item = (Properties) info.get("server_item");
			String listen_ip_port = server_item.getProperty("linkedServer");

			log.add("Searching for template user in user group: " + listen_ip_port);

			log.add("Load template user : " + username);
			Properties p = null;
			try {
				p = UserTools.ut.getUser(listen_ip_port, username, false);
			} catch (Exception e) {
				log.add(e.toString());
			}

			if (p != null) {
				Enumeration keys = p.keys();
				log.add("Template user's settings:" + p.size());
				while (keys.hasMoreElements()) {
					String key = keys.nextElement().toString();
					if (!key.equalsIgnoreCase("username") && !key.equalsIgnoreCase("user_name") && !key.equalsIgnoreCase("password")) {
						try {
							user.put(key, p.get(key));
						} catch (Exception ex) {
						}
					}
				}
				if (user.getProperty("max_logins", "0").equals("-1")) {
					user.put("max_logins", "0");
				}
			} else {
				log.add("Template user not found.");
			}
		} catch (Exception e) {
			log.add(e.toString());
		}
		user.put("virtualUser", "true");
		if (linked_vfs != null && linked_vfs.size() > 0) {
			info.put("linked_vfs", linked_vfs);
		}
	}

	/**
	 * Nothing is added when useLocalDirectory is false or UserHome is blank. Otherwise UserHome,
	 * and each user_home_config value holding both { and }, is expanded with replace_vars. When
	 * createFolder is true, the folder is made if missing, and so is the username subfolder when
	 * appendUsername is true. If the final path does not exist, an exception is thrown and neither
	 * privs nor vfsItems changes.
	 */
	public static void load_user_home(Properties settings, Vector vfsItems, Properties privs, String username, Properties user, Vector log) throws Exception {
		String homeDirField = settings.getProperty("UserHome", "");
		// using local directory?
		if (settings.getProperty("useLocalDirectory", "true").equalsIgnoreCase("false") || homeDirField.equals("")) {
			// no local home, pure VFS structure
		} else {
			homeDirField = replace_vars(homeDirField, username, user, log);
			Properties user_home_config = (Properties) com.branevik.client.Common.CLONE((Properties) settings.get("user_home_config"));
			Enumeration keys = user_home_config.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				String value = user_home_config.getProperty(key, "");
				// Substituted values are written into this login's copy of user_home_config.
				if (!value.equals("") && value.contains("{") && value.contains("}")) {
					user_home_config.put(key, replace_vars(value, username, user, log));
				}
			}
			Properties clientCache = new Properties();
			// creating new folder if needed
			if (settings.getProperty("createFolder", "true").equals("true")) {
				if (!home_exists(homeDirField, user_home_config, clientCache)) {
					makeFolder(homeDirField, user_home_config, clientCache);
				}
			}
			// append username to path?
			if (settings.getProperty("appendUsername", "true").equals("true")) {
				// No separator is inserted, so UserHome needs its own trailing slash: ".../homes/"
				// with user bob gives ".../homes/bob/".
				homeDirField = homeDirField + username + "/";

				if (settings.getProperty("createFolder", "true").equals("true")) {
					if (!home_exists(homeDirField, user_home_config, clientCache)) {
						makeFolder(homeDirField, user_home_config, clientCache);
					}
				}
			}

			boolean exists = home_exists(homeDirField, user_home_config, clientCache);
			// The cached clients are done with once the home is checked: each is logged out.
			Enumeration clients = clientCache.elements();
			while (clients.hasMoreElements()) {
				try {
					((GenericClient) clients.nextElement()).logout();
				} catch (Exception e) {
					Log.log("SERVER", 1, e);
				}
			}
			if (exists) {
				// The folder's last name keys both the privilege path and the VFS entry. An empty
				// name becomes "root", giving the privilege key "/ROOT/".
				String unique_name = new VRL(homeDirField).getName();
				if (unique_name.equals("")) {
					unique_name = "root";
				}
				String buildPrivs = replace_vars(settings.getProperty("privs", ""), username, user, log);
				privs.put("/" + unique_name.toUpperCase() + "/", buildPrivs);
				Properties dir_item = new Properties();
				String url = new VRL(homeDirField).toString();
				if (!url.endsWith("/")) {
					url = url + "/";
				}
				// For non-FILE homes, the URL as originally written replaces the slash-terminated
				// form built above. FILE homes keep that slash and pass through VRL.fileFix.
				if (!new VRL(homeDirField).getProtocol().toUpperCase().equals("FILE")) {
					url = new VRL(homeDirField).getOriginalUrl();
				} else {
					url = VRL.fileFix(url);
				}
				dir_item.put("url", url);
				dir_item.put("type", "dir");
				// add any type of authorization
				Properties con_settings = user_home_config;
				// logged_out is removed so it is not copied; every other connection setting is put
				// onto dir_item next to url and type.
				if (con_settings.containsKey("logged_out")) {
					con_settings.remove("logged_out");
				}
				dir_item.putAll(con_settings);

				Vector v = new Vector();
				v.addElement(dir_item); // adding the actual directory url

				Properties p = new Properties();
				p.put("dir", "/"); // adding the new directory to the root
									// directory
				p.put("name", unique_name); // and giving it its unique name
				p.put("data", v);
				vfsItems.addElement(p);
				log.add("Added home folder : " + new VRL(homeDirField).safe());
			} else {
				throw new Exception("Error : The specified user home location is invalid.");
			}
		}
	}

	public static void save_prefs_settings() {
		if (ServerStatus.thisObj != null) {
			ServerStatus.thisObj.save_server_settings(true);
		}
	}

	/**
	 * {user_name}, {user}, {username} and {username_encoded} are filled from username first. Then
	 * each key of info fills both {user_key} and {key}. For a Vector value, the elements are
	 * trimmed and joined with commas, so group = [" a", "b "] turns "{user_group}" into "a,b".
	 * Other non-String values give null from getProperty and are skipped. Finally textFunctions
	 * runs over the text; its errors are logged and leave s as it was.
	 */
	public static String replace_vars(String s, String username, Properties info, Vector log) throws Exception {
		s = com.branevik.client.Common.replace_str(s, "{user_name}", username);
		s = com.branevik.client.Common.replace_str(s, "{user}", username);
		s = com.branevik.client.Common.replace_str(s, "{username}", username);
		s = com.branevik.client.Common.replace_str(s, "{username_encoded}", com.branevik.client.Common.url_encode(username));

		if (info != null) {
			Enumeration keys = info.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				String val = "";
				if (info.get(key) instanceof Vector) {
					Vector v = (Vector) info.get(key);
					for (int x = 0; x < v.size(); x++) {
						if (x > 0) {
							val = val + ",";
						}
						val = val + v.elementAt(x).toString().trim();
					}
				} else {
					val = info.getProperty(key);
				}
				if (val != null) {
					s = com.branevik.client.Common.replace_str(s, "{user_" + key + "}", val);
					s = com.branevik.client.Common.replace_str(s, "{" + key + "}", val);
				}
			}
		}

		try {
			s = com.branevik.client.Common.textFunctions(s, "{", "}", false);
		} catch (Exception e) {
			log.add(e.toString());
		}
		return s;
	}

	/**
	 * The 32 random bytes become a 43-character unpadded URL-safe Base64 verifier. The challenge
	 * is the digest of the verifier's UTF-8 bytes under challenge_method, encoded the same way. An
	 * algorithm name that MessageDigest does not know makes getInstance throw to the caller.
	 */
	public static Properties generateOIDCCodeChallenge(String challenge_method) throws Exception {
		SecureRandom sr = new SecureRandom();
		byte[] code = new byte[32];
		sr.nextBytes(code);
		String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(code);

		byte[] bytes = verifier.getBytes(StandardCharsets.UTF_8);
		MessageDigest md = MessageDigest.getInstance(challenge_method); // example : SHA-256
		byte[] digest = md.digest(bytes);
		String code_challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		Properties p = new Properties();
		p.put("code_challenge", code_challenge);
		p.put("code_verifier", verifier);
		return p;
	}

	public static boolean isHttpRederictBaseEmpty() {

		return true;
	}

	/**
	 * An add whose entry already has id_token is not sent, nor is a signed_in whose entry has
	 * id_token or oidc_verifier; both return false. A remove sends only oidc_state and subItem,
	 * while other commands send the whole entry. Each sent request is flagged oidc_replicated and
	 * asks for no response. The result is that of SharedSessionReplicated.send, and exceptions are
	 * logged and give false.
	 */
	public static boolean replicateOIDCState(String oidc_command, Properties state_entry) {
		if (oidc_command.equals("add") && state_entry.containsKey("id_token")) {
			return false;
		}
		if (oidc_command.equals("signed_in") && (state_entry.containsKey("id_token") || state_entry.containsKey("oidc_verifier"))) {
			return false;
		}
		try {
			Properties request = new Properties();
			if (oidc_command.equals("remove")) {
				request.put("oidc_state", state_entry.getProperty("oidc_state", ""));
				request.put("subItem", state_entry.getProperty("subItem", ""));
			} else {
				request.putAll(state_entry);
			}
			request.put("oidc_command", oidc_command);
			request.put("oidc_replicated", "true");
			Properties pp = new Properties();
			pp.put("request", request);
			pp.put("need_response", "false");
			return SharedSessionReplicated.send(com.branevik.client.Common.makeBoundary(11), "branevik.AdminControls.oidc_state_change", "info", pp);
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
		}
		return false;
	}

	/**
	 * bySubItem maps each plugin sub-item to a map of state to keep time. Each inner map is
	 * inverted so states sharing a keep value are joined into one comma list, and one
	 * keepSignedInOIDCState plugin call is made per sub-item and keep value. Example: s1→60000,
	 * s2→60000 and s3→5000 give two calls, one with s1 and s2 and one with s3, in enumeration
	 * order. Replies containing "Error:" are logged.
	 */
	@SuppressWarnings("unchecked")
	public static void keepOIDCSignedIn(Properties bySubItem) {
		Enumeration<Object> subs = bySubItem.keys();
		while (subs.hasMoreElements()) {
			String sub = subs.nextElement().toString();
			Properties states = (Properties) bySubItem.get(sub);
			Properties byKeep = new Properties();
			Enumeration<Object> keys = states.keys();
			while (keys.hasMoreElements()) {
				String state = keys.nextElement().toString();
				String keep = states.getProperty(state);
				// The comma is added only when the list already holds a state, so the list never
				// starts with a comma.
				byKeep.put(keep, byKeep.getProperty(keep, "") + (byKeep.getProperty(keep, "").equals("") ? "" : ",") + state);
			}
			Enumeration<Object> keeps = byKeep.keys();
			while (keeps.hasMoreElements()) {
				String keep = keeps.nextElement().toString();
				Properties request = new Properties();
				request.put("command", "pluginMethodCall");
				request.put("pluginName", "CrushOIDC");
				request.put("pluginSubItem", sub);
				request.put("method", "keepSignedInOIDCState");
				request.put("states", byKeep.getProperty(keep));
				request.put("keep_ms", keep);
				String r = AdminControls.pluginMethodCall(request, "");
				if (r.indexOf("Error:") >= 0) {
					Log.log("SERVER", 2, "CrushOIDC keepSignedInOIDCState: " + r);
				}
			}
		}
	}
}
