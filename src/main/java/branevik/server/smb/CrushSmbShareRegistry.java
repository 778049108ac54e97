package branevik.server.smb;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbShareDef;
import net.garnolia.server.share.SmbShareRegistry;

/**
 * Offers exactly one share, and only to an authenticated principal whose
 * BraneVik session has logged in.  The share's contents are that session's
 * VFS.
 */
public class CrushSmbShareRegistry implements SmbShareRegistry {
	public static final String DEFAULT_SHARE_NAME = "CrushMFT";

	public SessionCrush thisSession = null;
	public Properties server_item = null;
	public String shareName = DEFAULT_SHARE_NAME;

	private boolean read_only = false;
	private boolean require_encryption = false;

	public CrushSmbShareRegistry(Properties server_item) {
		this(null, server_item);
	}

	public CrushSmbShareRegistry(SessionCrush thisSession, Properties server_item) {
		this.thisSession = thisSession;
		this.server_item = (server_item == null ? new Properties() : server_item);

		String name = this.server_item.getProperty("smb_share_name", "");
		// Without smb_share_name, the first entry of smb_shares is used: "Docs,Public" gives
		// "Docs", and a value with no comma is used whole.
		if (name.trim().equals("")) {
			// Fall back to the first name before a comma in smb_shares.
			name = this.server_item.getProperty("smb_shares", "");
			if (name.indexOf(",") >= 0) {
				name = name.substring(0, name.indexOf(","));
			}
		}
		// Cleaned once here, so lookup compares against the cleaned name, never the raw setting.
		shareName = cleanShareName(name);

		read_only = this.server_item.getProperty("smb_read_only", "false").equalsIgnoreCase("true");
		require_encryption = this.server_item.getProperty("smb_require_encryption", "false").equalsIgnoreCase("true");
	}

	@Override
	public SmbShareDef lookup(String name, SmbPrincipal principal) {
		// Share names match case-insensitively. A null or different name gets null, the same
		// answer as an unknown share.
		if (name == null || !name.equalsIgnoreCase(shareName)) {
			return null;
		}
		SessionCrush session = session(principal);
		if (session == null) {
			return null;
		}
		return (def(session));
	}

	@Override
	public List<SmbShareDef> list(SmbPrincipal principal) {
		ArrayList<SmbShareDef> out = new ArrayList<SmbShareDef>();
		SessionCrush session = session(principal);
		if (session != null) {
			out.add(def(session));
		}
		return (out);
	}

	/**
	 * Returns the logged-in session for the principal, or null.  The session
	 * given to the constructor is used when there is one; otherwise the
	 * principal is authorized through ServerSessionSMB.
	 */
	private SessionCrush session(SmbPrincipal principal) {
		try {
			if (principal == null || !principal.isAuthenticated()) {
				return (null);
			}
			SessionCrush s = thisSession != null ? thisSession : ServerSessionSMB.authorize(principal);
			if (s == null) {
				return (null);
			}
			if (s.user == null || s.uVFS == null) {
				return (null);
			}
			// A session that has a user and a VFS is still refused until user_logged_in is set.
			if (s.uiBG("user_logged_in")) {
				return (s);
			}
			return (null);
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
			return (null);
		}
	}

	/**
	 * Builds the share definition; its file system is created on demand over
	 * the given session.
	 */
	private SmbShareDef def(SessionCrush session) {
		// Copied into finals so the file system supplier keeps the name and read-only flag current
		// when def ran.
		final String name = shareName;
		final boolean read = read_only;
		SmbShareDef d = new SmbShareDef(name, new Supplier<SmbFileSystem>() {
			@Override
			public SmbFileSystem get() {
				// Every call to get builds a new file system over the same session.
				return (new CrushSmbFileSystem(session, name, read));
			}
		});
		String user = "";
		try {
			user = session.uiSG("user_name");
		} catch (Exception e) {
			// A failed user name lookup leaves the comment as the product name alone.
			user = "";
		}
		d.comment(Common.productName() + (user.equals("") ? "" : " - " + user));
		d.readOnly(read_only);
		d.encryptionRequired(require_encryption);
		return (d);
	}

	/*
	 * Replaces control characters and \ / : * ? " < > | with '_', and keeps at
	 * most 80 characters.  An empty name becomes the default share name.
	 */
	public static String cleanShareName(String name) {
		if (name == null) {
			return (DEFAULT_SHARE_NAME);
		}
		String n = name.trim();
		if (n.equals("")) {
			return (DEFAULT_SHARE_NAME);
		}
		StringBuffer sb = new StringBuffer();
		// The 80 limit counts output characters, and each replaced character counts as one. For
		// example, "a:b" becomes "a_b".
		for (int x = 0; x < n.length() && sb.length() < 80; x++) {
			char c = n.charAt(x);
			if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0) {
				sb.append('_');
				continue;
			}
			sb.append(c);
		}
		if (sb.length() == 0) {
			sb.append(DEFAULT_SHARE_NAME);
		}
		return (sb.toString());
	}
}
