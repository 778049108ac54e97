package branevik.rbac;

import com.branevik.rbac.Catalog;

import branevik.ai.AiCommands;
import branevik.cluster.ClusterCommands;
import branevik.gateway.GatewayCommands;
import branevik.handlers.Log;
import branevik.oauth.OAuthCommands;
import branevik.reports.ReportCommands;
import branevik.server.PasskeyCommands;
import branevik.server.SecondFactorSetup;
import branevik.server.StepUpCommands;
import branevik.tls.TlsCommands;
import branevik.watch.WatchCommands;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

/** Start-up check of the RBAC catalog against the code.

    Checks that every command in the catalog is handled by a dispatcher, that
    every adminAction in the catalog is in AdminControls, and that every
    pattern a "Confirm it's you" area names still matches a permission the
    catalog declares.  Whatever has drifted is written to the log.

    It learns the commands two ways: by reading the UTF-8 constants out of the
    dispatchers' .class files, and by asking handles() of each dispatcher that
    has one. */
public class SelfTest {

    /**
     * Never throws: any failure, including an unknown constant pool tag, is caught below and
     * logged as a failed self-test.
     */
    public static void run() {
        try {
            Catalog c = Catalog.get();
            // A catalog that failed to load has nothing to compare.
            if (c.error != null) return;
            HashSet ajax = strings("branevik/server/ServerSessionAJAX.class");
            HashSet admin = strings("branevik/server/AdminControls.class");
            HashSet as2 = strings("branevik/server/as2v2/As2V2Admin.class");
            HashSet as4 = strings("branevik/server/as4/As4Admin.class");
            // Without the two main dispatchers every command would be reported stale, so the check
            // is skipped instead. An empty AS2 or AS4 set only means those prefixed commands fall
            // through to the later tests.
            if (ajax.size() == 0 || admin.size() == 0) return; // nothing to read
            int stale = 0;
            Enumeration e = c.commands.elements();
            while (e.hasMoreElements()) {
                Catalog.Command cmd = (Catalog.Command)e.nextElement();
                // Dispatchers with handles() are asked first, so their command names need not
                // appear as string constants.
                if (RbacCommands.handles(cmd.name) || ReportCommands.handles(cmd.name) || ClusterCommands.handles(cmd.name) || AiCommands.handles(cmd.name) || WatchCommands.handles(cmd.name) || TlsCommands.handles(cmd.name) || GatewayCommands.handles(cmd.name) || PasskeyCommands.handles(cmd.name) || SecondFactorSetup.handles(cmd.name) || OAuthCommands.handles(cmd.name) || StepUpCommands.handles(cmd.name)) continue;
                if (cmd.name.startsWith("as2v2_") && as2.contains(cmd.name)) continue;
                if (cmd.name.startsWith("as4_") && as4.contains(cmd.name)) continue;
                if (ajax.contains(cmd.name) || admin.contains(cmd.name) || (cmd.name.equals("register") && ajax.contains("register"))) continue;
                Log.log("SERVER", 0, "RBAC self-test: command " + cmd.name + " is in the catalog but not in the dispatcher.");
                stale++;
            }
            e = c.adminActions.elements();
            while (e.hasMoreElements()) {
                Catalog.Command cmd = (Catalog.Command)e.nextElement();
                if (!admin.contains(cmd.name)) {
                    Log.log("SERVER", 0, "RBAC self-test: adminAction " + cmd.name + " is in the catalog but not in AdminControls.");
                    stale++;
                }
            }
            // the "Confirm it's you" areas name permissions by pattern; a pattern that matches nothing guards nothing
            Vector areas = StepUp.areas();
            Vector known = c.permissionNames();
            for (int x = 0; x < areas.size(); x++) {
                StepUp.Area area = (StepUp.Area)areas.elementAt(x);
                // Exclude patterns are checked too, since one that matches nothing excludes
                // nothing.
                Vector all = new Vector(area.include); all.addAll(area.exclude);
                for (int y = 0; y < all.size(); y++) {
                    String pat = all.elementAt(y).toString();
                    boolean found = false;
                    // Stops at the first declared permission the pattern matches.
                    for (int z = 0; z < known.size() && !found; z++) found = StepUp.matches(pat, known.elementAt(z).toString());
                    if (!found) {
                        Log.log("SERVER", 0, "RBAC self-test: the \"Confirm it's you\" area " + area.id + " names " + pat + ", which is not in the catalog.");
                        stale++;
                    }
                }
            }
            Log.log("SERVER", 0, "RBAC self-test: " + c.commands.size() + " commands, " + c.adminActions.size() + " admin actions, " + areas.size() + " step-up areas, " + stale + " stale.");
        } catch (Throwable t) {
            Log.log("SERVER", 0, "RBAC self-test failed: " + t);
        }
    }

    /** The UTF-8 entries of a class file's constant pool (tag 1). */
    public static HashSet strings(String resource) throws Exception {
        HashSet set = new HashSet();
        // A missing resource yields an empty set, which run() reads as nothing to check.
        InputStream raw = SelfTest.class.getClassLoader().getResourceAsStream(resource);
        if (raw == null) return set;
        DataInputStream in = new DataInputStream(raw);
        try {
            if (in.readInt() != 0xcafebabe) return set;
            in.readUnsignedShort(); // minor
            in.readUnsignedShort(); // major
            int count = in.readUnsignedShort();
            // Pool indexes run from 1 to count-1. Every entry must be skipped by its exact size,
            // so one unrecognised tag leaves the rest unreadable and is thrown.
            for (int x = 1; x < count; x++) {
                int tag = in.readUnsignedByte();
                // readUTF reads the two-byte length and modified UTF-8 that tag 1 entries use.
                if (tag == 1)
                    set.add(in.readUTF());
                else if (tag == 3 || tag == 4)
                    in.skipBytes(4);
                else if (tag == 5 || tag == 6) {
                    in.skipBytes(8);
                    x++; // long and double take two slots
                } else if (tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20)
                    in.skipBytes(2);
                else if (tag == 9 || tag == 10 || tag == 11 || tag == 12 || tag == 17 || tag == 18)
                    in.skipBytes(4);
                else if (tag == 15)
                    in.skipBytes(3);
                else
                    throw new Exception("unknown constant pool tag " + tag + " in " + resource);
            }
        } finally {
            in.close();
        }
        return set;
    }
}
