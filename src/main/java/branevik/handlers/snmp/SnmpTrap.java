package branevik.handlers.snmp;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;

import branevik.handlers.Log;
import branevik.handlers.log.SiemFormat;
import branevik.server.ServerStatus;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * SNMP trap sender: BER encoding, v2c communities and v3 USM (key localization, HMAC
 * authentication, AES-128 privacy).  It sends only; it answers no SNMP requests.
 */
public class SnmpTrap {
	// sysUpTime.0 and snmpTrapOID.0, the two varbinds a trap starts with
	public static final String DEFAULT_ROOT = "1.3.6.1.4.1.67717.27";
	static final String SYS_UPTIME = "1.3.6.1.2.1.1.3.0";
	static final String TRAP_OID = "1.3.6.1.6.3.1.1.4.1.0";

	static final long started = java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime();
	static final int boots = (int) Math.max(1, started / 1000 - 1700000000L);	// engine boots from the JVM start time, so it grows across restarts
	static final java.security.SecureRandom random = new java.security.SecureRandom();
	/**
	 * Starts below 2^30 so the counter stays positive for a long run of increments; each use still
	 * masks with 0x7FFFFFFF so a wrapped value never encodes as negative.
	 */
	static final java.util.concurrent.atomic.AtomicInteger ids = new java.util.concurrent.atomic.AtomicInteger(random.nextInt() & 0x3FFFFFFF);
	static final java.util.concurrent.atomic.AtomicLong salt = new java.util.concurrent.atomic.AtomicLong(random.nextLong());

	// BER TLVs (X.690): the whole of SNMP's wire format is this.
	static void len(java.io.ByteArrayOutputStream out, int n){
		// Short form below 128, otherwise 0x81 to 0x83 and then 1 to 3 length bytes: 200 gives 81
		// C8, 300 gives 82 01 2C. Lengths are limited to 0xFFFFFF.
		if(n < 0x80){
			out.write(n);
		}else if(n < 0x100){
			out.write(0x81); out.write(n);
		}else if(n < 0x10000){
			out.write(0x82); out.write(n >> 8); out.write(n);
		}else{
			out.write(0x83); out.write(n >> 16); out.write(n >> 8); out.write(n);
		}
	}
	static byte[] tlv(int tag, byte[] value) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(value.length + 4);
		out.write(tag);
		len(out, value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}
	static byte[] cat(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for(int x = 0; x < parts.length; x++)
			out.write(parts[x], 0, parts[x].length);
		return out.toByteArray();
	}
	static byte[] seq(byte[]... parts){ return tlv(0x30, cat(parts)); }
	static byte[] integer(long v) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// minimal two's complement, so 128 is 00 80 and -1 is FF: a receiver's signed reader and ours must agree
		int n = 8;
		// Drops a leading 00 only when the next byte's top bit is clear, and a leading FF only
		// when it is set. So 255 encodes as 00 FF and -129 as FF 7F.
		while(n > 1 && ((((int) (v >> ((n - 1) * 8))) & 0xFF) == 0 && (((int) (v >> ((n - 2) * 8))) & 0x80) == 0
					|| (((int) (v >> ((n - 1) * 8))) & 0xFF) == 0xFF && (((int) (v >> ((n - 2) * 8))) & 0x80) != 0))
			n--;
		for(int x = n - 1; x >= 0; x--)
			out.write((int) (v >> (x * 8)));
		return tlv(0x02, out.toByteArray());
	}
	/**
	 * Keeps the low 32 bits. Zero still writes one 00 byte (x == 0), and 0x80000000 needs five
	 * content bytes: 00 80 00 00 00.
	 */
	static byte[] unsigned(int tag, long v) {
		v &= 0xFFFFFFFFL;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		boolean started_ = false;
		for(int x = 3; x >= 0; x--){
			int b = (int) (v >> (x * 8)) & 0xFF;
			if(started_ || b != 0 || x == 0){
				if(!started_ && (b & 0x80) != 0)
					out.write(0);	// an unsigned is never read as negative
				started_ = true;
				out.write(b);
			}
		}
		return tlv(tag, out.toByteArray());
	}
	static byte[] octets(byte[] b){ return tlv(0x04, b); }
	static byte[] text(String s){
		try{ return octets((s == null ? "" : s).getBytes("UTF8")); }catch(Exception e){ return octets(new byte[0]); }
	}
	public static byte[] oid(String dotted) {
		String[] p = dotted.trim().split("\\.");
		if(p.length < 2) throw new IllegalArgumentException("bad OID " + dotted);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The first two arcs share one subidentifier, X*40+Y, so "1.3" becomes 0x2B. A non-numeric
		// arc or a leading dot throws NumberFormatException.
		base128(out, Long.parseLong(p[0]) * 40 + Long.parseLong(p[1]));
		for(int x = 2; x < p.length; x++)
			base128(out, Long.parseLong(p[x]));
		return tlv(0x06, out.toByteArray());
	}
	/**
	 * Big-endian 7-bit groups, with the high bit set on every byte except the last: 67717 becomes
	 * 84 91 05. Zero is a single 00.
	 */
	static void base128(java.io.ByteArrayOutputStream out, long v){
		if(v < 0) throw new IllegalArgumentException("negative OID arc");
		int n = 1;
		while((v >> (7 * n)) > 0) n++;
		for(int x = n - 1; x >= 0; x--){
			int b = (int) (v >> (7 * x)) & 0x7F;
			out.write(x > 0 ? b | 0x80 : b);
		}
	}
	static byte[] varbind(String oid, byte[] value){ return seq(oid(oid), value); }	// the value is already a TLV

	public static String root() {
		String r = ServerStatus.SG("snmp_enterprise_oid").trim();
		if(r.startsWith(".")) r = r.substring(1);
		return r.equals("") ? DEFAULT_ROOT : r;
	}
	static long pen() {
		String r = root();
		if(r.startsWith("1.3.6.1.4.1.")){
			try{ return Long.parseLong(r.substring("1.3.6.1.4.1.".length()).split("\\.")[0]); }catch(Exception e){}
		}
		// Fallback when the root is not under 1.3.6.1.4.1 or its next arc is not a number. It
		// matches DEFAULT_ROOT's arc.
		return 67717;
	}

	/** The configured engine ID in hex, or else the enterprise number with format 5 and eight bytes of a SHA-256 of the host name. */
	public static byte[] engineId() {
		String hex = ServerStatus.SG("snmp_engine_id").trim().replace(":", "").replace(" ", "");
		if(hex.toLowerCase().startsWith("0x")) hex = hex.substring(2);
		// Accepts 5 to 32 bytes, written with optional colons, spaces or 0x. Any other value falls
		// through to the derived ID and is not reported.
		if(hex.length() >= 10 && hex.length() <= 64 && hex.length() % 2 == 0 && hex.matches("[0-9a-fA-F]+")){
			byte[] b = new byte[hex.length() / 2];
			for(int x = 0; x < b.length; x++) b[x] = (byte) Integer.parseInt(hex.substring(x * 2, x * 2 + 2), 16);
			return b;
		}
		try{
			long pen = pen();
			byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(SiemFormat.host().getBytes("UTF8"));
			byte[] b = new byte[13];
			// The top bit marks the RFC 3411 style. The enterprise number fills the remaining 31
			// bits.
			b[0] = (byte) (0x80 | ((pen >> 24) & 0x7F));
			b[1] = (byte) (pen >> 16);
			b[2] = (byte) (pen >> 8);
			b[3] = (byte) pen;
			b[4] = 5;	// format 5: a digest of the host name
			System.arraycopy(h, 0, b, 5, 8);
			return b;
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}
	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for(int x = 0; x < b.length; x++){
			String s = Integer.toHexString(b[x] & 0xFF);
			if(s.length() == 1) sb.append('0');
			sb.append(s);
		}
		return sb.toString();
	}

	/** Digest, HMAC and MAC length in bytes for an auth protocol name, or null for none. */
	static String[] auth(String name) {
		String n = name == null ? "" : name.trim().toUpperCase().replace("_", "-");
		// The third entry is the truncated MAC length carried in the message. It is always shorter
		// than the full HMAC output.
		if(n.equals("MD5")) return new String[]{"MD5", "HmacMD5", "12"};
		if(n.equals("SHA") || n.equals("SHA1") || n.equals("SHA-1")) return new String[]{"SHA-1", "HmacSHA1", "12"};
		if(n.equals("SHA-224") || n.equals("SHA224")) return new String[]{"SHA-224", "HmacSHA224", "16"};
		if(n.equals("SHA-256") || n.equals("SHA256")) return new String[]{"SHA-256", "HmacSHA256", "24"};
		if(n.equals("SHA-384") || n.equals("SHA384")) return new String[]{"SHA-384", "HmacSHA384", "32"};
		if(n.equals("SHA-512") || n.equals("SHA512")) return new String[]{"SHA-512", "HmacSHA512", "48"};
		return null;
	}

	/**
	 * The 1048576-octet expansion of the password, hashed once, then bound to this engine ID.
	 * Under FIPS, SHA-1 with a password length that divides 1048576 goes to the module's SNMP KDF;
	 * anything else is computed here after Fips.inForce has been told.
	 */
	static byte[] localizedKey(String digest, String password, byte[] engine) throws Exception {
		java.security.MessageDigest md = java.security.MessageDigest.getInstance(digest);
		byte[] pw = password.getBytes("UTF8");
		// Rejected here because the expansion below takes pw.length modulo, which would divide by
		// zero.
		if(pw.length == 0)
			throw new IllegalArgumentException("empty USM password");
		if(Fips.on()){
			// Only a length that divides 2^20 exactly, such as 16 or 32 bytes, goes to the
			// module's KDF.
			if(digest.equals("SHA-1") && 1048576 % pw.length == 0)
				return Fips.module().snmpKey(pw, engine);
			Fips.inForce("snmp.auth", digest.equals("SHA-1")
					? "a USM password of " + pw.length + " bytes: its key is worked out by CrushMFT over the module's SHA-1 (16 or 32 characters keep it in the module's SNMP KDF)"
					: digest + ": its key is worked out by CrushMFT over the module's " + digest + " (the module's SNMP KDF is SHA-1 only)");
		}
		byte[] buf = new byte[64];
		int index = 0;
		// 2^20 bytes in 64-byte blocks, 16384 updates, with the password repeated cyclically
		// across block boundaries.
		for(int count = 0; count < 1048576; count += buf.length){
			for(int x = 0; x < buf.length; x++)
				buf[x] = pw[(index++) % pw.length];
			md.update(buf);
		}
		byte[] ku = md.digest();
		md.reset();
		// Kul = H(Ku || engineID || Ku). The key is tied to this engine, so changing
		// snmp_engine_id or the host name changes every key.
		md.update(ku);
		md.update(engine);
		md.update(ku);
		return md.digest();
	}

	static String pass(java.util.Properties receiver, String key) {
		String value = receiver.getProperty(key, "");
		// An empty value is returned as is and never passed to decode_pass.
		if(value.equals("")) return "";
		try{
			return ServerStatus.thisObj.common_code.decode_pass(value);
		}catch(Throwable t){
			return value;	// not decodable: use it as written
		}
	}

	static byte[] pdu(java.util.Vector varbinds) {
		byte[][] vb = new byte[varbinds.size()][];
		for(int x = 0; x < vb.length; x++)
			vb[x] = (byte[]) varbinds.elementAt(x);
		// SNMPv2-Trap: request-id, error-status, error-index, then the varbinds
		return tlv(0xA7, cat(integer(ids.incrementAndGet() & 0x7FFFFFFF), integer(0), integer(0), seq(vb)));
	}
	/** @return which trap left and to where.  Over UDP that is all anyone ever knows */
	public static String send(java.util.Properties receiver, java.util.Vector varbinds) throws Exception {
		String host = receiver.getProperty("host", "").trim();
		// Strips an IPv6 literal written as [::1] so getByName accepts it.
		if(host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		if(host.equals(""))
			throw new IllegalArgumentException("no receiver host");
		int port = 162;
		// An unparsable port silently stays 162.
		try{ port = Integer.parseInt(receiver.getProperty("port", "162").trim()); }catch(Exception e){}
		String version = receiver.getProperty("version", "v2c").trim().toLowerCase();
		byte[] msg;
		if(version.equals("v3")){
			msg = v3(receiver, pdu(varbinds));
		}else{
			String community = pass(receiver, "community_pass").equals("") ? "public" : pass(receiver, "community_pass");
			// Any version other than "v3" is sent as v2c, whose version field is 1.
			msg = seq(integer(1), text(community), pdu(varbinds));
		}
		java.net.InetAddress addr = java.net.InetAddress.getByName(host);
		java.net.DatagramSocket s = new java.net.DatagramSocket();
		try{
			s.send(new java.net.DatagramPacket(msg, msg.length, addr, port));
		}finally{
			// Closed even when send throws, so no socket is left open.
			s.close();
		}
		return version + " trap of " + msg.length + " bytes sent to " + addr.getHostAddress() + ":" + port
				+ (version.equals("v3") ? " (engine ID " + hex(engineId()) + ", user " + receiver.getProperty("user", "") + ")" : "");
	}

	static byte[] v3(java.util.Properties receiver, byte[] pdu) throws Exception {
		byte[] engine = engineId();
		String user = receiver.getProperty("user", "").trim();
		if(user.equals(""))
			throw new IllegalArgumentException("SNMPv3 needs a user name");
		String[] authInfo = auth(receiver.getProperty("auth_protocol", "none"));
		if(Fips.on()){
			String about = "receiver " + receiver.getProperty("host", "").trim() + ":" + receiver.getProperty("port", "162").trim() + ", user " + user;
			// under FIPS: no MD5 authentication, and no privacy other than AES
			if(authInfo != null && authInfo[0].equals("MD5"))
				Fips.refuse("snmp.auth", about);
			String pp = receiver.getProperty("priv_protocol", "none").trim().toUpperCase();
			if(!(pp.equals("") || pp.equals("NONE") || pp.startsWith("AES")))
				Fips.refuse("snmp.priv", about + ", " + pp);
		}
		// Privacy requires authentication. An AES priv_protocol without an auth protocol sends an
		// unencrypted, unauthenticated message.
		boolean priv = authInfo != null && receiver.getProperty("priv_protocol", "none").trim().toUpperCase().startsWith("AES");
		int time = (int) ((System.currentTimeMillis() - started) / 1000);
		// Each trap repeats the 2^20-byte expansion, and repeats it again for privacy.
		byte[] key = authInfo == null ? null : localizedKey(authInfo[0], pass(receiver, "auth_pass"), engine);
		int mac_len = authInfo == null ? 0 : Integer.parseInt(authInfo[2]);
		// A random placeholder of the MAC's length: found again in the finished message, zeroed, and then
		// overwritten with the MAC computed over the whole message.
		byte[] marker = new byte[mac_len];
		random.nextBytes(marker);
		byte[] priv_params = new byte[0];
		byte[] scoped = seq(octets(engine), octets(new byte[0]), pdu);	// contextEngineID, empty contextName, PDU
		byte[] data = scoped;
		if(priv){
			// The privacy key is localized with the authentication protocol's digest.
			byte[] pkey = localizedKey(authInfo[0], pass(receiver, "priv_pass"), engine);
			// the privacy parameters are a counter of our own; the IV is boots, time, then those parameters
			long sv = salt.incrementAndGet();
			priv_params = new byte[8];
			for(int x = 0; x < 8; x++) priv_params[x] = (byte) (sv >> (56 - x * 8));
			byte[] iv = new byte[16];
			// IV layout is boots(4) | time(4) | priv_params(8). The salt counter keeps the IV from
			// repeating within the same second.
			iv[0] = (byte) (boots >> 24); iv[1] = (byte) (boots >> 16); iv[2] = (byte) (boots >> 8); iv[3] = (byte) boots;
			iv[4] = (byte) (time >> 24); iv[5] = (byte) (time >> 16); iv[6] = (byte) (time >> 8); iv[7] = (byte) time;
			System.arraycopy(priv_params, 0, iv, 8, 8);
			// AES-128 whatever size was asked for: the first 16 bytes of the localized key
			byte[] k16 = new byte[16];
			System.arraycopy(pkey, 0, k16, 0, 16);
			Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k16, "AES"), new IvParameterSpec(iv));
			// Encryption happens before the MAC, so the MAC covers the ciphertext.
			data = octets(c.doFinal(scoped));
		}
		byte[] usm = seq(octets(engine), integer(boots), integer(time), text(user), octets(marker), octets(priv_params));
		int flags = (authInfo != null ? 0x01 : 0) | (priv ? 0x02 : 0);	// auth and priv; reportable stays unset
		// 65507 is the largest UDP payload over IPv4 (65535 - 8 - 20). The final 3 selects the USM
		// security model.
		byte[] header = seq(integer(ids.incrementAndGet() & 0x7FFFFFFF), integer(65507), octets(new byte[]{ (byte) flags }), integer(3));
		byte[] msg = seq(integer(3), header, octets(usm), data);
		if(authInfo != null){
			// indexOf returns the first match. The marker's random bytes are what let it land on
			// the authentication parameters field. Without auth, mac_len is 0 and the field is an
			// empty string.
			int at = indexOf(msg, marker);
			if(at < 0) throw new IllegalStateException("authentication parameters not found");
			for(int x = 0; x < mac_len; x++) msg[at + x] = 0;
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance(authInfo[1]);
			mac.init(new javax.crypto.spec.SecretKeySpec(key, authInfo[1]));
			// The HMAC is taken over the whole message with the field zeroed, then truncated to
			// mac_len in place. Encoded lengths do not change.
			byte[] full = mac.doFinal(msg);
			System.arraycopy(full, 0, msg, at, mac_len);
		}
		return msg;
	}
	static int indexOf(byte[] hay, byte[] needle) {
		outer: for(int x = 0; x + needle.length <= hay.length; x++){
			for(int i = 0; i < needle.length; i++)
				if(hay[x + i] != needle[i]) continue outer;
			return x;
		}
		return -1;
	}

	/** The varbinds done once: the preferences Test sends exactly what the alerts send */
	public static java.util.Vector alertVarbinds(String type, String subject, String message, String user, String ip, String action, String severity) {
		String root = root();
		java.util.Vector v = new java.util.Vector();
		// unsigned keeps 32 bits, so uptime wraps after about 497 days.
		v.addElement(varbind(SYS_UPTIME, unsigned(67, (System.currentTimeMillis() - started) / 10)));	// TimeTicks, in hundredths
		v.addElement(varbind(TRAP_OID, oid(root + ".0.1")));
		v.addElement(varbind(root + ".1.1", text(type)));
		// clip counts chars, not bytes. The UTF-8 value can be longer than 512 bytes.
		v.addElement(varbind(root + ".1.2", text(clip(subject, 512))));
		v.addElement(varbind(root + ".1.3", text(clip(message, 2048))));
		v.addElement(varbind(root + ".1.4", text(SiemFormat.host())));
		v.addElement(varbind(root + ".1.5", text(user)));
		v.addElement(varbind(root + ".1.6", text(ip)));
		v.addElement(varbind(root + ".1.7", text(action)));
		v.addElement(varbind(root + ".1.8", text(severity)));
		// A new formatter each call, because SimpleDateFormat is not thread-safe.
		java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
		iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		v.addElement(varbind(root + ".1.9", text(iso.format(new java.util.Date()))));
		return v;
	}
	static String clip(String s, int max){ return s == null ? "" : (s.length() > max ? s.substring(0, max) : s); }

	/** Sends to every enabled receiver from a worker thread, so a slow or failing receiver does not hold up the caller */
	public static void sendAlert(final String type, final String subject, final String body, final String user, final String ip, final String action) {
		final java.util.Vector receivers = ServerStatus.VG("snmp_receivers");
		if(receivers == null || receivers.size() == 0) return;
		if(!branevik.licensing.Licensing.has(branevik.licensing.core.Feature.MONITORING)){
			branevik.licensing.Licensing.refused(branevik.licensing.core.Feature.MONITORING, "SNMP traps");
			return;
		}
		try{
			com.branevik.client.Worker.startWorker(new Runnable(){
				public void run(){
					// The vector is read when the worker runs, not when the alert was raised.
					for(int x = 0; x < receivers.size(); x++){
						if(!(receivers.elementAt(x) instanceof java.util.Properties)) continue;
						java.util.Properties receiver = (java.util.Properties) receivers.elementAt(x);
						// A receiver without an "enabled" key counts as enabled.
						if(!receiver.getProperty("enabled", "true").equals("true") || receiver.getProperty("host", "").trim().equals(""))
							continue;
						// Each receiver has its own try, so one failure does not stop the rest.
						try{
							String result = send(receiver, alertVarbinds(type, subject, body, user, ip, action, "warning"));
							Log.log("ALERT", 1, "SNMP " + result);
							branevik.server.metrics.Metrics.inc("crushmft_snmp_traps_total", "SNMP traps sent for alerts, by result.", new String[]{"result", "sent"});
						}catch(Throwable t){
							Log.log("ALERT", 0, "SNMP trap to " + receiver.getProperty("host", "") + ":" + receiver.getProperty("port", "162")
									+ " failed: " + (t instanceof FipsException ? t.getMessage() : "" + t));
							branevik.server.metrics.Metrics.inc("crushmft_snmp_traps_total", "SNMP traps sent for alerts, by result.", new String[]{"result", "failed"});
						}
					}
				}
			}, "SNMP trap:" + type);
		}catch(Throwable t){
			// Reached only when the worker cannot be started. Nothing is sent to any receiver.
			Log.log("ALERT", 0, "SNMP trap not sent: " + t);
		}
	}

	/**
	 * SUCCESS: or FAILURE: followed by the detail.  UDP can leave this host but can say nothing
	 * about arriving, so SUCCESS means the datagram went, and that is all it ever means.
	 */
	public static String test(java.util.Properties receiver) {
		if(!branevik.licensing.Licensing.has(branevik.licensing.core.Feature.MONITORING))
			return "FAILURE: " + branevik.licensing.Licensing.refused(branevik.licensing.core.Feature.MONITORING, "SNMP traps");
		try{
			String result = send(receiver, alertVarbinds("SNMP Test", "Test trap from " + SiemFormat.product(),
					"This is a test trap from Preferences, Alerts.", "", "", "test", "info"));
			return "SUCCESS: " + result + ". UDP cannot confirm delivery: check the receiver.";
		}catch(Throwable t){
			return "FAILURE: " + (t instanceof FipsException ? t.getMessage() : "" + t);
		}
	}
}
