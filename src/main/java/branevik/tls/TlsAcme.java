/*
 * Builds the renewal details for a certificate path: it finds the path's certificate row, looks up
 * its ACME settings by the row's "name" and copies chosen fields into a new Properties under the
 * keys callers read; null when either lookup finds nothing.
 */
package branevik.tls;

import branevik.tls.acme.AcmeDns;
import branevik.tls.acme.AcmeSettings;

import java.util.Properties;

/** Renewal details for a place, from its free-certificate entry */
public class TlsAcme {

    public static Properties renewing(String path) {
        Properties row = TlsCertificates.rowFor(path);
        if (row == null) return null;
        Properties c = AcmeSettings.cert(row.getProperty("name", ""));
        if (c == null) return null;
        Properties o = new Properties();
        o.put("domains", c.getProperty("domains", ""));
        o.put("auto_update", c.getProperty("auto", "true"));
        o.put("before_days", c.getProperty("renew_days", ""));
        o.put("info", c.getProperty("last_run_words", ""));
        o.put("sub_item", "");
        o.put("by_hand", "" + AcmeDns.byHand(c));
        return o;
    }
}
