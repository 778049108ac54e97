package branevik.server.as2v2;

import com.branevik.as2core.inbound.ReceivedPayload;
import com.branevik.as2core.server.DeliveryHandler;
import com.branevik.as2core.server.ReceivedMessage;
import com.branevik.as2core.store.MessageStore;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.QuickConnect;
import branevik.server.STOR_handler;
import branevik.server.ServerStatus;
import branevik.server.ServerSessionHTTP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Hands received AS2 v2 messages to their delivery users along the partner's routes (user_vfs: the
 * user's folder, hold: kept for an operator); checks a delivery user before a route or an AS4
 * agreement names it.
 */
public class As2V2Delivery implements DeliveryHandler {

	final As2V2Service svc;

	public As2V2Delivery(As2V2Service svc) {
		this.svc = svc;
	}

	/** Each payload to the first route that takes it (and the next ones while a route says continue); a failure is retried later. */
	public void deliver(ReceivedMessage m) throws IOException {
		try {
			route(m);
		} catch (IOException e) {
			recordFailure(m.uuid(), m.partnerId() == null ? "" : m.partnerId(), "" + e.getMessage());
			throw e;
		}
	}

	/**
	 * The next try of a failed delivery (after 2, 4, 8 ... at most 60 minutes) while
	 * as2v2_delivery_retry_hours have not passed since the first failure; then an alert.
	 */
	void recordFailure(String uuid, String partner, String detail) throws IOException {
		MessageStore st = svc.store();
		MessageStore.Message m = st == null ? null : st.get(uuid);
		if (m == null)
			return;
		long now = System.currentTimeMillis();
		int count = (int) num(m.attributes().get("as2v2.retry_count"), 0) + 1;
		long first = num(m.attributes().get("as2v2.first_failure"), now);
		long hours = num(ServerStatus.SG("as2v2_delivery_retry_hours"), 24);
		Map<String, String> a = new HashMap<>();
		a.put("as2v2.retry_count", "" + count);
		a.put("as2v2.first_failure", "" + first);
		a.put("as2v2.delivery_detail", detail);
		if (now - first < hours * 3_600_000L)
			a.put("as2v2.retry_at", "" + (now + Math.min(60, 1L << Math.min(count, 6)) * 60_000L));
		else {
			a.put("as2v2.retry_at", null);
			As2V2Log.alert("AS2 v2 gave up delivering message " + uuid + " from partner " + partner + " after " + hours + " hours: " + detail);
		}
		st.transition(uuid, null, a, false);
	}

	static long num(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	void route(ReceivedMessage m) throws IOException {
		As2V2Registry.Partner p = m.partnerId() == null ? null : svc.registry().partner(m.partnerId());
		if (p == null || p.routes.size() == 0) {
			if (!m.released())
				m.hold("no route for partner " + m.partnerId());
			return;
		}
		for (ReceivedPayload pl : m.payloads()) {
			boolean delivered = false;
			for (int x = 0; x < p.routes.size(); x++) {
				As2V2Registry.Route r = (As2V2Registry.Route) p.routes.elementAt(x);
				if (!matches(r, pl, m))
					continue;
				if (r.target.equals("hold")) {
					if (!m.released()) {
						m.hold(r.hold_reason.equals("") ? "held by route " + (x + 1) : r.hold_reason);
						return;
					}
				} else
					store(r, pl, m);
				delivered = true;
				if (!r.cont)
					break;
			}
			if (!delivered && !m.released()) {
				m.hold("no route takes " + As2V2Log.clean(pl.fileName()));
				return;
			}
		}
	}

	static boolean matches(As2V2Registry.Route r, ReceivedPayload pl, ReceivedMessage m) {
		String name = pl.fileName() == null ? "" : pl.fileName();
		String type = pl.contentType() == null ? "" : pl.contentType();
		return (r.filename_regex == null || r.filename_regex.matcher(name).matches())
				&& (r.content_type_regex == null || r.content_type_regex.matcher(type).matches())
				&& pl.size() >= r.min_bytes && (r.max_bytes < 0 || pl.size() <= r.max_bytes)
				&& (r.as2_to.equals("") || r.as2_to.equals(m.as2To()));
	}

	/** The payload into the route's folder of the user's VFS, named by its collision rule. */
	void store(As2V2Registry.Route r, ReceivedPayload pl, ReceivedMessage m) throws IOException {
		Vector problems = checkDeliveryUser(r.user_group, r.username);
		for (int x = 0; x < problems.size(); x++)
			if (!problems.elementAt(x).toString().startsWith("warning"))
				throw new IOException(problems.elementAt(x).toString());
		SessionCrush s = open(r.user_group, r.username);
		try {
			String root = s.SG("root_dir");
			if (root == null || root.equals(""))
				root = "/";
			if (!root.endsWith("/"))
				root += "/";
			String dir = (root + (r.path.startsWith("/") ? r.path.substring(1) : r.path)).replace(':', '_');
			if (!dir.endsWith("/"))
				dir += "/";
			String name = pl.fileName() == null || pl.fileName().equals("") ? m.uuid() : pl.fileName().replace('/', '_').replace('\\', '_');
			if (s.uVFS.get_item(dir) == null) {
				s.do_MKD(true, dir);
				s.uVFS.reset();
			}
			String path = STOR_handler.canonical_upload_path(dir + name);
			if (s.uVFS.get_item(path) != null) {
				if (r.collision.equals("reject"))
					throw new IOException(As2V2Log.clean(path) + " already exists");
				if (r.collision.equals("unique")) {
					String base = name.indexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
					String ext = name.indexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
					for (int x = 1; s.uVFS.get_item(path) != null && x < 1000; x++)
						path = STOR_handler.canonical_upload_path(dir + base + "_" + x + ext);
				}
			}
			Properties result = ServerSessionHTTP.getStorOutputStream(s, path, 0, false, new Properties(), pl.size());
			OutputStream out = (OutputStream) result.remove("out");
			STOR_handler stor = (STOR_handler) result.remove("stor");
			Properties active = (Properties) result.get("active");
			try {
				try (InputStream in = Files.newInputStream(pl.file())) {
					in.transferTo(out);
				}
				out.close();
				for (int x = 0; x < 60000 && !active.getProperty("active", "").equals("false"); x++)
					Thread.sleep(10);
				if (!active.getProperty("active", "").equals("false")) {
					stor.kill();
					throw new IOException("the upload of " + As2V2Log.clean(path) + " did not finish");
				}
				if (stor.inError)
					throw new IOException(stor.stop_message);
			} finally {
				stor.freeStor();
			}
			As2V2Log.log(1, "delivered " + As2V2Log.clean(m.messageId()) + " to " + As2V2Log.clean(r.username) + " at " + As2V2Log.clean(path));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("the delivery to " + As2V2Log.clean(r.username) + " failed: " + e.getMessage(), e);
		} finally {
			s.uiPUT("didDisconnect", "true");
			s.setVFS(null);
		}
	}

	static SessionCrush open(String group, String name) throws IOException {
		try {
			return login(group, name);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("the delivery user " + As2V2Log.clean(name) + " could not be loaded: " + e, e);
		}
	}

	static SessionCrush login(String group, String name) throws Exception {
		Properties item = new Properties();
		item.put("serverType", "HTTPS");
		item.put("linkedServer", group);
		item.put("ip", "127.0.0.1");
		item.put("port", "0");
		SessionCrush s = new SessionCrush(null, QuickConnect.getUserLoginNum(), "127.0.0.1", 0, "0.0.0.0", group, item);
		s.uiPUT("user_name", name);
		if (!s.verify_user(name, Common.makeBoundary(), true, false) || s.user == null || s.uVFS == null)
			throw new IOException("the delivery user " + As2V2Log.clean(name) + " could not be loaded");
		s.user = (Properties) s.user.clone();
		s.user.put("allow_zipstream", "false");
		s.setupRootDir(null, false);
		return s;
	}

	/** What keeps the user of that group from taking deliveries; a "warning: " problem does not. */
	public static Vector checkDeliveryUser(String group, String user) {
		Vector v = new Vector();
		if (group == null || group.trim().equals("") || user == null || user.trim().equals("")) {
			v.addElement("the delivery user and its user group must both be set");
			return v;
		}
		if (user.equalsIgnoreCase("template") || user.equalsIgnoreCase("default")) {
			v.addElement("the delivery user " + As2V2Log.clean(user) + " is a template, not a user");
			return v;
		}
		Properties u = UserTools.ut == null ? null : UserTools.ut.getUser(group.trim(), user.trim(), true);
		if (u == null) {
			v.addElement("the delivery user " + As2V2Log.clean(user) + " does not exist in " + As2V2Log.clean(group));
			return v;
		}
		if (u.getProperty("max_logins", "0").equals("-1"))
			v.addElement("warning: the delivery user " + As2V2Log.clean(user) + " is disabled");
		return v;
	}
}
