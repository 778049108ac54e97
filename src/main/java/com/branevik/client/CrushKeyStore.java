/*
 * Keeps a per-key display name beside a PGP key store, indexed by normalized fingerprint, and
 * persists those names as a Properties blob in the store's extra packets under META_PACKET_NAME.
 * Loading parses the blob after the superclass has read the stream, and saving writes it into the
 * extra packets before the superclass serializes. Static helpers derive a display name from a
 * key's user id, letting a stored name override it. They also build and resolve text references
 * that single out one key, adding "$$$" and the key id hex only when a name or user id alone would
 * be ambiguous.
 */
package com.branevik.client;

import com.branevik.utils.pgp.KeyPairInformation;
import com.branevik.utils.pgp.KeyStore;
import com.branevik.utils.pgp.PGPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class CrushKeyStore extends KeyStore {
    public static final String META_PACKET_NAME = "branevik.meta";
    
    /**
     * Keys are nameKey output and values are sanitized names; load replaces this map and save
     * copies it into the extra packets.
     */
    private Properties names = new Properties();
    
    public Properties getNames() {
        return names;
    }
    public String getName(String fingerprint, String default_name) {
        return names.getProperty(nameKey(fingerprint), default_name);
    }
    public void setName(String fingerprint, String name) {
        // A null or blank fingerprint normalizes to "" and is never stored.
        if (nameKey(fingerprint).equals(""))
            return;
        
        name = sanitizeName(name);
        // A name that sanitizes to empty clears the entry rather than storing a blank one.
        if (name.equals(""))
            names.remove(nameKey(fingerprint));
        else
            names.put(nameKey(fingerprint), name);
    }
    public void removeName(String fingerprint) {
        names.remove(nameKey(fingerprint));
    }
    public void importNames(KeyStore other) {
        // Entries from the other store overwrite ones with the same fingerprint, and a plain
        // KeyStore contributes nothing.
        if (other instanceof CrushKeyStore)
            names.putAll(((CrushKeyStore)other).getNames());
    }
    public void pruneNames() {
        // Rebuilds the map with only names whose fingerprint is among the listed keys, dropping
        // names of removed keys.
        KeyPairInformation[] keys = listKeys();
        Properties kept = new Properties();
        for (int x = 0; x < keys.length; x++) {
            String key = nameKey(keys[x].getFingerprint());
            if (names.containsKey(key))
                kept.put(key, names.getProperty(key));
        }
        names = kept;
    }
    
    public static String displayName(KeyStore ks, KeyPairInformation k) {
        String name = (k.getUserID() == null) ? "" : k.getUserID();
        
        if (name.indexOf(" <") >= 0)
            name = name.substring(0, name.lastIndexOf(" <"));
        else if (name.indexOf("@") >= 0 && name.indexOf(" ") >= 0 && name.indexOf(" ") < name.indexOf("@")) {
            name = name.substring(0, name.lastIndexOf("@"));
            name = name.substring(0, name.lastIndexOf(" "));
        }
        name = VRL.vrlDecode(name);
        
        // A stored name takes precedence over the one derived from the user id.
        if (ks instanceof CrushKeyStore)
            name = ((CrushKeyStore)ks).getName(""+k.getFingerprint(), name);
        
        return name.trim();
    }
    
    // A reference is a display name or user id, optionally followed by "$$$" and the key id in hex.
    public static KeyPairInformation find(KeyStore ks, String ref) {
        if (ks == null || ref == null)
            return null;
        ref = ref.trim();
        String key_id_hex = "";
        if (ref.lastIndexOf("$$$") >= 0) {
            key_id_hex = ref.substring(ref.lastIndexOf("$$$") + "$$$".length());
            ref = ref.substring(0, ref.lastIndexOf("$$$"));
        }
        
        KeyPairInformation[] keys = ks.listKeys();
        KeyPairInformation by_uid = null;
        for (int x = 0; x < keys.length; x++) {
            String uid = (keys[x].getUserID() == null) ? "" : keys[x].getUserID();
            // When a key id is given only it is compared, and the name part is ignored.
            if (!key_id_hex.equals("")) {
                if (keys[x].getKeyIDHex().equalsIgnoreCase(key_id_hex))
                    return keys[x];
            } else {
                if (by_uid == null && (uid.equalsIgnoreCase(ref) || VRL.vrlDecode(uid).equalsIgnoreCase(ref)))
                    by_uid = keys[x];
            }
        }
        // An unmatched key id gives null with no fallback to name matching.
        if (!key_id_hex.equals(""))
            return null;
        
        // A user id match is refused when another key displays the same text, since the reference
        // would be ambiguous.
        if (by_uid != null) {
            for (int x = 0; x < keys.length; x++)
                if (keys[x] != by_uid && displayName(ks, keys[x]).equalsIgnoreCase(ref))
                    return null;
            return by_uid;
        }
        
        KeyPairInformation found = null;
        for (int x = 0; x < keys.length; x++)
            if (displayName(ks, keys[x]).equalsIgnoreCase(ref)) {
                // A display name matching two keys resolves to nothing.
                if (found != null)
                    return null;
                found = keys[x];
            }
        return found;
    }
    /**
     * Builds the shortest string that find resolves back to k.
     */
    public static String reference(KeyStore ks, KeyPairInformation k) {
        KeyPairInformation[] keys = ks.listKeys();
        String name = displayName(ks, k);
        
        int same_name = 0;
        int same_uid = 0;
        for (int x = 0; x < keys.length; x++) {
            if (displayName(ks, keys[x]).equalsIgnoreCase(name))
                same_name++;
            // String.valueOf makes null user ids compare equal as "null".
            if (String.valueOf(keys[x].getUserID()).equalsIgnoreCase(String.valueOf(k.getUserID())))
                same_uid++;
        }
        
        boolean taken_as_uid = false;
        boolean uid_shown = false;
        for (int x = 0; x < keys.length; x++) {
            // The bare name is unusable if find would match it as another key's raw or decoded
            // user id, or if another key displays k's user id.
            if (keys[x] != k && (String.valueOf(keys[x].getUserID()).equalsIgnoreCase(name) || VRL.vrlDecode(String.valueOf(keys[x].getUserID())).equalsIgnoreCase(name)))
                taken_as_uid = true;
            if (keys[x] != k && displayName(ks, keys[x]).equalsIgnoreCase(String.valueOf(k.getUserID()).trim()))
                uid_shown = true;
        }
        
        if (same_name == 1 && !name.equals("") && !taken_as_uid)
            return name;
        return k.getUserID() + ((same_uid > 1 || uid_shown) ? "$$$" + k.getKeyIDHex() : "");
    }
    public static String nameKey(String fingerprint) {
        if (fingerprint == null)
            return "";
        // " AB CD " becomes "abcd", so spacing and case variants of a fingerprint share one entry.
        return fingerprint.trim().replace(" ", "").toLowerCase();
    }
    public static String sanitizeName(String name) {
        if (name == null)
            return "";
        name = name.replace('\r', ' ').replace('\n', ' ');
        // Removing "$$$" keeps a stored name from being split by find as a key id suffix.
        name = name.replace("$$$", "").trim();
        int at;
        // Every "(deleted)" is removed, in any case, with the result re-trimmed each time.
        while ((at = name.toLowerCase().indexOf("(deleted)")) >= 0)
            name = (name.substring(0, at) + name.substring(at + "(deleted)".length())).trim();
        if (name.length() > 256)
            name = name.substring(0, 256).trim();
        return name;
    }
    
    @Override
    public void loadFromStream(InputStream in, String password) throws IOException, PGPException {
        super.loadFromStream(in, password);
        // A missing packet yields an empty map, so stale names from before the load never survive.
        names = readNames((byte[])getExtraPackets().get(META_PACKET_NAME));
    }
    @Override
    public void saveToStream(OutputStream out, String password) throws IOException, PGPException {
        // Must run before the superclass writes, or the names packet would be missing or stale.
        putNames();
        super.saveToStream(out, password);
    }
    @Override
    public void saveToStream(OutputStream out) throws IOException {
        putNames();
        super.saveToStream(out);
    }
    private void putNames() throws IOException {
        // With no names the packet is removed instead of saving an empty blob.
        if (names.isEmpty())
            getExtraPackets().remove(META_PACKET_NAME);
        else {
            ByteArrayOutputStream meta = new ByteArrayOutputStream();
            names.store(meta, "BraneVik PGP key names");
            getExtraPackets().put(META_PACKET_NAME, meta.toByteArray());
        }
    }
    
    private static Properties readNames(byte[] meta) {
        Properties found = new Properties();
        if (meta == null)
            return found;
        try {
            found.load(new ByteArrayInputStream(meta));
        } catch(Exception e) {
            Common.log("SERVER", 2, "No PGP key names in keystore:" + e);
        }
        return found;
    }
}
