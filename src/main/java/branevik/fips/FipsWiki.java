package branevik.fips;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsRestriction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generates the "What FIPS mode changes" wiki page from the FIPS catalog, one heading per catalog
 * id.
 *
 *   java -cp CrushMFT.jar branevik.fips.FipsWiki changes < file>|-
 */
public class FipsWiki {

    public static final String PAGE = "FIPS-Mode-Changes";
    public static final String MAIN_PAGE = "FIPS-Mode";

    /** The reading order, area by area: catalog area and its heading. */
    static final String[][] AREAS = {
            { "ports", "Ports" },
            { "encryption", "Encryption, key stores and stored secrets" },
            { "users", "Users and their connections" },
            { "pgp", "PGP" },
            { "jobs", "Jobs, AS2 and CMS" },
            { "plugins", "Plugins and single sign-on" },
            { "alerts", "Alerts (SNMP)" },
            { "mail", "Mail" },
            { "kerberos", "Kerberos" },
            { "links", "DMZ, cluster and job engines" },
            { "server", "The server and the command line" }
    };

    static final Map<String, String> EFFECT = new LinkedHashMap<String, String>();
    static {
        EFFECT.put("off", "Off");
        EFFECT.put("forced", "Set by FIPS mode");
        EFFECT.put("limited", "Limited");
        EFFECT.put("notice", "Works, worth knowing");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !args[0].equals("changes")) {
            System.err.println("usage: java -cp CrushMFT.jar branevik.fips.FipsWiki changes < file>|-");
            System.exit(2);
        }
        String md = changes(FipsCatalog.load());
        if (args[1].equals("-")) {
            System.out.print(md);
        } else {
            File f = new File(args[1]);
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(md.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The heading id a wiki renderer gives this text: lowercase, spaces to hyphens, and anything
     *  but letters, digits, marks, letter numbers, '-' and '_' dropped. A heading that leaves
     *  nothing becomes "section". */
    public static String anchor(String text) {
        StringBuilder b = new StringBuilder(text.length());
        String lower = text.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); ) {
            int cp = lower.codePointAt(i);
            i += Character.charCount(cp);
            int t = Character.getType(cp);
            if (cp == ' ')
                b.append('-');
            else if (cp == '-' || cp == '_' || Character.isLetterOrDigit(cp)
                    || t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK
                    || t == Character.COMBINING_SPACING_MARK || t == Character.LETTER_NUMBER)
                b.appendCodePoint(cp);
        }
        return b.length() == 0 ? "section" : b.toString();
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ("\\`*_[]<>|".indexOf(c) >= 0)
                b.append('\\');
            b.append(c);
        }
        return b.toString();
    }

    static String code(String s) {
        return "`" + s.replace("`", "") + "`";
    }

    /** The whole page: an overview table linking every item, then one section per area with a
     *  heading for each of its items. */
    public static String changes(List<FipsRestriction> rows) {
        String nl = "\n";
        StringBuilder sb = new StringBuilder();
        sb.append("# What FIPS mode changes").append(nl).append(nl);
        sb.append("<!-- Generated from CrushMFT's FIPS catalog (src/assets/fips/restrictions.tsv) by branevik.fips.FipsWiki. Do not edit this page: every build uploads it again. -->")
                .append(nl).append(nl);
        sb.append("Everything CrushMFT 27 turns off, limits, sets or wants you to know about when it runs in FIPS 140-3 mode (the launch parameter `-Dcrushmft.fips=true`), one heading per item. ").append(
                "This page is made from the same list the server refuses with, so the reason you read here is the reason the server gives. ").append(
                "What FIPS mode is, how to turn it on and what it does not change: [FIPS mode](").append(MAIN_PAGE).append(".md).").append(nl).append(nl);
        sb.append("- A control that FIPS mode locks on the admin pages has a **What FIPS mode changes** link to its heading here.").append(nl);
        sb.append("- `java -jar CrushMFT.jar -FIPS_CHECK` names each item it finds on your server by the catalog id under its heading.").append(nl);
        sb.append("- **Off**: it does not work in FIPS mode. **Set by FIPS mode**: it runs with the value shown, whatever is stored. **Limited**: only the values shown. **Works, worth knowing**: nothing is turned off. ").append(
                "Stored settings are never changed: start without the launch parameter and they are as they were.").append(nl).append(nl);

        // Order follows the areas, not the file: within an area, the file's order. Rows of no
        // known area come last.
        List<FipsRestriction> ordered = new ArrayList<FipsRestriction>();
        for (String[] area : AREAS)
            for (FipsRestriction r : rows)
                if (r.area.equals(area[0]))
                    ordered.add(r);
        for (FipsRestriction r : rows)
            if (!ordered.contains(r))
                ordered.add(r);

        // The fragment each catalog id's heading gets. One ledger, spent by every heading in page
        // order, so repeated heading texts get "-1", "-2" suffixes as a renderer gives them. The
        // page's own headings are spent first.
        Map<String, Integer> used = new HashMap<String, Integer>();
        Map<String, String> ids = new LinkedHashMap<String, String>();
        take(used, "What FIPS mode changes");
        take(used, "All items");
        for (String[] area : AREAS) {
            boolean any = false;
            for (FipsRestriction r : ordered)
                if (r.area.equals(area[0]))
                    any = true;
            if (any) {
                take(used, area[1]);
                for (FipsRestriction r : ordered)
                    if (r.area.equals(area[0]))
                        ids.put(r.id, take(used, r.title));
            }
        }
        List<FipsRestriction> rest = new ArrayList<FipsRestriction>();
        for (FipsRestriction r : ordered)
            if (!ids.containsKey(r.id))
                rest.add(r);
        if (!rest.isEmpty())
            take(used, "Other items");
        for (FipsRestriction r : rest)
            ids.put(r.id, take(used, r.title));

        // Overview table, then one section per area, then one for rows of no known area.
        sb.append("## All items").append(nl).append(nl);
        sb.append("| Item | In FIPS mode | Catalog id |").append(nl).append("|---|---|---|").append(nl);
        for (FipsRestriction r : ordered)
            sb.append("| [").append(esc(r.title)).append("](#").append(ids.get(r.id)).append(") | ")
                    .append(EFFECT.getOrDefault(r.effect, r.effect)).append(" | ").append(code(r.id)).append(" |").append(nl);
        sb.append(nl);
        for (String[] area : AREAS) {
            List<FipsRestriction> in = new ArrayList<FipsRestriction>();
            for (FipsRestriction r : ordered)
                if (r.area.equals(area[0]))
                    in.add(r);
            if (in.isEmpty())
                continue;
            sb.append("## ").append(area[1]).append(nl).append(nl);
            for (FipsRestriction r : in)
                row(sb, r, nl);
        }
        if (!rest.isEmpty()) {
            sb.append("## Other items").append(nl).append(nl);
            for (FipsRestriction r : rest)
                row(sb, r, nl);
        }
        return sb.toString();
    }

    /** Spend one heading's anchor: the first takes the text's id, later ones take "-1", "-2",
     *  the way the renderer does. */
    static String take(Map<String, Integer> used, String heading) {
        String base = anchor(heading);
        String id = base;
        while (used.containsKey(id)) {
            Integer occ = used.get(base);
            int k = (occ == null ? 1 : occ + 1);
            used.put(base, k);
            id = base + "-" + k;
        }
        used.put(id, 0);
        return id;
    }

    /** One item's heading and details. */
    static void row(StringBuilder sb, FipsRestriction r, String nl) {
        sb.append("### ").append(esc(r.title)).append(nl).append(nl);

        String effect = EFFECT.getOrDefault(r.effect, r.effect);
        if ((r.effect.equals("forced") || r.effect.equals("limited")) && !r.forced_to.equals(""))
            effect += ": " + esc(r.forced_to);
        sb.append("**In FIPS mode:** ").append(effect).append(effect.endsWith(".") ? "" : ".").append(nl).append(nl);
        sb.append("**Why:** ").append(esc(r.reason)).append(nl).append(nl);
        if (!r.instead.equals(""))
            sb.append("**Instead:** ").append(esc(r.instead)).append(nl).append(nl);

        if (Fips.rsa15ReceiveRows().contains(r.id))
            sb.append("**With the preference `").append("fips_allow_rsa_pkcs1_v15_receive").append("` on:** A notice: the module decrypts what a partner wrapped with RSA PKCS#1 v1.5, and it is read. The preference is on Preferences, Encryption, Password, and shows only on a server in FIPS mode; a change takes effect at once, without a restart. Sending with RSA PKCS#1 v1.5 stays refused.").append(nl).append(nl);

        // Closing fact line: settings or fields, their values and the catalog id.
        StringBuilder facts = new StringBuilder();
        if (!r.key.equals("")) {
            facts.append("Setting or field: ");
            String[] keys = r.key.split(",");
            for (int x = 0; x < keys.length; x++)
                facts.append(x > 0 ? ", " : "").append(code(keys[x].trim()));
            if (!r.values.equals(""))
                facts.append(" (").append(esc(r.values)).append(")");
            facts.append(". ");
        }
        facts.append("Catalog id: ").append(code(r.id)).append(".");
        sb.append(facts).append(nl).append(nl);
    }
}
