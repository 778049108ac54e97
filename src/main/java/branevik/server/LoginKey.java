package branevik.server;

import com.branevik.client.File_S;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/*
 * Asymmetric login-key crypto.
 *
 * This server holds RSA private keys, shares them with the rest of the
 * cluster, and advertises the public half of the oldest one. Clients encrypt
 * login fields to that public key, so only a node holding the private key
 * can open them.
 *
 * Wire format, one value per field:
 *
 *   v1.<key_id>.<enc_key>.<iv>.<ct>
 *
 *   <enc_key>  RSA-OAEP(SHA-256, MGF1-SHA-256) of an AES key
 *   <iv>       GCM nonce
 *   <ct>       AES-GCM of "<timestamp_ms>:<plaintext>", AAD = field name
 *
 * The RSA can only carry 190 bytes, so it wraps a symmetric key and GCM
 * carries the actual value. The timestamp inside the ciphertext limits
 * replays; the AAD stops values being moved between fields. See decrypt().
 */
public class LoginKey
{
	/** A request older than this is refused, whatever else its crypto says. */
	static final long max_age = 5 * 60 * 1000;

	/** key_id as it appears on the wire, in the key file name, and in logs. */
	static final String alias_pattern = "[0-9]{17}-[0-9a-f]{12}";

	/** private halves, keyed by key_id. sync on the class. */
	static Properties keys = null;
	/** current_alias is the key_id in keys whose public half we advertise. */
	static String current_alias = "";
	static String current_public_key = "";
	/** Whether the key set has been sent to the cluster. */
	static boolean announced = false;
	static long last_pull = 0;

	static String folder()
	{
		return ConfigFolder.path() + "login_key/";
	}

	/** Everything that can fail happens inside, so the caller does not have to care. */
	public static void reconcile()
	{
		// A remote job broker node never creates, loads or announces login keys.
		if (System.getProperty("crushmft.remote_job_broker", "false").equals("true"))
			return;
		try
		{
			ensureKey();
			if (!announced)
				announce();
		}
		catch (Exception e)
		{
			Log.log("SERVER", 0, e);
		}
	}

	/** The wire response for a client that asks for the current login key. */
	public static String getLoginKeyResponse()
		throws Exception
	{
		// The key is ensured under the class lock so the advertised kid and public key always
		// belong to the same key.
		String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \r\n";
		synchronized (LoginKey.class)
		{
			ensureKey();
			response += "<loginKey><kid>" + current_alias + "</kid>" +
							"<key>" + current_public_key + "</key>" +
							"<ts>" + System.currentTimeMillis() + "</ts></loginKey>";
		}
		// announce() takes the lock itself, so it runs after this block is left.
		if (!announced)
			announce();
		return response;
	}

	/**
	 * Decrypts the encrypted request fields, in place. The encrypted form of a
	 * field arrives as <name>_enc; it is removed and whatever decrypts lands
	 * in <name>.
	 *
	 * A field that fails to decrypt is blanked rather than left in place.
	 */
	public static void decryptFields(Properties request, String[] fields)
	{
		for (int x = 0; x < fields.length; x++)
		{
			// The encrypted form is removed before decrypting, so it never stays in the request,
			// even when decryption fails.
			String enc = (String)request.remove(fields[x] + "_enc");
			if (enc == null)
				continue;
			try
			{
				request.put(fields[x], decrypt(fields[x], enc));
			}
			catch (Exception e)
			{
				// A rejected field is set to "" so it cannot keep any plaintext value the request
				// already carried under that name.
				request.put(fields[x], "");
				Log.log("SERVER", 1, "Encrypted " + fields[x] + " rejected: " + e);
			}
		}
	}

	/**
	 * The gossip seam, receive side, for branevik.login_key.update.
	 * <i>incoming</i> is key_id => PKCS#8 DER private key.
	 *
	 * Unknown keys are adopted once their name matches their bytes; a key
	 * already held is never overwritten. The key set is announced back when
	 * something was adopted or when this node holds keys the sender lacks.
	 */
	public static void receive(Properties incoming)
	{
		boolean tell = false;
		synchronized (LoginKey.class)
		{
			load();
			Enumeration e = incoming.keys();
			while (e.hasMoreElements())
			{
				String alias = e.nextElement().toString();
				// A held key wins over the incoming bytes under the same name.
				if (keys.containsKey(alias))
					continue; // never overwrite a private key we already hold
				try
				{
					// The alias becomes a file name in store(), so only digits, lowercase hex and
					// one hyphen are let through.
					if (!alias.matches(alias_pattern))
						throw new Exception("not a login key name");
					// toPrivateKey() refuses bytes whose public-key fingerprint does not match the
					// alias suffix.
					store(alias, toPrivateKey(alias, (byte[])incoming.get(alias)));
					Log.log("SERVER", 1, "Login key " + alias + " received from the cluster.");
					tell = true;
				}
				catch (Exception e2)
				{
					Log.log("SERVER", 0, "Login key from the cluster refused: " + e2);
				}
			}
			// the sender lacks some of our keys, so send them back.
			e = keys.keys();
			// Any key held here but absent from the incoming set makes this node announce its full
			// set back.
			while (e.hasMoreElements()) 
			{
				if (!incoming.containsKey(e.nextElement()))
					tell = true;
			}
			// An adopted key may have a lower key_id than the current one, so the advertised key
			// can change here.
			pickCurrent();
		}
		if (tell)
			announce();
	}

	/** v1.<key_id>.<enc_key>.<iv>.<ct> => the caller's plaintext. */
	static String decrypt(String field, String enc)
		throws Exception
	{
		// Base64url never contains '.', so a well-formed value splits into exactly five parts.
		String[] parts = enc.split("\\.");
		// anything but the v1 format is refused.
		if (parts.length != 5 || !parts[0].equals("v1"))
			throw new Exception("unknown format");
		load();
		PrivateKey key = (PrivateKey)keys.get(parts[1]);
		if (key == null)
		{ // Re-announce our keys to the cluster, at most once a minute.
			// An unknown key_id triggers at most one announce per 60000 ms, however many requests
			// carry it.
			if ((System.currentTimeMillis() - last_pull) > (60 * 1000))
			{
				last_pull = System.currentTimeMillis();
				announce();
			}
			throw new Exception("unknown key");
		}
		Base64.Decoder b64 = Base64.getUrlDecoder();
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
		rsa.init(Cipher.DECRYPT_MODE, key,
			new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		SecretKeySpec aes_key = new SecretKeySpec(rsa.doFinal(b64.decode(parts[2])), "AES");
		Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
		// A 128-bit GCM tag; a wrong field name, nonce or ciphertext makes doFinal throw.
		gcm.init(Cipher.DECRYPT_MODE, aes_key, new GCMParameterSpec(128, b64.decode(parts[3])));
		// The field name is bound as AAD, so a value moved from a different field fails.
		gcm.updateAAD(field.getBytes("UTF8"));
		String plain = new String(gcm.doFinal(b64.decode(parts[4])), "UTF8");
		// Only the first colon splits, so "<ms>:a:b" yields "a:b"; the plaintext itself may
		// contain colons.
		int colon = plain.indexOf(':');
		// Refuse values whose timestamp is more than max_age away from now.
		if (colon < 1 || !plain.substring(0, colon).matches("[0-9]{1,18}"))
			throw new Exception("no timestamp");
		// The difference is taken both ways: a timestamp more than 300000 ms ahead of this clock
		// is refused too. At most 18 digits keep Long.parseLong within range.
		if (Math.abs(System.currentTimeMillis() - Long.parseLong(plain.substring(0, colon))) > max_age)
			throw new Exception("expired");
		return plain.substring(colon + 1);
	}

	/** Loads any private keys in login_key/ */
	synchronized static void load()
	{
		// The folder is read once per process; keys added later reach the map through store().
		if (keys != null)
			return;
		keys = new Properties();
		File[] files = new File_S(folder()).listFiles();
		for (int x = 0; files != null && x < files.length; x++)
		{
			// Leftover ".key.tmp" files do not end in ".key" and are skipped.
			String alias = files[x].getName().endsWith(".key") ? files[x].getName().substring(0, files[x].getName().length() - 4) : "";
			if (!alias.matches(alias_pattern))
				continue;
			try
			{
				byte[] bytes = new byte[(int)files[x].length()];
				DataInputStream in = new DataInputStream(new FileInputStream(files[x]));
				try
				{
					in.readFully(bytes);
				}
				finally
				{
					in.close();
				}
				// A file whose name does not match its key bytes is skipped, not loaded.
				keys.put(alias, toPrivateKey(alias, bytes));
			}
			catch (Exception e)
			{
				Log.log("SERVER", 0, "Login key " + files[x].getPath() + " skipped: " + e);
			}
		}
		pickCurrent();
	}

	/** Creates a key if there is none yet. */
	synchronized static void ensureKey()
		throws Exception
	{
		load();
		// A key is only generated when this node holds none at all.
		if (keys.size() > 0)
			return;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048, new SecureRandom());
		KeyPair pair = kpg.generateKeyPair();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The alias is 17 UTC digits, a hyphen, then 12 hex chars of the public-key fingerprint,
		// so it matches alias_pattern. UTC keeps nodes in different zones ordering key_ids the
		// same way.
		String alias = sdf.format(new Date()) + "-" + fingerprint(pair.getPublic().getEncoded());
		store(alias, pair.getPrivate());
		pickCurrent();
		Log.log("SERVER", 1, "Login key " + alias + " generated.");
	}

	static void announce()
	{
		Properties all = new Properties();
		synchronized (LoginKey.class)
		{
			load();
			Enumeration e = keys.keys();
			while (e.hasMoreElements())
			{
				String alias = e.nextElement().toString();
				// PKCS#8 DER bytes, the form receive() expects.
				all.put(alias, ((PrivateKey)keys.get(alias)).getEncoded());
			}
		}
		// announced is set only when the send succeeds, so reconcile() and getLoginKeyResponse()
		// retry otherwise.
		if (SharedSessionReplicated.send(Common.makeBoundary(), "branevik.login_key.update", "info", all))
			announced = true;
	}

	static void store(String alias, PrivateKey key)
	{
		// The key is held in memory first, so a failed save still leaves it usable until restart.
		keys.put(alias, key);
		try
		{
			new File_S(folder()).mkdirs();
			// The bytes are written to a .tmp name and renamed, so load() never reads a
			// half-written .key file.
			File_S temp = new File_S(folder() + alias + ".key.tmp");
			FileOutputStream out = new FileOutputStream(temp);
			try
			{
				// The file mode is restricted before any key bytes are written.
				com.branevik.client.Common.restrictFileMode(temp.getPath(), null);
				out.write(key.getEncoded());
			}
			finally
			{
				out.close();
			}
			if (!temp.renameTo(new File_S(folder() + alias + ".key")))
			{
				temp.delete();
				throw new Exception("could not move it into place");
			}
		}
		catch (Exception e)
		{
			Log.log("SERVER", 0, "Login key " + alias + " could not be saved and lasts until restart: " + e);
		}
	}

	/** The lowest key_id. Every node holding the same keys picks the same one. */
	static void pickCurrent()
	{
		// key_ids are fixed length and begin with a UTC timestamp, so the lowest string is the
		// oldest key.
		String oldest = "";
		Enumeration e = keys.keys();
		while (e.hasMoreElements())
		{
			String alias = e.nextElement().toString();
			if (oldest.equals("") || alias.compareTo(oldest) < 0)
				oldest = alias;
		}
		try
		{
			// If deriving the public key fails, neither field changes and the previous pair stays
			// advertised.
			current_public_key = oldest.equals("") ? "" : Base64.getEncoder().encodeToString(publicKey((PrivateKey)keys.get(oldest)));
			current_alias = oldest;
		}
		catch (Exception ee)
		{
			Log.log("SERVER", 0, ee);
		}
	}

	/** Confirms the name actually owns the bytes it came with. */
	static PrivateKey toPrivateKey(String alias, byte[] pkcs8)
		throws Exception
	{
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		// The alias must end with "-" plus the 12-hex fingerprint of the public key rebuilt from
		// these bytes.
		if (!alias.endsWith("-" + fingerprint(publicKey(key))))
			throw new Exception(alias + " is not the name of this key");
		return key;
	}

	static byte[] publicKey(PrivateKey key)
		throws Exception
	{
		// Only CRT-form RSA keys carry the public exponent; any other key throws here and is
		// refused by the callers.
		RSAPrivateCrtKey crt = (RSAPrivateCrtKey)key;
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent())).getEncoded();
	}

	static String fingerprint(byte[] spki)
		throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(spki);
		String hex = "";
		// Six bytes give twelve hex chars; for example, 0x0a then 0xff start the result with
		// "0aff".
		for (int x = 0; x < 6; x++)
			hex += String.format("%02x", hash[x] & 0xff);
		return hex;
	}
}
