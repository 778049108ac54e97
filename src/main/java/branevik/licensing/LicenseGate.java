package branevik.licensing;

import com.branevik.rbac.Catalog;

import branevik.licensing.core.Feature;
import branevik.licensing.core.ProductRules;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides from the {@code license} column of {@code assets/rbac/commands.tsv} and
 * {@code assets/rbac/admin_actions.tsv} whether a CrushMFT Orchestrator may run a
 * command. A value is {@code -} (allowed), {@code mft} (CrushMFT only) or the
 * {@link Feature} id the command needs.
 */
public final class LicenseGate {

    /** Column value meaning: only CrushMFT has it. */
    public static final String MFT = "mft";

    /**
     * Null until first read; reload() sets both back to null. Two threads may both load at first
     * use, and the later map simply replaces the earlier.
     */
    private static volatile Map<String, String> commands;
    private static volatile Map<String, String> actions;

    private LicenseGate() {}

    /** The command column, read once and cached. */
    static Map<String, String> commands() {
        Map<String, String> m = commands;
        // A failed read is cached too, so the "*" map keeps refusing until reload() is called.
        if (m == null) commands = m = load("commands", "command");
        return m;
    }

    static Map<String, String> actions() {
        Map<String, String> m = actions;
        if (m == null) actions = m = load("admin_actions", "action");
        return m;
    }

    /**
     * When the file cannot be read, the map holds only {@code *} marked {@code mft},
     * so an Orchestrator refuses every command until it can.
     */
    static Map<String, String> load(String file, String keyColumn) {
        Map<String, String> m = new HashMap<String, String>();
        try (InputStream in = open(file)) {
            // Thrown so a missing file takes the same "*" path as an unreadable one.
            if (in == null) throw new Exception("assets/rbac/" + file + ".tsv not found");
            Vector rows = Catalog.read(in, file);
            for (int x = 0; x < rows.size(); x++) {
                Properties p = (Properties) rows.elementAt(x);
                // Keys are lower-cased with Locale.ROOT to match the lookups in value(). A row
                // without a license cell counts as allowed, and a later duplicate row replaces an
                // earlier one.
                m.put(p.getProperty(keyColumn, "").toLowerCase(Locale.ROOT), p.getProperty("license", "-").trim());
            }
        } catch (Exception e) {
            LicenseLog.log(0, "The license column of " + file + ".tsv could not be read"
                    + " (" + e + "): on a CrushMFT Orchestrator every command marked there is refused until it can.");
            // Rows read before the failure may stay in the map; value() checks "*" first, so they
            // are never used.
            m.put("*", MFT);
        }
        return m;
    }

    static InputStream open(String file) {
        // The context class loader first, then this class's own.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The ClassLoader path has no leading slash; the Class path needs one to be absolute
        // rather than relative to this package.
        InputStream in = cl == null ? null : cl.getResourceAsStream("assets/rbac/" + file + ".tsv");
        if (in == null) in = LicenseGate.class.getResourceAsStream("/assets/rbac/" + file + ".tsv");
        return in;
    }

    /** The column value for a command; an admin action's own row wins over the command's. Blank command: {@code -}. */
    public static String value(String command, String action) {
        // Checked before commands() so a blank command never triggers a file read.
        if (command == null || command.isEmpty()) return "-";
        Map<String, String> c = commands();
        // "*" refuses every command, even ones the file does not list.
        if (c.containsKey("*")) return MFT;
        // Only adminAction consults the action rows. An action with no row of its own falls back
        // to the adminAction command row.
        if (command.equalsIgnoreCase("adminAction") && action != null && !action.isEmpty()) {
            Map<String, String> a = actions();
            if (a.containsKey("*")) return MFT;
            String v = a.get(action.toLowerCase(Locale.ROOT));
            if (v != null) return v;
        }
        // A command the file does not list is allowed.
        String v = c.get(command.toLowerCase(Locale.ROOT));
        return v == null ? "-" : v;
    }

    /** Return the refusal text, or {@code null} when the command is allowed. */
    public static String refusal(String command, String action) {
        Entitlements e = Licensing.snapshot();
        // Non-Orchestrator servers return before value(), so they never read the files.
        if (!e.orchestrator()) return null;
        String v = value(command, action);
        if (v.equals("-")) return null;
        String msg = null;
        if (v.equals(MFT)) msg = "CrushMFT Orchestrator does not include " + command + ": it is part of CrushMFT.";
        else {
            // A value that names no feature refuses nothing here; check() lists such values.
            Feature f = Feature.of(v);
            if (f != null && !ProductRules.allows(e.product, f)) msg = Licensing.refusal(f);
        }
        if (msg != null) logOnce(command, v);
        return msg;
    }

    private static final ConcurrentHashMap<String, Long> lastLog = new ConcurrentHashMap<String, Long>();

    /** Logs a refusal at most once a minute per command. */
    static void logOnce(String command, String value) {
        long now = System.currentTimeMillis();
        Long last = lastLog.get(command);
        // Per command name, not per action. For example, refusals at 0 s and 59 s log once, and
        // another at 60 s logs again.
        if (last != null && now - last < 60000L) return;
        // Clearing everything bounds the map; afterwards each command may log once more straight
        // away.
        if (lastLog.size() > 1000) lastLog.clear();
        lastLog.put(command, now);
        LicenseLog.log(1, "Refused " + command + " on CrushMFT Orchestrator: it needs "
                + (value.equals(MFT) ? "CrushMFT" : value) + " (design 108 7.4).");
    }

    /**
     * Lists the problems in the license columns: a missing file or column, or a
     * value that is not {@code -}, {@code mft} or a feature id.
     */
    public static Vector check() {
        Vector out = new Vector();
        String[][] files = {{"commands", "command"}, {"admin_actions", "action"}};
        // Reads the files directly, so the result reflects them without reload().
        for (String[] f : files)
            try (InputStream in = open(f[0])) {
                if (in == null) { out.addElement("assets/rbac/" + f[0] + ".tsv not found"); continue; }
                Vector rows = Catalog.read(in, f[0]);
                for (int x = 0; x < rows.size(); x++) {
                    Properties p = (Properties) rows.elementAt(x);
                    String v = p.getProperty("license");
                    // Reported once per file, stopping at the first row that lacks the column.
                    if (v == null) { out.addElement(f[0] + ".tsv has no license column (design/108 7.4)"); break; }
                    // The same three forms that value() and refusal() recognise.
                    if (!(v.equals("-") || v.equals(MFT)) && Feature.of(v) == null)
                        out.addElement(f[0] + ".tsv: " + p.getProperty(f[1]) + " has license " + v
                                + ", which is not -, mft or a feature id (design/108 7.4)");
                }
            } catch (Exception e) {
                out.addElement(f[0] + ".tsv could not be read: " + e);
            }
        return out;
    }

    /** Drops the cached columns so the next lookup reads the files again. */
    static void reload() { commands = null; actions = null; }
}
