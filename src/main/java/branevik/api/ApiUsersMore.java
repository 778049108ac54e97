/*
 * Implements three user writes (rename, restore of a saved version, and edit of one stored event)
 * as handlers registered with ApiOps. Each handler holds the ApiWrites lock of every user name it
 * touches, reads the stored user through ApiUsers.stored and builds its write with
 * ApiUsers.saveRequest. It opens a setUserItem (or getUser) authorization call before answering
 * not found. A dry run returns the planned result without saving, and a real run commits through
 * ApiUsers.save. The helpers below reshape virtual path items into rows and build sorted change
 * lists.
 */
package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.UserTools;
import branevik.rbac.Secrets;
import branevik.server.AdminControls;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The rest of v1 users: rename, restoring a saved version and editing one
 * event.
 *
 * Rename is a create under the new name followed by a delete of the old one,
 * both made through ApiUsers' save path.
 */
public class ApiUsersMore {

	/**
	 * The user's stored virtual paths, in the shape a save takes: the items
	 * and the permissions.
	 */
	@SuppressWarnings("unchecked")
	static Object[] vfsForSave(String group, String username) throws Exception {
		// Element 0 holds the stored items and element 1 the permissions, which are passed on
		// unchanged as element 1 of the result.
		Properties[] vfs = ApiUsers.storedVfs(group, username);
		Vector items = new Vector();
		for (Enumeration keys = vfs[0].keys(); keys.hasMoreElements();) {
			// The item is cloned, so removing name and path below leaves the stored item intact.
			Properties item = (Properties) ((Properties) vfs[0].get(keys.nextElement())).clone();
			Properties row = new Properties();
			// Each row carries name and path at its top and the rest of the item in a one-element
			// list, the same shape the restore handler builds from an archived user.
			row.put("name", item.remove("name"));
			row.put("path", item.remove("path"));
			Vector one = new Vector();
			one.addElement(item);
			row.put("vfs_item", one);
			items.addElement(row);
		}
		return new Object[] { items, vfs[1] };
	}

	/**
	 * Runs the setUserItem authorization check on a copy of the request and
	 * closes the call at once, without saving.
	 */
	@SuppressWarnings("unchecked")
	static void gate(ApiRequest rq, Properties request) throws Exception {
		// The request is cloned, so nothing open does to its Properties reaches the request saved
		// later. The call is closed at once, so the only effect is the check made on open.
		ApiAuth.open(rq, (Properties) request.clone(), "setUserItem").close();
	}

	/**
	 * Commits one write through ApiUsers.save under a setUserItem call.
	 */
	@SuppressWarnings("unchecked")
	static void saveOne(ApiRequest rq, Properties request, String changed) throws Exception {
		ApiAuth.Call call = ApiAuth.open(rq, request, "setUserItem");
		try {
			ApiUsers.save(rq, request, null, call);
		} finally {
			// Closing in finally ends the call even when the save throws.
			call.close();
		}
	}

	/**
	 * Registers the users.* operations of this class.
	 */
	static void register() {
		ApiOps.register("users.rename", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String group = ApiOps.group(rq);
				String username = ApiOps.name(rq.str("username"), "user name");
				String to = ApiOps.name(rq.str("new_username"), "new user name");
				// Names with a semicolon or with leading or trailing whitespace are refused: "
				// bob" fails because trimming changes it.
				if (to.indexOf(';') >= 0 || !to.trim().equals(to)) {
					throw ApiError.badRequest("The new user name has a character that is not allowed.");
				}
				// The comparison ignores case, so renaming "Bob" to "bob" is refused as the same
				// name.
				if (to.equalsIgnoreCase(username)) {
					throw ApiError.badRequest("The new name is the user's name.");
				}
				// both names' locks, always taken in the same order so two
				// renames the opposite way round cannot deadlock
				String first = username.compareToIgnoreCase(to) < 0 ? username : to;
				String second = first.equals(username) ? to : username;
				synchronized (ApiWrites.lock("user:" + group + "/" + first)) {
					synchronized (ApiWrites.lock("user:" + group + "/" + second)) {
						Properties stored = ApiUsers.stored(group, username);
						// the caller must be allowed to delete the old name
						Properties delete = ApiUsers.saveRequest(rq, group, username, "delete");
						// The delete permission is checked before existence, so the authorization
						// result comes ahead of any not-found answer.
						ApiAuth.open(rq, (Properties) delete.clone(), "setUserItem").close();
						if (stored == null) {
							throw ApiError.notFound("There is no user " + username + " in " + group + " that this caller can see.");
						}
						// The new name must be free. This is checked only after the old user is
						// known to exist.
						if (ApiUsers.stored(group, to) != null) {
							throw ApiError.conflict("There is a user " + to + " in " + group + " already.");
						}
						// the system keys are dropped, all but created_time
						Properties next = (Properties) stored.clone();
						// Only created_time is kept, so the renamed user retains the old creation
						// time.
						for (int x = 0; x < ApiUsers.SYSTEM_KEYS.length; x++) {
							if (!ApiUsers.SYSTEM_KEYS[x].equals("created_time")) {
								next.remove(ApiUsers.SYSTEM_KEYS[x]);
							}
						}
						// a placeholder password is sent in place of the
						// stored one
						next.put("password", "SHA3:XXXXXXXXXXXXXXXXXXXX");

						Object[] vfs = ApiUsersMore.vfsForSave(group, username);
						Properties create = ApiUsers.saveRequest(rq, group, to, "new");
						// The old name is passed encoded alongside the create.
						create.put("old_username", ApiAuth.enc(username));
						create.put("user", ApiWrites.xml(next, "user"));
						create.put("vfs_items", ApiWrites.xml(vfs[0], "vfs_items"));
						create.put("permissions", ApiWrites.xml(vfs[1], "VFS"));

						// for the dry run: the groups that name the old name
						// and whether it takes part in inheritance
						Properties groups = UserTools.getGroups(group);
						Vector in_groups = new Vector();
						// A group is listed once for each member entry matching the old name
						// ignoring case, so duplicate entries give duplicate group names.
						for (Enumeration e = groups.keys(); e.hasMoreElements();) {
							String name = e.nextElement().toString();
							Object members = groups.get(name);
							if (members instanceof Vector) {
								for (int x = 0; x < ((Vector) members).size(); x++) {
									if (((Vector) members).elementAt(x).toString().equalsIgnoreCase(username)) {
										in_groups.addElement(name);
									}
								}
							}
						}
						Properties inheritance = (Properties) UserTools.getInheritance(group).clone();
						boolean inherits = false;
						for (Enumeration e = inheritance.keys(); e.hasMoreElements();) {
							String child = e.nextElement().toString();
							Object parents = inheritance.get(child);
							// The child name is matched ignoring case, but the parent lists are
							// checked with Vector.contains, which is case-sensitive.
							if (child.equalsIgnoreCase(username) || (parents instanceof Vector && ((Vector) parents).contains(username))) {
								inherits = true;
							}
						}

						// The create is authorized before the dry run returns, so a dry run also
						// needs permission to create the new name.
						ApiUsersMore.gate(rq, create);
						if (rq.bool("dry_run")) {
							JSONObject result = new JSONObject();
							result.put("dry_run", Boolean.TRUE);
							result.put("username", username);
							result.put("new_username", to);
							JSONArray groupList = new JSONArray();
							groupList.addAll(in_groups);
							result.put("groups", groupList);
							result.put("inheritance", inherits);
							return result;
						}
						// The create runs before the delete. If the delete then fails, both the
						// new and the old user remain.
						ApiUsersMore.saveOne(rq, create, "rename " + username + " to " + to);
						ApiUsersMore.saveOne(rq, delete, "the old name");
						rq.status = 200;
						// The Location header points at the new name, with the group and the name
						// encoded.
						rq.responseHeaders.addElement("Location: /WebInterface/api/v1/users/" + ApiAuth.enc(group) + "/" + ApiAuth.enc(to));
						return ApiUsers.userReply(rq, group, to, null);
					}
				}
			}
		});

		ApiOps.register("users.versions.restore", new ApiOps.Handler() {
			@SuppressWarnings("unchecked")
			public Object run(ApiRequest rq) throws Exception {
				String group = ApiOps.group(rq);
				String username = ApiOps.name(rq.str("username"), "user name");
				String id = rq.str("id", "");
				// The id must be the user name, a hyphen, eight digits, an underscore, six digits
				// and ".zip", for example "bob-12345678_123456.zip". Pattern.quote makes regex
				// characters in the name match literally.
				if (!id.matches(Pattern.quote(username) + "-[0-9]{8}_[0-9]{6}\\.zip")) {
					throw ApiError.notFound("There is no saved version " + ApiJson.clean(id) + " of " + username + ".");
				}
				synchronized (ApiWrites.lock("user:" + group + "/" + username)) {
					Properties stored = ApiUsers.stored(group, username);
					// the archived user is read through getUser, under its
					// own authorization call
					Properties request = new Properties();
					request.put("instance", "");
					request.put("serverGroup", group + "_restored_backup");
					request.put("username", ApiAuth.enc(username));
					request.put("user_zip_file", id);
					// The getUser call is opened before the existence checks, so authorization
					// comes before any not-found answer.
					ApiAuth.Call call = ApiAuth.open(rq, request, "getUser");
					Object user;
					try {
						if (stored == null) {
							throw ApiError.notFound("There is no user " + username + " in " + group + " that this caller can see.");
						}
						// The path is the backup system property followed directly by
						// "backup/users/", so that property must end with a separator.
						if (!new File(System.getProperty("crushmft.backup") + "backup/users/" + group + "/" + id).isFile()) {
							throw ApiError.notFound("There is no saved version " + id + " of " + username + ".");
						}
						user = AdminControls.getUser(request, call.site, rq.session);
					} finally {
						call.close();
					}
					// Anything other than Properties holding a Properties "user" is refused as
					// 422, with the reply text cleaned into the message.
					if (!(user instanceof Properties) || !(((Properties) user).get("user") instanceof Properties)) {
						throw new ApiError(422, "validation_failed", "The saved version could not be read: " + ApiJson.clean(String.valueOf(user)));
					}
					Properties items = (Properties) user;
					Properties version = (Properties) items.get("user");
					// each stored vfs item becomes a row holding its item in
					// a one-element list
					Vector vfs_items = new Vector();
					Vector got = ApiOps.vector(items.get("vfs_items"));
					for (int x = 0; x < got.size(); x++) {
						Object w = got.elementAt(x);
						// An archived element may be a list, whose first entry is used, or the
						// item Properties itself.
						Properties item = (Properties) ((Properties) (w instanceof Vector ? ((Vector) w).elementAt(0) : w)).clone();
						Properties row = new Properties();
						row.put("name", item.remove("name"));
						row.put("path", item.remove("path"));
						Vector one = new Vector();
						one.addElement(item);
						row.put("vfs_item", one);
						vfs_items.addElement(row);
					}
					Properties save = ApiUsers.saveRequest(rq, group, username, "replace");
					save.put("user", ApiWrites.xml(version, "user"));
					save.put("vfs_items", ApiWrites.xml(vfs_items, "vfs_items"));
					// Missing permissions are saved as an empty set.
					save.put("permissions", ApiWrites.xml(items.get("permissions") instanceof Properties ? items.get("permissions") : new Properties(), "VFS"));
					// Passwords are removed from both sides, so the change list never compares or
					// shows them.
					Properties after = (Properties) version.clone();
					after.remove("password");
					Properties before = (Properties) stored.clone();
					before.remove("password");
					JSONArray changes = ApiWrites.changes("user", before, after);
					ApiAuth.Call saveCall = ApiAuth.open(rq, save, "setUserItem");
					try {
						// The dry run returns only after the setUserItem call has been opened, and
						// the finally block still closes it.
						if (rq.bool("dry_run")) {
							return ApiUsers.dry(changes);
						}
						ApiUsers.save(rq, save, changes, saveCall);
					} finally {
						saveCall.close();
					}
					return ApiUsers.userReply(rq, group, username, changes);
				}
			}
		});

		ApiOps.register("users.events.update", new ApiOps.Handler() {
			public Object run(ApiRequest rq) throws Exception {
				String group = ApiOps.group(rq);
				String username = ApiOps.name(rq.str("username"), "user name");
				String id = rq.str("id", "");
				// A missing body gives a null patch and so the same bad-request answer as a
				// non-object.
				Object patch = rq.body == null ? null : rq.body.get("event");
				if (!(patch instanceof Map)) {
					throw ApiError.badRequest("event must be an object of the fields to change.");
				}
				synchronized (ApiWrites.lock("user:" + group + "/" + username)) {
					Properties stored = ApiUsers.stored(group, username);
					Vector events = new Vector();
					Properties hit = null;
					// A missing user yields an empty list, so not-found is raised only after the
					// authorization call below.
					Vector storedEvents = stored == null ? new Vector() : ApiOps.vector(stored.get("events"));
					for (int x = 0; x < storedEvents.size(); x++) {
						// Each event is cloned, and hit is the same clone that sits in events, so
						// patching hit edits the list that is written back without touching the
						// stored user.
						Properties event = (Properties) ((Properties) storedEvents.elementAt(x)).clone();
						// The first event whose id or name equals id wins. The "\0" default means
						// a missing id or name matches only that exact string, so an empty id
						// never matches a missing field.
						if (hit == null && (id.equals(event.getProperty("id", "\0")) || id.equals(event.getProperty("name", "\0")))) {
							hit = event;
						}
						events.addElement(event);
					}
					Properties before = hit == null ? null : (Properties) hit.clone();
					if (hit != null) {
						for (Iterator it = ((Map) patch).entrySet().iterator(); it.hasNext();) {
							Map.Entry entry = (Map.Entry) it.next();
							String key = String.valueOf(entry.getKey());
							// Throwing here stops before any save, so the partly patched clone is
							// discarded.
							if (key.equals("id")) {
								throw ApiError.badRequest("An event's id is not changed.");
							}
							// A null value deletes the field from the event.
							if (entry.getValue() == null) {
								hit.remove(key);
							} else if (Secrets.isSecretKey(key) && ApiWrites.isSecretMarker(entry.getValue())) {
								// a secret marker leaves the stored secret as it is
							} else {
								hit.put(key, ApiWrites.raw(entry.getValue()));
							}
						}
					}
					// the whole user is written back with the edited events,
					// through forSave
					Properties next = stored == null ? new Properties() : (Properties) stored.clone();
					next.put("events", events);
					Properties save = ApiUsers.saveRequest(rq, group, username, "replace");
					save.put("user", ApiWrites.xml(ApiUsers.forSave(next, new ApiWrites.Input(), false), "user"));
					// The call is opened before the not-found checks, so a missing user or event
					// is reported only after authorization.
					ApiAuth.Call call = ApiAuth.open(rq, save, "setUserItem");
					try {
						if (stored == null) {
							throw ApiError.notFound("There is no user " + username + " in " + group + " that this caller can see.");
						}
						if (hit == null) {
							throw ApiError.notFound("The user " + username + " has no event " + ApiJson.clean(id) + ".");
						}
						JSONArray changes = new JSONArray();
						// Changes come out sorted by field name. Fields added or removed by the
						// patch also appear, because the keys are the union of both sides.
						TreeKeys keys = new TreeKeys(before, hit);
						for (int x = 0; x < keys.size(); x++) {
							String key = keys.elementAt(x).toString();
							Object oldValue = before.get(key);
							Object newValue = hit.get(key);
							// The comparison is null-safe. A removed field has a non-null old
							// value and a null new one, so it counts as a change.
							if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
								JSONObject change = new JSONObject();
								change.put("field", key);
								change.put("old", Secrets.isSecretKey(key) ? ApiUsersMore.secret(oldValue) : ApiMapper.generic(oldValue));
								change.put("new", Secrets.isSecretKey(key) ? ApiUsersMore.secret(newValue) : ApiMapper.generic(newValue));
								changes.add(change);
							}
						}
						if (rq.bool("dry_run")) {
							return ApiUsers.dry(changes);
						}
						// With no changes nothing is saved, but the event and an empty change list
						// are still returned.
						if (changes.size() > 0) {
							ApiUsers.save(rq, save, changes, call);
						}
						JSONObject out = new JSONObject();
						out.put("username", username);
						// Secret fields are masked before the event is returned.
						out.put("event", ApiMapper.generic(Secrets.mask(hit)));
						out.put("changes", changes);
						return out;
					} finally {
						call.close();
					}
				}
			}
		});
	}

	/**
	 * A secret's change shows only whether a value is set.
	 */
	static JSONObject secret(Object v) {
		JSONObject result = new JSONObject();
		// "set" is true only for a non-null value whose string form is not empty. The value itself
		// is never returned.
		result.put("set", Boolean.valueOf(v != null && !String.valueOf(v).equals("")));
		return result;
	}

	/** The union of two property sets' keys, sorted, for a stable change list. */
	static class TreeKeys extends Vector {
		private static final long serialVersionUID = 1L;

		TreeKeys(Properties a, Properties b) {
			// TreeSet sorts by natural order, so all keys must be mutually comparable, as Strings
			// are; mixed key types would throw ClassCastException.
			TreeSet keys = new TreeSet();
			keys.addAll(a.keySet());
			keys.addAll(b.keySet());
			addAll(keys);
		}
	}
}
