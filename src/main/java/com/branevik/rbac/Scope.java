package com.branevik.rbac;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Vector;

/*
    On Windows and macOS the filesystem is treated as case-insensitive, so path containment
    folds case there; everywhere else containment is exact.
*/
public class Scope {
	/**
	 * Evaluated once at class load; an os.name containing "win" or "mac" anywhere turns on case
	 * folding in within().
	 */
	static final boolean CASE_INSENSITIVE_FS = System.getProperty("os.name", "").toLowerCase().indexOf("win") >= 0 ||
		System.getProperty("os.name", "").toLowerCase().indexOf("mac") >= 0;

	/** Split a scope string on ";" into trimmed, distinct selectors, with file: selectors
	    normalized through fileSelector(). Empty strings are dropped. */
	public static String[] split(String scope){
		// A null scope gives no selectors here, but the match methods treat null as unrestricted
		// before calling split(). An empty or ";"-only scope grants nothing.
		if (scope == null) return(new String[]{});
		String[] parts = scope.split(";");
		Vector v = new Vector(); // String
		int x = 0;
		while (x < parts.length){
			String s = fileSelector(parts[x].trim());
			if (!s.equals("") && !v.contains(s)) v.addElement(s);
			x++;
		}
		return((String[])v.toArray(new String[]{}));
	}
	/* Rewrites a file: selector to the two-slash spelling file://path. Four or more slashes keep
	   the file://// form; a bare drive-letter form such as file:C:/ gains the two slashes. Anything
	   else is returned unchanged. */
	public static String fileSelector(String s){
		if (s == null || s.length() < 5 || !s.substring(0, 5).equalsIgnoreCase("file:")) return(s);
		String rest = s.substring(5);
		int slashes = 0;
		while (slashes < rest.length() && rest.charAt(slashes) == '/') slashes++;
		if (slashes == 0) return(rest.length() >= 2 && rest.charAt(1) == ':' && Character.isLetter(rest.charAt(0)) ? "file://" + rest : s);
		return((slashes >= 4 ? "file:////" : "file://") + rest.substring(slashes));
	}
	/* Builds a file: selector from a native path. */
	public static String fileSelectorOfPath(String path){
		path = path.replace('\\', '/');
		return(fileSelector(path.startsWith("//") ? "file://" + path : path.startsWith("/") ? "file:/" + path : "file://" + path));
	}
	/* Returns the scope re-joined from its split() selectors when any file: selector in it needs
	   normalizing; otherwise the scope is returned unchanged. */
	public static String twoSlashes(String scope){
		if (scope == null || scope.toLowerCase().indexOf("file:") < 0) return(scope);
		String[] parts = scope.split(";");
		int x = 0;
		while (x < parts.length){
			// Rejoining through split() also trims, dedups and drops empty selectors across the
			// whole scope, not only the file: one.
			if (!fileSelector(parts[x].trim()).equals(parts[x].trim())) return(join(new Vector(Arrays.asList(split(scope)))));
			x++;
		}
		return(scope);
	}
	/**
	 * Elements are joined with ";" unescaped, so an element containing ";" splits apart when read
	 * back.
	 */
	public static String join(Vector v){
		StringBuffer sb = new StringBuffer();
		int x = 0;
		while (x < v.size()){
			if (sb.length() > 0) sb.append(";");
			sb.append(v.elementAt(x));
			x++;
		}
		return(sb.toString());
	}
	/* The shortcut "managed" expands to the selectors of the given managed scope. */
	public static String replaceManaged(String scope, String managed){
		if (scope == null) return(null);
		String[] parts = split(scope);
		Vector v = new Vector();
		int x = 0;
		while (x < parts.length){
			if (parts[x].equalsIgnoreCase("managed")){
				String[] m = split(managed);
				int xx = 0;
				while (xx < m.length){
					// "managed" inside the managed scope is skipped, so expansion never recurses.
					// A null managed scope contributes nothing.
					if (!m[xx].equalsIgnoreCase("managed") && !v.contains(m[xx])) v.addElement(m[xx]);
					xx++;
				}
			} else {
				if (!v.contains(parts[x])) v.addElement(parts[x]);
			}
			x++;
		}
		return(join(v));
	}
	/* Checks that every selector is allowed for the dimension ('U' users, 'J' jobs, 'S' storage).
	   null = ok, otherwise an error message naming the first invalid selector. */
	public static String validate(String scope, char dim){
		String[] parts = split(scope);
		int x = 0;
		while (x < parts.length){
			String s = parts[x];
			boolean ok = s.equalsIgnoreCase("all") || s.equalsIgnoreCase("managed");
			// Prefixes are case-sensitive here, while "all" and "managed" are not. "/" past index
			// 6 (or 5) requires a non-empty conn, so "group:/x" is rejected.
			if (!ok && dim == 'U') ok = s.startsWith("conn:") || (s.startsWith("group:") && s.indexOf('/') > 6) || (s.startsWith("user:") && s.indexOf('/') > 5);
			if (!ok && dim == 'J') ok = s.startsWith("folder:") || s.startsWith("job:");
			if (!ok && dim == 'S' && s.startsWith("file:/")) ok = true;
			if (!ok && dim == 'S' && s.startsWith("vfs:") && s.indexOf('/') > 4) ok = true;
			if (!ok && dim == 'S' && (s.startsWith("profile:") || s.startsWith("host:"))) ok = true;
			// Any dim other than 'U' or 'J' is reported as "storage". A null or empty scope
			// passes.
			if (!ok) return("invalid selector for " + (dim == 'U' ? "users" : dim == 'J' ? "jobs" : "storage") + ": " + s);
			x++;
		}
		return(null);
	}
	// --- containment tests ---

	/* "Does this user-dimension scope grant management of this connected user?" For group:
	   selectors, the resolver is used to verify group membership at decision time. */
	public static boolean matchesUser(String scope, String conn, String user, Resolver r){
		if (scope == null) return(true);
		String[] parts = split(scope);
		int x = 0;
		while (x < parts.length){
			String s = parts[x];
			if (s.equalsIgnoreCase("all")) return(true);
			// Selector prefixes are case-sensitive; the conn and user values compare
			// case-insensitively.
			if (s.startsWith("conn:") && s.substring(5).equalsIgnoreCase(conn)) return(true);
			if (s.startsWith("group:")){
				String g = s.substring(6);
				if (g.indexOf('/') > 0 && g.substring(0, g.indexOf('/')).equalsIgnoreCase(conn)){
					// Without a resolver, group: selectors never grant.
					if (r != null && r.isMember(conn, g.substring(g.indexOf('/') + 1), user)) return(true);
				}
			}
			if (s.startsWith("user:") && s.substring(5).equalsIgnoreCase(conn + "/" + user)) return(true);
			x++;
		}
		return(false);
	}
	/* "Does this job-dimension scope grant management of a job at this path?" Jobs are selected
	   by their folder tree path with "/" separators; a folder grants itself and all jobs beneath
	   it, recursively. */
	public static boolean matchesJob(String scope, String job){
		if (scope == null) return(true);
		job = normalizeJob(job);
		String[] parts = split(scope);
		int x = 0;
		while (x < parts.length){
			String s = parts[x];
			if (s.equalsIgnoreCase("all")) return(true);
			if (s.startsWith("folder:")){
				String f = normalizeJob(s.substring(7));
				if (!f.endsWith("/")) f += "/";
				// Appending "/" to the job keeps folder boundaries: folder "a/b" grants "a/b" and
				// "a/b/c" but not "a/bc". "folder:" and "folder:/" both normalize to "/" and grant
				// every job.
				if (f.equals("/") || (job + "/").toLowerCase().startsWith(f.toLowerCase())) return(true);
			}
			if (s.startsWith("job:") && normalizeJob(s.substring(4)).equalsIgnoreCase(job)) return(true);
			x++;
		}
		return(false);
	}
	public static String normalizeJob(String job){
		if (job == null) return("");
		job = job.replace('\\', '/');
		while (job.startsWith("/")) job = job.substring(1);
		while (job.endsWith("/") && job.length() > 1) job = job.substring(0, job.length() - 1);
		return(job);
	}
	/* "Does this storage-dimension scope grant access to this filesystem location?"
	   canonical must already be canonicalized by the caller; each file: root is canonicalized here
	   the same way. "/foo" does NOT contain "/foobar" - matching is on directory boundaries only.
	   A vfs: selector grants through the file: urls of its items. */
	public static boolean matchesPath(String scope, String canonical, Resolver r){
		if (scope == null) return(true);
		String[] parts = split(scope);
		int x = 0;
		while (x < parts.length){
			String s = parts[x];
			if (s.equalsIgnoreCase("all")) return(true);
			// Each file: root is canonicalized on every call, so symlinked or relative roots
			// compare in resolved form.
			if (s.startsWith("file:") && within(canonical, canonical(fileRoot(s)))) return(true);
			if (s.startsWith("vfs:") && r != null){
				String cu = s.substring(4);
				if (cu.indexOf('/') > 0){
					// "vfs:conn/item" splits at the first "/". Non-file urls of the items are
					// ignored for path matching.
					Vector urls = r.vfsUrls(cu.substring(0, cu.indexOf('/')), cu.substring(cu.indexOf('/') + 1));
					int xx = 0;
					while (xx < urls.size()){
						String u = urls.elementAt(xx).toString();
						if (u.toLowerCase().startsWith("file:") && within(canonical, canonical(fileRoot(u)))) return(true);
						xx++;
					}
				}
			}
			x++;
		}
		return(false);
	}
	/* "Does this storage-dimension scope grant access to this URL?" file: urls are checked as
	   filesystem paths; other urls match profile:, host: and vfs: selectors. Credentials are
	   ignored on both sides. */
	public static boolean matchesUrl(String scope, String url, Resolver r){
		if (scope == null) return(true);
		// url must be non-null.
		if (url.toLowerCase().startsWith("file:")){
			return(matchesPath(scope, canonical(fileRoot(url)), r));
		}
		String[] parts = split(scope);
		String profile = profileName(url);
		String host = host(url);
		int x = 0;
		while (x < parts.length){
			String s = parts[x];
			if (s.equalsIgnoreCase("all")) return(true);
			// Profile names compare exactly, including case.
			if (s.startsWith("profile:") && profile != null && s.substring(8).equals(profile)) return(true);
			/* a plain url matches a profile: selector when it lies at or beneath the profile's url */
			if (s.startsWith("profile:") && profile == null && r != null){
				String expanded = r.profileUrl(s.substring(8));
				if (expanded != null && sameRemoteBase(url, expanded)) return(true);
			}
			// host: selectors apply only to plain urls. Both pattern and host are lowercased
			// before globbing.
			if (s.startsWith("host:") && profile == null && host != null && glob(s.substring(5).toLowerCase(), host.toLowerCase())) return(true);
			if (s.startsWith("vfs:") && r != null){
				String cu = s.substring(4);
				if (cu.indexOf('/') > 0){
					Vector urls = r.vfsUrls(cu.substring(0, cu.indexOf('/')), cu.substring(cu.indexOf('/') + 1));
					int xx = 0;
					while (xx < urls.size()){
						if (sameRemoteBase(url, urls.elementAt(xx).toString())) return(true);
						xx++;
					}
				}
			}
			x++;
		}
		return(false);
	}
	/* "Does scope <outer> cover every selector of <inner>?" A null outer covers everything; a null
	   inner counts as "all". */
	public static boolean contains(String outer, String inner, Resolver r){
		if (outer == null) return(true);
		String[] o = split(outer);
		// Because a null inner is "all", only an outer containing "all" covers it.
		if (inner == null) inner = "all";
		String[] i = split(inner);
		int x = 0;
		while (x < i.length){
			boolean found = false;
			int xx = 0;
			while (xx < o.length && !found){
				// Each inner selector must be covered by a single outer selector. Coverage that
				// spans several outer selectors is not recognized.
				found = containsSelector(o[xx], i[x], r);
				xx++;
			}
			if (!found) return(false);
			x++;
		}
		return(true);
	}
	public static boolean containsSelector(String o, String i, Resolver r){
		if (o.equalsIgnoreCase("all")) return(true);
		if (i.equalsIgnoreCase("all")) return(false); // "all" only contains "all"
		if (o.equals(i) || (o.equalsIgnoreCase(i) && !o.toLowerCase().startsWith("file:") && !o.startsWith("profile:"))) return(true);
		if (o.startsWith("conn:")){
			String g = o.substring(5);
			if (i.startsWith("group:") || i.startsWith("user:")){
				String rest = i.substring(i.indexOf(':') + 1);
				// conn:X covers group:X/... and user:X/...; it covers conn:X only through the
				// equality test above.
				return(rest.indexOf('/') > 0 && rest.substring(0, rest.indexOf('/')).equalsIgnoreCase(g));
			}
			return(false);
		}
		if (o.startsWith("group:") && i.startsWith("user:")){
			String og = o.substring(6), iu = i.substring(5);
			if (og.indexOf('/') <= 0 || iu.indexOf('/') <= 0) return(false);
			String conn = og.substring(0, og.indexOf('/'));
			if (!conn.equalsIgnoreCase(iu.substring(0, iu.indexOf('/')))) return(false);
			// Membership is resolved at check time. Without a resolver a group never covers a
			// user.
			return(r != null && r.isMember(conn, og.substring(og.indexOf('/') + 1), iu.substring(iu.indexOf('/') + 1)));
		}
		if (o.startsWith("folder:")){
			String f = normalizeJob(o.substring(7));
			if (!f.endsWith("/")) f += "/";
			if (f.equals("/")) return(i.startsWith("folder:") || i.startsWith("job:")); // the whole job tree
			if (i.startsWith("folder:")) return((normalizeJob(i.substring(7)) + "/").toLowerCase().startsWith(f.toLowerCase()));
			if (i.startsWith("job:")) return((normalizeJob(i.substring(4)) + "/").toLowerCase().startsWith(f.toLowerCase()));
			return(false);
		}
		// Compares raw fileRoot() forms without canonicalizing, unlike matchesPath().
		if (o.startsWith("file:") && i.startsWith("file:")) return(within(fileRoot(i), fileRoot(o)));
		// Only the literal "host:*" covers other host patterns; any other pattern covers only
		// identical text.
		if (o.equalsIgnoreCase("host:*") && i.startsWith("host:")) return(true);
		return(false);
	}
	public static String fileRoot(String s){
		String p = s;
		if (p.toLowerCase().startsWith("file:")) p = p.substring(5);
		if (p.startsWith("///")) p = p.substring(2);
		else if (p.startsWith("//") && !p.startsWith("///")) p = p.substring(1); // file://path: one URL slash
		/* percent-encoded roots are compared in decoded filesystem form */
		try { if (p.indexOf('%') >= 0) p = URLDecoder.decode(p.replace("+", "%2B"), "UTF8"); } catch (Exception ee){ }
		p = p.replace('\\', '/');
		if (p.length() >= 3 && p.charAt(0) == '/' && p.charAt(2) == ':') p = p.substring(1); // /C:/x form
		return(p);
	}
	public static String canonical(String path){
		try {
			return(new File(path).getCanonicalPath().replace('\\', '/'));
		} catch (Exception e){
			// When canonicalization throws, the raw path is used with forward slashes.
			return(path.replace('\\', '/'));
		}
	}
	public static boolean within(String path, String root){
		// An empty root contains nothing.
		if (path == null || root == null || root.equals("")) return(false);
		path = path.replace('\\', '/');
		root = root.replace('\\', '/');
		/* Refuse any side carrying a dot-dot segment outright. */
		if (hasDotDot(path) || hasDotDot(root)) return(false);
		if (!root.endsWith("/")) root += "/";
		// With "/" appended to both sides, root "/foo" contains "/foo" and "/foo/a" but not
		// "/foobar".
		if (!path.endsWith("/")) path += "/"; // exact-root paths count as contained
		if (CASE_INSENSITIVE_FS) return(path.toLowerCase().startsWith(root.toLowerCase()));
		return(path.startsWith(root));
	}
	static boolean hasDotDot(String p){
		// Only whole ".." segments count; "..." or "a..b" pass.
		return(p.equals("..") || p.startsWith("../") || p.endsWith("/..") || p.indexOf("/../") >= 0);
	}
	// --- URL helpers ---

	public static String profileName(String url){
		// "{connect_start}name{connect_end}/x" yields "name".
		if (url != null && url.startsWith("{connect_start}") && url.indexOf("{connect_end}") >= 0) return(url.substring("{connect_start}".length(), url.indexOf("{connect_end}")));
		return(null);
	}
	/* URL parsing goes through one replaceable parser. */
	public interface UrlParser {
		String scheme(String url);
		String host(String url); // null = no authority
		int port(String url); // -1 = none
		String path(String url); // never null; "/" when absent
	}
	/**
	 * Replacing this parser changes host, port and path extraction for all url matching and
	 * display.
	 */
	public static UrlParser parser = new UrlParser(){
		public String scheme(String url){
			return(url == null || url.indexOf(':') <= 0 ? "" : url.substring(0, url.indexOf(':')).toLowerCase());
		}
		String authority(String url){
			if (url == null || url.indexOf("://") < 0) return(null); // no authority
			String rest = url.substring(url.indexOf("://") + 3);
			int at = rest.indexOf('@');
			int slash = rest.indexOf('/');
			int colon = rest.indexOf(':');
			if (at >= 0 && (slash < 0 || at < slash || (colon >= 0 && colon < slash && !rest.startsWith("[") && !rest.substring(colon + 1, slash).matches("[0-9]*")))) rest = rest.substring(at + 1); // strip userinfo
			slash = rest.indexOf('/');
			return(slash < 0 ? rest : rest.substring(0, slash));
		}
		public String host(String url){
			String a = authority(url);
			if (a == null) return(null);
			if (a.startsWith("[")){ // bracketed IPv6 literal, optional :port outside
				// "[::1]:21" gives "::1"; without "]" there is no host.
				return(a.indexOf(']') < 0 ? null : a.substring(1, a.indexOf(']')));
			}
			if (a.indexOf(':') >= 0) a = a.substring(0, a.indexOf(':'));
			return(a.equals("") ? null : a);
		}
		public int port(String url){
			String a = authority(url);
			if (a == null) return(-1);
			// "[::1]:21" reduces to ":21" and parses as 21.
			if (a.startsWith("[")) a = a.indexOf("]:") >= 0 ? a.substring(a.indexOf("]:") + 1) : "";
			if (a.indexOf(':') < 0) return(-1);
			// A non-numeric port yields -1, the same as no port.
			try { return(Integer.parseInt(a.substring(a.lastIndexOf(':') + 1))); } catch (Exception e){ return(-1); }
		}
		public String path(String url){
			String a = authority(url);
			if (a == null) return("/");
			int p = url.indexOf("://") + 3;
			p = (url.startsWith(a + "/", p) || url.substring(p).equals(a) ? p : url.indexOf('@', p) + 1) + a.length();
			String s = url.substring(p);
			return(s.equals("") ? "/" : s); // ?query/#fragment stay part of path
		}
	};
	public static String scheme(String url){return(parser.scheme(url));}
	public static String host(String url){return(parser.host(url));}
	public static int port(String url){return(parser.port(url));}
	static String pathOf(String url){return(parser.path(url));}
	/* Same scheme, host and port with url at or beneath base's path, credentials ignored. Profile
	   urls compare by profile name and the raw path after {connect_end}. */
	static boolean sameRemoteBase(String url, String base){
		String pb = profileName(base);
		String pu = profileName(url);
		if (pb == null && pu == null){
			if (!scheme(url).equals(scheme(base))) return(false);
			String hu = host(url), hb = host(base);
			if (hu == null || hb == null || !hu.equalsIgnoreCase(hb) || port(url) != port(base)) return(false);
			String p1 = pathOf(url), p2 = pathOf(base);
			if (hasDotDot(p1)) return(false);
			// The trailing "/" keeps boundaries: base "/data" covers "/data/x" but not
			// "/database".
			p1 = p1.endsWith("/") ? p1 : p1 + "/"; p2 = p2.endsWith("/") ? p2 : p2 + "/";
			return(p1.startsWith(p2));
		}
		/* a profile url never matches a plain url or a different profile */
		if (pb == null || pu == null || !pb.equals(pu)) return(false);
		String rb = base.substring(base.indexOf("{connect_end}") + "{connect_end}".length());
		String ru = url.substring(url.indexOf("{connect_end}") + "{connect_end}".length());
		if (hasDotDot(ru)) return(false);
		// Base "{..}/a" covers "/a" and "/a/b" but not "/ab".
		rb = rb.endsWith("/") ? rb : rb + "/"; ru = ru + "/";
		return(ru.startsWith(rb));
	}
	/* Display form only: userinfo is dropped, and profile urls show nothing past the profile name. */
	public static String stripCredentials(String url){
		if (url == null || url.indexOf("://") < 0) return(url);
		String profile = profileName(url);
		if (profile != null) return("{connect_start}" + profile + "{connect_end}...");
		String h = host(url);
		int p = port(url);
		// An IPv6 host is re-bracketed. The port is shown only when positive.
		return(scheme(url) + "://" + (h == null ? "" : h.indexOf(':') >= 0 ? "[" + h + "]" : h) + (p > 0 ? ":" + p : "") + pathOf(url));
	}

	/* A tiny glob matcher for host: selectors: * matches any run of characters (including ".") and
	   ? matches one character. Case handling is the caller's. */
	public static boolean glob(String pattern, String s){
		return(glob(pattern, 0, s, 0));
	}
	static boolean glob(String p, int pi, String s, int si){
		while (pi < p.length()){
			char c = p.charAt(pi);
			if (c == '*'){
				int x = si;
				// Trying up to s.length() lets "*" match the empty remainder; "*.lan" matches
				// "a.b.lan".
				while (x <= s.length()){
					if (glob(p, pi + 1, s, x)) return(true);
					x++;
				}
				return(false);
			}
			if (si >= s.length()) return(false);
			if (c != '?' && c != s.charAt(si)) return(false);
			pi++;
			si++;
		}
		// The whole string must be consumed, so a pattern matches only the full host.
		return(si == s.length());
	}
}
