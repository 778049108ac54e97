/*
 * Turns one stored Properties record of an OAuth client into read-only fields, using defaults for
 * blank keys, then checks it and answers questions at sign-in and token time. The constructor
 * reads lists, numbers and the outside-issuer JSON without throwing on bad values. problem() then
 * returns the first rule the record breaks, as a message, or null. redirectProblem decides which
 * redirect addresses may be used, and redirectMatches decides whether a requested one fits the
 * list, accepting loopback http on any port. view() builds the JSON shown to a subscriber, saying
 * whether a secret exists without including it.
 */
package branevik.oauth;

import branevik.server.GatewayOidc;

public class OAuthClient {
	public final String id;
	public final String name, kind, level, consent, who;
	public final String jwks; // the client's own public keys
	public final String secretHash, accountGroup, accountName, accountId, ips;
	/**
	 * isPublic and refresh are false for any service client, whatever the record says.
	 */
	public final boolean enabled, isPublic, refresh;
	/**
	 * These are 0 when the record's value is blank or out of range, so problem() checks the raw
	 * text in record instead.
	 */
	public final int accessMinutes, refreshDays;
	public final java.util.Vector only, resources, redirectUris, whoRoles, federated; // each outside issuer is issuer, subject, audience and keys address
	/**
	 * The raw record is kept because problem() and view() read access_minutes, refresh_days and
	 * saved_time as written, and the parsed numbers cannot tell blank text from bad text.
	 */
	public final java.util.Properties record;
	/**
	 * When this is set, federated is left empty, so problem() must test this flag before looking
	 * at the list.
	 */
	final boolean federatedBroken; // an outside-issuer list that cannot be read
	static final String[] RESOURCE_KINDS = {"mcp", "api", "server"}; // what a client's tokens are for
	/**
	 * These schemes are refused for a registered redirect address even though other custom schemes
	 * are accepted. The scheme is compared in lower case.
	 */
	static final String[] CLOSED_SCHEMES = {"javascript", "data", "file", "blob", "about", "vbscript", "view-source", "ftp", "ws", "wss", "mailto", "tel", "sms", "intent", "chrome", "chrome-extension", "moz-extension", "resource", "jar"};

	/** Reads one stored record. */
	public OAuthClient(java.util.Properties rec){
		this.record=rec;
		this.id=rec.getProperty("id", "").trim();
		this.name=rec.getProperty("name", "").trim();
		this.kind=choice(rec, "kind", "user");
		this.level=choice(rec, "level", "full");
		// Only the exact text false disables the client; any other value, or none, leaves it
		// enabled.
		this.enabled=!rec.getProperty("enabled", "true").trim().equals("false");
		this.only=list(rec.getProperty("only", ""), true);
		// A record with no resources allows mcp and api but not server.
		this.resources=list(rec.getProperty("resources", "mcp\napi"), true);
		// For example, 2000 exceeds 1440 and becomes 0, and so does a blank value.
		this.accessMinutes=number(rec.getProperty("access_minutes", ""), 1440);
		this.jwks=rec.getProperty("jwks", "").trim();
		this.secretHash=rec.getProperty("secret_sha256", "").trim();
		boolean service=kind.equals("service");
		this.isPublic=!service && !rec.getProperty("public", "true").trim().equals("false");
		this.redirectUris=list(rec.getProperty("redirect_uris", ""), false);
		this.consent=choice(rec, "consent", "ask");
		this.who=choice(rec, "who", "anyone");
		this.whoRoles=list(rec.getProperty("who_roles", ""), true);
		this.refresh=!service && !rec.getProperty("refresh", "true").trim().equals("false");
		this.refreshDays=number(rec.getProperty("refresh_days", ""), 3650);
		this.accountGroup=rec.getProperty("account_group", "").trim();
		this.accountName=rec.getProperty("account_name", "").trim();
		this.accountId=rec.getProperty("account_id", "").trim();
		this.ips=rec.getProperty("ips", "").trim();
		this.savedBy=rec.getProperty("saved_by", "").trim();
		long t=0;
		// A missing or unreadable time gives 0.
		try{t=Long.parseLong(rec.getProperty("saved_time", "0").trim());}catch(Exception e){}
		this.savedTime=t;
		java.util.Vector fed=new java.util.Vector();
		boolean broken=false;
		String text=rec.getProperty("federated", "").trim();
		if(!text.equals("")){ // a JSON list of objects
			try{
				Object o=com.branevik.utils.json.JSONValue.parseWithException(text);
				if(!(o instanceof java.util.List)) throw new Exception("not a list");
				java.util.List l=(java.util.List) o;
				for(int x=0; x<l.size(); x++){
					// A single entry that is not an object throws, which drops the whole list and
					// sets broken, not just that entry.
					if(!(l.get(x) instanceof java.util.Map)) throw new Exception("not an object");
					java.util.Map m=(java.util.Map) l.get(x);
					java.util.Properties row=new java.util.Properties();
					String[] keys={"issuer", "subject", "audience", "jwks_uri"};
					// Missing keys become empty strings and other values become their trimmed
					// text, so a number for audience becomes its digits.
					for(int k=0; k<keys.length; k++) row.put(keys[k], m.get(keys[k])==null?"":m.get(keys[k]).toString().trim());
					fed.addElement(row);
				}
			}catch(Exception e){fed=new java.util.Vector(); broken=true;}
		}
		this.federated=fed;
		this.federatedBroken=broken;
	}

	/**
	 * Returns the trimmed value, or def when blank. The value is not checked against allowed words
	 * here; problem() does that.
	 */
	static String choice(java.util.Properties rec, String key, String def){
		String v=rec.getProperty(key, "").trim();
		return v.equals("")?def:v;
	}

	/** Splits on line breaks, and on commas too when asked; drops blanks and repeats. */
	static java.util.Vector list(String s, boolean commaToo){
		java.util.Vector v=new java.util.Vector();
		if(s==null) return v;
		// Windows and old Mac line ends are turned into one \n each, so neither leaves a blank or
		// stray part.
		String t=s.replace("\r\n", "\n").replace('\r', '\n');
		if(commaToo) t=t.replace(',', '\n');
		String[] parts=t.split("\n");
		for(int x=0; x<parts.length; x++){
			String p=parts[x].trim();
			if(p.equals("")) continue;
			// The first occurrence wins and the original order is kept.
			if(!v.contains(p)) v.addElement(p);
		}
		return v;
	}

	/** A whole number from 1 to max, or 0 when blank or outside that. */
	static int number(String s, int max){
		String t=s==null?"":s.trim();
		// At most six digits are allowed, so parseInt cannot overflow. Signs, inner spaces and
		// decimals all give 0, and so does 0 itself.
		if(!t.matches("[0-9]{1,6}")) return 0;
		int n=Integer.parseInt(t);
		return n<1 || n>max?0:n;
	}

	/** True when blank or a whole number from 1 to max. */
	static boolean emptyOrRange(String s, int max){
		String t=s==null?"":s.trim();
		// Blank passes, unlike number(), so a setting that was never filled in is not an error.
		if(t.equals("")) return true;
		if(!t.matches("[0-9]{1,6}")) return false;
		int n=Integer.parseInt(t);
		return n>=1 && n<=max;
	}

	public boolean isService(){
		return kind.equals("service");
	}

	/** Why a client is not worth saving, or null when it is. */
	public String problem(){
		// Checks run in order and the first failure is returned, so one call reports at most one
		// message.
		if(name.length()<1 || name.length()>60 || hasControl(name)) return "A client needs a name of 1 to 60 characters.";
		if(!(kind.equals("user") || kind.equals("service"))) return "The kind is user or service.";
		if(!(level.equals("full") || level.equals("read"))) return "The level is full or read.";
		if(only.size()>100) return "Only takes at most 100 entries.";
		java.util.Vector names=null;
		for(int x=0; x<only.size(); x++){
			String o=only.elementAt(x).toString();
			// The catalog's permission names are fetched once, and only when the only list has
			// entries.
			if(names==null) names=com.branevik.rbac.Catalog.get().permissionNames();
			// An entry with any other character, such as a capital or a space, fails without
			// searching the names.
			boolean known=o.matches("[a-z0-9.-]+");
			// a trailing dot stands for every permission beginning with it
			if(known){
				known=false;
				// For example, files. is known when some name such as files.read begins with it,
				// while files needs an exact name.
				for(int y=0; y<names.size() && known==false; y++) if(stands(o, names.elementAt(y).toString())) known=true;
			}
			if(!known) return "Only: " + o + " is not a permission, nor the beginning of one.";
		}
		// An empty list fails, as does any entry outside RESOURCE_KINDS.
		boolean resourcesOk=resources.size()>0;
		for(int x=0; x<resources.size(); x++) if(!isOneOf(resources.elementAt(x).toString(), RESOURCE_KINDS)) resourcesOk=false;
		if(!resourcesOk) return "A client's tokens are for the MCP endpoint, the API, or everything over HTTP: pick at least one.";
		// The raw text is checked, because accessMinutes turns bad text into 0 and would hide the
		// error.
		if(!emptyOrRange(record.getProperty("access_minutes", ""), 1440)) return "A token lasts 1 to 1440 minutes.";
		if(jwks.length()>20000) return "The client's keys are at most 20000 characters.";
		if(jwks.equals("")==false){
			try{
				// A key set that parses but yields no usable key is refused with the same message
				// as one that cannot be parsed.
				if(GatewayOidc.clientKeys(jwks).size()==0) throw new Exception("it holds no RSA or P-256 key");
			}catch(Exception e){
				return "The client's keys (JWKS) cannot be read: " + (e.getMessage()==null?e.getClass().getSimpleName():e.getMessage());
			}
		}
		if(isService()==false){
			// Each address is checked as registered, so custom schemes not on the closed list are
			// accepted.
			if(redirectUris.size()<1 || redirectUris.size()>20) return "A sign-in client needs 1 to 20 redirect addresses.";
			for(int x=0; x<redirectUris.size(); x++){
				String why=redirectProblem(redirectUris.elementAt(x).toString(), true);
				if(why!=null) return why;
			}
			if(!(consent.equals("ask") || consent.equals("skip"))) return "Consent is ask or skip.";
			if(!(who.equals("anyone") || who.equals("roles"))) return "Who may connect is anyone or roles.";
			if(who.equals("roles")){
				if(whoRoles.size()==0) return "Name at least one role that may connect it.";
				if(whoRoles.size()>50) return "At most 50 roles may be named.";
				// A badly formed role name gets the same message as an empty list.
				for(int x=0; x<whoRoles.size(); x++) if(!whoRoles.elementAt(x).toString().matches("[a-z0-9-]+")) return "Name at least one role that may connect it.";
			}
			if(!emptyOrRange(record.getProperty("refresh_days", ""), 3650)) return "A connection lasts 1 to 3650 days.";
		}else{
			if(accountGroup.equals("") || accountName.equals("")) return "A service client acts as one account: name its connection group and user name.";
			// Only hex digits, colons, dots, *, ?, commas, semicolons and spaces pass the pattern;
			// a blank list passes too.
			if(ips.length()>500 || ips.matches("[0-9a-fA-F:.*?,; ]*")==false) return "Addresses are IPs or patterns such as 10.0.0.5 or 192.168.*, separated by commas.";
			// This test must come before the loop, since a broken list is empty and would pass it.
			if(federatedBroken) return "The outside issuers cannot be read: each is an issuer, a subject, an audience and a keys address.";
			if(federated.size()>10) return "A service client takes at most 10 outside issuers.";
			for(int x=0; x<federated.size(); x++){
				java.util.Properties row=(java.util.Properties) federated.elementAt(x);
				String issuer=row.getProperty("issuer", "");
				// An empty issuer fails here because secureAddress refuses it, and plain http
				// works only for a loopback host.
				if(issuer.length()>300 || secureAddress(issuer)==false || issuer.indexOf('?')>=0 || issuer.indexOf('#')>=0) return "An issuer is an https address without a query or fragment: " + issuer;
				String subject=row.getProperty("subject", "");
				if(subject.length()<1 || subject.length()>300) return "Each outside issuer needs the subject it stands for.";
				if(row.getProperty("audience", "").length()>300) return "An audience is at most 300 characters.";
				String keys=row.getProperty("jwks_uri", "");
				// A blank keys address is allowed; one that is given must pass secureAddress.
				if(keys.equals("")==false && secureAddress(keys)==false) return "A keys address is an https address: " + keys;
			}
		}
		return null;
	}

	static boolean hasControl(String s){
		for(int x=0; x<s.length(); x++) if(Character.isISOControl(s.charAt(x))) return true;
		return false;
	}

	static boolean isOneOf(String s, String[] list){
		for(int x=0; x<list.length; x++) if(list[x].equals(s)) return true;
		return false;
	}

	/** An https address with a real host, no user part and no backslash; plain http is allowed to this one computer only. */
	static boolean secureAddress(String u){
		String l=u.toLowerCase();
		if(u.indexOf('\\')>=0) return false;
		if((l.startsWith("https://") && authority(u.substring(8)).indexOf('@')>=0) || (l.startsWith("http://") && authority(u.substring(7)).indexOf('@')>=0)) return false;
		if(l.startsWith("https://")) return host(u.substring(8)).equals("")==false;
		if(l.startsWith("http://")) return loopback(host(u.substring(7)));
		return false;
	}

	/**
	 * Returns the text up to the first /, ? or #, or the whole string; for example, h:8080/p?q
	 * gives h:8080. Callers pass the text after the scheme's //.
	 */
	static String authority(String rest){
		int end=rest.length();
		for(int x=0; x<rest.length(); x++){
			char c=rest.charAt(x);
			if(c=='/' || c=='?' || c=='#'){end=x; break;}
		}
		return rest.substring(0, end);
	}

	static String host(String rest){
		String a=authority(rest);
		if(a.indexOf('@')>=0) a=a.substring(a.lastIndexOf('@')+1); // the host follows any user part
		// A bracketed IPv6 host keeps its brackets and drops the port, so [::1]:9 gives [::1]; a
		// missing ] gives an empty host.
		if(a.startsWith("[")){int close=a.indexOf(']'); return close<0?"":a.substring(0, close+1);}
		int colon=a.indexOf(':');
		return colon<0?a:a.substring(0, colon);
	}

	static boolean loopback(String host){
		String h=host.toLowerCase();
		// Any name ending in .localhost counts here, but loopbackParts accepts only the three
		// exact hosts.
		return h.equals("127.0.0.1") || h.equals("[::1]") || h.equals("localhost") || h.endsWith(".localhost");
	}

	/** Why a redirect address is refused, or null when it can be used. */
	public static String redirectProblem(String uri, boolean registered){
		String u=uri==null?"":uri;
		// An address over 2000 characters gets the same message as one with spaces.
		boolean spaces=u.length()>2000;
		for(int x=0; x<u.length() && spaces==false; x++) if(Character.isWhitespace(u.charAt(x)) || Character.isISOControl(u.charAt(x)) || Character.isSpaceChar(u.charAt(x))) spaces=true;
		if(spaces) return "A redirect address has no spaces: " + u;
		if(u.indexOf('#')>=0) return "A redirect address has no fragment: " + u;
		if(u.indexOf('\\')>=0) return "A redirect address has no backslash: " + u;
		int colon=u.indexOf(':');
		// colon<1 covers both a missing colon and a leading one; for example, 1abc:x fails the
		// scheme pattern.
		if(colon<1 || u.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")==false) return "A redirect address starts with its scheme, such as https://: " + u;
		String scheme=u.substring(0, colon).toLowerCase();
		if((scheme.equals("https") || scheme.equals("http")) && u.substring(colon).startsWith("://") && authority(u.substring(colon+3)).indexOf('@')>=0) return "A redirect address has no user part: " + u; // sends the browser to user@host
		if(scheme.equals("https")){
			// https needs :// and a host; for example, https:/x is refused.
			if(u.substring(colon).startsWith("://")==false || host(u.substring(colon+3)).equals("")) return u + " names no host.";
			return null;
		}
		if(scheme.equals("http")){
			if(u.substring(colon).startsWith("://")==false || loopback(host(u.substring(colon+3)))==false) return "http is only for this computer (127.0.0.1, [::1], localhost): " + u;
			return null;
		}
		// any other scheme is taken only for a registered address and only when it is not on the closed list
		if(registered==false || isOneOf(scheme, CLOSED_SCHEMES)) return u + " cannot be a redirect address.";
		return null;
	}

	/**
	 * True when a listed address equals the requested one, or both are http
	 * addresses on this computer with the same host and path, whatever the port.
	 */
	public static boolean redirectMatches(java.util.Vector listed, String requested){
		if(listed==null || requested==null) return false;
		for(int x=0; x<listed.size(); x++){
			String l=listed.elementAt(x).toString();
			// An exact match is case-sensitive for the whole address.
			if(l.equals(requested)) return true;
			String[] a=loopbackParts(l);
			if(a!=null){
				String[] b=loopbackParts(requested);
				if(b!=null && a[0].equalsIgnoreCase(b[0]) && a[1].equals(b[1])) return true;
			}
		}
		return false;
	}

	/** The host and what follows the authority of an http address on this computer; null otherwise. */
	static String[] loopbackParts(String u){
		if(u.regionMatches(true, 0, "http://", 0, 7)==false) return null;
		String rest=u.substring(7);
		String auth=authority(rest);
		String after=rest.substring(auth.length());
		String h; String port;
		// The port keeps its leading colon; for example, localhost:8080 gives host localhost and
		// port :8080.
		if(auth.startsWith("[")){int close=auth.indexOf(']'); if(close<0) return null; h=auth.substring(0, close+1); port=auth.substring(close+1);}
		else{int colon=auth.indexOf(':'); h=colon<0?auth:auth.substring(0, colon); port=colon<0?"":auth.substring(colon);}
		// The port must be a colon and 1 to 5 digits, so a bare colon or letters give null and the
		// address is matched only exactly.
		if(port.equals("")==false && port.matches(":[0-9]{1,5}")==false) return null;
		String lh=h.toLowerCase();
		// Names under .localhost are not matched loosely here, only these three hosts.
		if(!lh.equals("127.0.0.1") && !lh.equals("[::1]") && !lh.equals("localhost")) return null;
		return new String[]{h, after};
	}

	/** True when this redirect address may be sent to. */
	public boolean redirectAllowed(String requested){
		return redirectMatches(redirectUris, requested);
	}

	/** True when this client's tokens may be for that kind of resource. */
	public boolean allowsResourceKind(String kind){
		return kind!=null && resources.contains(kind);
	}

	/** The level a newly signed-in connection gets, from what it asked for and what it allows. */
	public String levelFor(String scope){
		if(level.equals("read")) return "read"; // a read-only client stays read-only whatever the scope
		java.util.Vector words=new java.util.Vector();
		String[] parts=(scope==null?"":scope.trim()).split("\\s+");
		for(int x=0; x<parts.length; x++) if(parts[x].equals("")==false) words.addElement(parts[x]);
		// api wins when both api and api:read are asked for, and a scope with neither, or an empty
		// one, gets full. For example, openid api:read gives read.
		if(words.contains("api")) return "full";
		if(words.contains("api:read")) return "read";
		return "full";
	}

	/** True when the only list is empty or covers this permission. */
	public boolean onlyAllows(String permission){
		// An empty list means no limit at all.
		if(only.size()==0) return true;
		if(permission==null) return false;
		for(int x=0; x<only.size(); x++) if(stands(only.elementAt(x).toString(), permission)) return true;
		return false;
	}

	/** A name ending in a dot stands for every permission beginning with it. */
	static boolean stands(String entry, String permission){
		// For example, entry files. covers files.read and files. itself, but not files.
		return permission.equals(entry) || (entry.endsWith(".") && permission.startsWith(entry));
	}

	/** The record as shown to a subscriber, without the secret hash. */
	public com.branevik.utils.json.JSONObject view(){
		com.branevik.utils.json.JSONObject o=new com.branevik.utils.json.JSONObject();
		o.put("id", id);
		o.put("name", name);
		o.put("enabled", enabled);
		o.put("kind", kind);
		o.put("level", level);
		o.put("only", array(only));
		o.put("resources", array(resources));
		// The raw text is shown, so a blank setting appears blank rather than as 0; refresh_days
		// below is shown the same way.
		o.put("access_minutes", record.getProperty("access_minutes", "").trim());
		o.put("jwks", jwks);
		o.put("public", isPublic);
		o.put("redirect_uris", array(redirectUris));
		o.put("consent", consent);
		o.put("who", who);
		o.put("who_roles", array(whoRoles));
		o.put("refresh", refresh);
		o.put("refresh_days", record.getProperty("refresh_days", "").trim());
		o.put("account_group", accountGroup);
		o.put("account_name", accountName);
		o.put("account_id", accountId);
		o.put("ips", ips);
		com.branevik.utils.json.JSONArray fed=new com.branevik.utils.json.JSONArray();
		for(int x=0; x<federated.size(); x++){
			java.util.Properties row=(java.util.Properties) federated.elementAt(x);
			com.branevik.utils.json.JSONObject r=new com.branevik.utils.json.JSONObject();
			r.put("issuer", row.getProperty("issuer", ""));
			r.put("subject", row.getProperty("subject", ""));
			r.put("audience", row.getProperty("audience", ""));
			r.put("jwks_uri", row.getProperty("jwks_uri", ""));
			fed.add(r);
		}
		o.put("federated", fed);
		o.put("saved_by", savedBy);
		o.put("saved_time", record.getProperty("saved_time", "").trim());
		// Only whether a secret hash exists is shown, never the hash.
		o.put("has_secret", !secretHash.equals(""));
		o.put("has_keys", !jwks.equals(""));
		return o;
	}

	static com.branevik.utils.json.JSONArray array(java.util.Vector v){
		com.branevik.utils.json.JSONArray a=new com.branevik.utils.json.JSONArray();
		// Each element becomes its toString text.
		for(int x=0; x<v.size(); x++) a.add(v.elementAt(x).toString());
		return a;
	}
	/**
	 * Set by the constructor from saved_by. view() shows saved_time from the record's text rather
	 * than savedTime.
	 */
	public final String savedBy;
	public final long savedTime;
}
