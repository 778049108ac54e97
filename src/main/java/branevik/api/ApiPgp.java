package branevik.api;

import com.branevik.client.CrushKeyStore;
import com.branevik.client.VRL;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.pgp.KeyPairInformation;

import branevik.server.ServerStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/** The server's PGP key ring (pgp_keystore_url) as the API shows it: each
 *  key by its id, the name a PGP:// path finds it by, and its display name. */
public class ApiPgp {

    static void register() {
        ApiOps.register("pgp.keys.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Vector v = all(rq);
                JSONArray items = new JSONArray();
                for (int x = 0; x < v.size(); x++) items.add(ApiMapper.generic(v.elementAt(x)));
                return ApiOps.pageOfObjects(rq, items);
            }
        });
    }

    /** The keys of the ring: id (the key id in hex), name, display_name,
     *  fingerprint, user_id, algorithm, key_size and private (whether the
     *  ring holds its secret part). No ring set gives none. */
    public static Vector all(ApiRequest rq) throws Exception {
        Vector v = new Vector();
        String url = ServerStatus.SG("pgp_keystore_url").trim();
        if (url.equals("")) return v;
        String path = url.toUpperCase().startsWith("FILE:") ? new VRL(url).getPath() : url;
        if (!new File(path).isFile()) throw new Exception("The PGP key ring " + path + " is not there.");
        CrushKeyStore ks = new CrushKeyStore();
        try (InputStream in = new FileInputStream(path)) {
            ks.loadFromStream(in, ServerStatus.thisObj.common_code.decode_pass(ServerStatus.SG("pgp_keystore_pass")));
        }
        KeyPairInformation[] keys = ks.listKeys();
        for (int x = 0; x < keys.length; x++) {
            Properties p = new Properties();
            p.put("id", keys[x].getKeyIDHex());
            p.put("name", CrushKeyStore.reference(ks, keys[x]));
            p.put("display_name", CrushKeyStore.displayName(ks, keys[x]));
            p.put("fingerprint", "" + keys[x].getFingerprint());
            p.put("user_id", keys[x].getUserID() == null ? "" : keys[x].getUserID());
            p.put("algorithm", "" + keys[x].getAlgorithm());
            p.put("key_size", "" + keys[x].getKeySize());
            p.put("private", "" + (keys[x].getSecretKeyRing() != null));
            v.addElement(p);
        }
        return v;
    }
}
