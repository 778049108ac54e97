package branevik.server;

import com.branevik.client.File_S;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.kerberos.KerberosLogin;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/** Keeps the krb5.conf the server's Java process uses.  Either the admin names
 *  a krb5.conf of their own, or one is written from the Kerberos settings under
 *  the CrushMFT configuration folder.  A krb5.conf of the admin's own can be
 *  shown, checked and saved from the panel (View and edit). */
public class KerberosConfig
{
        /** The folder under ConfigFolder.path() that the written krb5.conf and
         *  uploaded keytabs are kept in. */
        public static final String FOLDER = "kerberos/";

        /** The system properties the krb5.conf paths are published in. */
        public static final String SERVER_KRB5_CONF = "crushmft.kerberos_krb5_conf",
                BUILTIN_KRB5_CONF = "crushmft.kerberos_builtin_krb5_conf";

        /** What Java was started with as its Kerberos configuration, read once
         *  before this class may change it. */
        private static final String STARTED_WITH = System.getProperty("java.security.krb5.conf", "").trim();

        /** What a realm, a KDC and a DNS domain may look like, so a value from
         *  the settings cannot break the written krb5.conf. */
        private static final java.util.regex.Pattern REALM = java.util.regex.Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*"),
                KDC = java.util.regex.Pattern.compile("([A-Za-z0-9][A-Za-z0-9._-]*|\\[[0-9A-Fa-f:.]+\\])(:[0-9]{1,5})?"),
                DOMAIN = java.util.regex.Pattern.compile("\\.?[A-Za-z0-9][A-Za-z0-9._-]*");

        /** The last result of apply, kept so a problem already logged is not
         *  logged again. */
        private static Properties last = new Properties();

        /** The krb5.conf apply last made Java use. */
        private static String applied = "";

        /** The largest file taken as a krb5.conf. */
        private static final int MAX_OWN_SIZE = 64 * 1024;

        public static void setDefaults(Properties default_settings)
        {
                // The default realm of the written krb5.conf.
                default_settings.put("kerberos_default_realm", "");
                // The realms, each with its KDCs and DNS domains.
                default_settings.put("kerberos_realms", new Vector());
                // Let Java look up the KDCs of a realm in DNS.
                default_settings.put("kerberos_dns_lookup_kdc", "true");
                // A krb5.conf of the admin's own, used instead of a written one.
                default_settings.put("kerberos_krb5_conf", "");
                default_settings.put("kerberos_configs", new Vector());
        }

        /** Makes the running Java use the Kerberos configuration the settings
         *  name.  'source' is file, written or none, 'text' is the written
         *  text, 'wanted' is the path Java should use, 'restart' is true when
         *  only a restart can pick it up, with the reason in 'restart_why', and
         *  'problems' holds what should be shown. */
        public static synchronized Properties apply()
        {
                Properties p = new Properties();
                Vector problems = new Vector();
                try
                {
                        // render runs even when the admin's own file is named, so problems in the
                        // realm settings are still reported although their text is not used.
                        String own = ServerStatus.SG("kerberos_krb5_conf").trim(), text = render(problems), wanted = "";
                        boolean rewritten = false;
                        if (!own.equals(""))
                        {
                                p.put("source", "file");
                                // A named file is used only if it exists and
                                // the server can read it.
                                File_S f = new File_S(own);
                                if (!f.isFile())
                                        problems.addElement("The krb5.conf " + own + " does not exist, so it is not used.");
                                else if (!f.canRead())
                                        problems.addElement("The krb5.conf " + own + " cannot be read by the server, so it is not used.");
                                else
                                        wanted = f.getCanonicalPath();
                        } else if (!text.equals(""))
                        {
                                p.put("source", "written");
                                p.put("text", text);
                                File_S f = written();
                                rewritten = write(f, text);
                                wanted = f.getCanonicalPath();
                        } else
                                p.put("source", "none");
                        p.put("wanted", wanted);
                        // The path is published before Java is asked to take it. A restart-needed
                        // result therefore still leaves the wanted path visible to readers of that
                        // property.
                        publishBuiltin(wanted);

                        String active = System.getProperty("java.security.krb5.conf", "").trim();
                        if (!wanted.equals(""))
                        {
                                try
                                {
                                        boolean taken = KerberosLogin.useKrb5Conf(wanted);
                                        // A true return means Java switched to this path.
                                        // rewritten covers the same path with new contents. In
                                        // both cases Java holds the old text in memory until a
                                        // refresh. When neither holds, nothing is read again.
                                        if (taken || rewritten)
                                        {
                                                // Java keeps what it read, so
                                                // only a refresh makes it read
                                                // the file again.
                                                String why = refreshJdk();
                                                if (why != null)
                                                        problems.addElement("Java could not read " + wanted + ": " + why);
                                                else
                                                        Log.log("SERVER", 0, "Kerberos: " + (taken ? "the server's Kerberos configuration is now " : "the server's Kerberos configuration was read again: ") + wanted);
                                        }
                                        // applied is remembered only after Java took the path, or
                                        // the rewritten file was read again. The branch below
                                        // relies on it to tell whether the file still in use came
                                        // from here.
                                        applied = wanted;
                                        publish(wanted);
                                } catch (LoginException e)
                                {
                                        // Java already has another krb5.conf,
                                        // which it keeps until a restart.
                                        p.put("restart", "true");
                                        // STARTED_WITH is read when the class loads, so it holds
                                        // the start command's value even after apply has set the
                                        // property. When the active file still equals it, the
                                        // admin is told to edit the start command, because a
                                        // restart alone would bring the same file back.
                                        if (!STARTED_WITH.equals("") && active.equals(STARTED_WITH))
                                                p.put("restart_why", "The server was started with -Djava.security.krb5.conf=" + STARTED_WITH + ", which a restart keeps. Take it out of the start command, or name that file here instead.");
                                        else
                                                p.put("restart_why", "This server already uses " + active + ". Java has one Kerberos configuration for everything in the server, so " + wanted + " is used after CrushMFT restarts.");
                                        // This sentence is added to either reason. The path was
                                        // already published through publishBuiltin before this
                                        // login was tried, so the built-in SMB client can use the
                                        // new file while the rest of Java keeps the old one.
                                        p.put("restart_why", p.getProperty("restart_why") + " SMB folders on the built-in Kerberos client (Kerberos configuration: the server's) read " + wanted + " at once.");
                                }
                        } else
                        {
                                // Nothing is wanted any more, but Java keeps
                                // the file it was given until a restart.
                                if (!applied.equals("") && active.equals(applied))
                                {
                                        p.put("restart", "true");
                                        p.put("restart_why", "This server keeps using " + active + " until CrushMFT restarts.");
                                }
                        }
                } catch (Throwable t)
                {
                        // Any failure, including a bad canonical path, becomes a problem row, so
                        // the panel shows it instead of an empty status.
                        problems.addElement("" + t);
                        Log.log("SERVER", 1, t);
                }

                // A problem that was already in the log is not logged again;
                // the list returned is the current one in full.
                HashSet before = new HashSet();
                // Problems are matched by their exact text against the previous result. A problem
                // logged once is not logged again on the next apply, while one that went away and
                // comes back is logged again.
                Object old = last.get("problems");
                for (int x = 0; old instanceof Vector && x < ((Vector) old).size(); x++)
                        before.add(((Properties) ((Vector) old).elementAt(x)).getProperty("text", ""));
                Vector said = new Vector();
                for (int x = 0; x < problems.size(); x++)
                {
                        Properties row = new Properties();
                        row.put("text", "" + problems.elementAt(x));
                        said.addElement(row);
                        if (!before.contains("" + problems.elementAt(x)))
                                Log.log("SERVER", 0, "Kerberos: " + problems.elementAt(x));
                }
                p.put("problems", said);
                // last replaces the previous result in full, so a problem fixed since then drops
                // out of the next comparison.
                last = p;
                // The result comes from status(), not p, so it also carries the active path and
                // the file findings. Those findings are not logged and not kept in last.
                return status();
        }

        /** What apply last said, with which krb5.conf the Java process uses
         *  now and whether the JDK's default file exists. */
        public static synchronized Properties status()
        {
                Properties p = new Properties();
                p.putAll(last);
                if (p.get("problems") == null)
                        p.put("problems", new Vector());
                // The krb5.conf Java uses: the one it was given, else its
                // default file when that exists.
                String active = System.getProperty("java.security.krb5.conf", "").trim(), fallback = jdkDefault();
                boolean fallback_there = new File_S(fallback).isFile();
                p.put("active", active);
                p.put("jdk_default", fallback);
                p.put("jdk_default_exists", "" + fallback_there);
                // Example: with no java.security.krb5.conf set and /etc/krb5.conf present, in_use
                // is /etc/krb5.conf. With neither, it is empty and fileProblems checks nothing.
                p.put("in_use", !active.equals("") ? active : (fallback_there ? fallback : ""));
                p.put("started_with", STARTED_WITH);
                p.put("java_version", System.getProperty("java.version", ""));
                try
                {
                        p.put("written_path", written().getCanonicalPath());
                        p.put("folder", folderPath());
                } catch (Exception e)
                {
                        Log.log("SERVER", 1, e);
                }
                // The Vector is copied because putAll shares the one stored in last. Adding the
                // file findings to it directly would make them pile up in last on every call.
                Vector problems = new Vector((Vector) p.get("problems"));
                problems.addAll(fileProblems(p.getProperty("in_use", "")));
                p.put("problems", problems);
                return p;
        }

        /** Problems found in the files themselves: errors in the krb5.conf
         *  Java uses that stop Kerberos logins, and a change to the admin's own
         *  krb5.conf made outside the panel since it was last saved there. */
        private static Vector fileProblems(String in_use)
        {
                Vector out = new Vector();
                try
                {
                        // The krb5.conf Java uses.
                        if (!in_use.equals(""))
                        {
                                // Canonical, so the path in the message and the comparisons below
                                // match the form saveOwn and readOwn use.
                                File_S f = new File_S(new File_S(in_use).getCanonicalPath());
                                // Files larger than MAX_OWN_SIZE are skipped before reading, so a
                                // wrongly named large file is never loaded here.
                                if (f.isFile() && f.length() <= MAX_OWN_SIZE)
                                {
                                        String text = Krb5ConfCheck.decode(Files.readAllBytes(f.toPath()));
                                        Vector<Properties> errors = new Vector();
                                        // Only findings of severity error are counted. Warnings
                                        // are left for View and edit.
                                        if (text == null)
                                                errors.addElement(Krb5ConfCheck.finding("error", "", 0, "it is not UTF-8 text, so Java cannot read it."));
                                        else
                                                for (Properties finding : Krb5ConfCheck.check(text, f.getPath(), checkContext()))
                                                        if (finding.getProperty("severity").equals("error"))
                                                                errors.addElement(finding);
                                        if (!errors.isEmpty())
                                                out.addElement(row("The krb5.conf Java uses (" + f.getPath() + ") has " + (errors.size() == 1 ? "an error that stops" : errors.size() + " errors that stop") + " Kerberos logins: " + Krb5ConfCheck.describe(errors.elementAt(0)) + (errors.size() > 1 ? " View and edit lists the rest." : "")));
                                }
                        }
                        // The admin's own krb5.conf, against its last save in
                        // the panel.
                        String own = ServerStatus.SG("kerberos_krb5_conf").trim();
                        if (!own.equals(""))
                        {
                                File_S f = new File_S(new File_S(own).getCanonicalPath());
                                Properties record = readRecord();
                                // The hash is compared only when the record names this same
                                // canonical path. After the setting points to another file, an old
                                // record raises no "changed outside" row.
                                if (f.isFile() && f.length() <= MAX_OWN_SIZE && record.getProperty("path", "").equals(f.getPath())
                                                && !sha256(Files.readAllBytes(f.toPath())).equals(record.getProperty("sha256", "")))
                                {
                                        // The "by" part is left out when the record has no saver.
                                        String by = record.getProperty("saved_by", "").equals("") ? "" : " by " + record.getProperty("saved_by", "");
                                        out.addElement(row("Your own krb5.conf (" + f.getPath() + ") was changed outside the Kerberos panel: it was saved there on " + when(record.getProperty("saved_at", "")) + by + ", and changed on " + when("" + f.lastModified()) + ". View and edit shows it as it is now; saving it there takes it as reviewed."));
                                }
                        }
                } catch (Exception e)
                {
                        Log.log("SERVER", 2, e);
                }
                return out;
        }

        private static Properties row(String text)
        {
                Properties p = new Properties();
                p.put("text", text);
                return p;
        }

        /** The krb5.conf text the settings describe.  Values that cannot be
         *  used are left out and added to problems.  Empty when no realm is
         *  set. */
        public static String render(Vector problems)
        {
                String default_realm = ServerStatus.SG("kerberos_default_realm").trim();
                Vector rows = ServerStatus.VG("kerberos_realms");
                StringBuffer realms = new StringBuffer(), domains = new StringBuffer();
                String first = "";
                for (int x = 0; rows != null && x < rows.size(); x++)
                {
                        if (!(rows.elementAt(x) instanceof Properties))
                                continue;
                        Properties row = (Properties) rows.elementAt(x);
                        String realm = row.getProperty("realm", "").trim();
                        if (realm.equals(""))
                                continue;
                        if (!REALM.matcher(realm).matches())
                        {
                                problems.addElement("The realm \"" + realm + "\" was left out: a realm is written with letters, digits, dots and dashes, such as CORP.EXAMPLE.COM.");
                                continue;
                        }
                        // The first realm that passes the check, not the first row, becomes the
                        // fallback default realm.
                        if (first.equals(""))
                                first = realm;
                        realms.append("\t").append(realm).append(" = {\n");
                        // Commas and whitespace both separate entries. A leading separator yields
                        // an empty first element, which is skipped below.
                        String[] kdcs = row.getProperty("kdcs", "").split("[,\\s]+");
                        for (int xx = 0; xx < kdcs.length; xx++)
                                if (kdcs[xx].trim().equals(""))
                                        ;
                                else if (KDC.matcher(kdcs[xx].trim()).matches())
                                        realms.append("\t\tkdc = ").append(kdcs[xx].trim()).append("\n");
                                else
                                        problems.addElement("The KDC \"" + kdcs[xx].trim() + "\" of " + realm + " was left out: a KDC is a host name or an address, with a port after a colon when it is not 88.");
                        realms.append("\t}\n");
                        String[] names = row.getProperty("domains", "").split("[,\\s]+");
                        for (int xx = 0; xx < names.length; xx++)
                        {
                                // Domains are lowercased before they are checked and written.
                                String d = names[xx].trim().toLowerCase();
                                if (d.equals(""))
                                        continue;
                                if (!DOMAIN.matcher(d).matches())
                                        problems.addElement("The DNS domain \"" + d + "\" of " + realm + " was left out: a domain is written like corp.example.com.");
                                else
                                {
                                        // A leading dot is dropped and both forms are written.
                                        // Example: ".Corp.Example.com" in realm CORP.EXAMPLE.COM
                                        // gives ".corp.example.com = CORP.EXAMPLE.COM" and
                                        // "corp.example.com = CORP.EXAMPLE.COM".
                                        if (d.startsWith("."))
                                                d = d.substring(1);
                                        // Both the hosts in the domain (the
                                        // dotted form) and the domain name
                                        // itself map to the realm.
                                        domains.append("\t.").append(d).append(" = ").append(realm).append("\n");
                                        domains.append("\t").append(d).append(" = ").append(realm).append("\n");
                                }
                        }
                }
                // An invalid default realm is left out, and without one the
                // first realm of the list is the default.
                if (!default_realm.equals("") && !REALM.matcher(default_realm).matches())
                {
                        problems.addElement("The default realm \"" + default_realm + "\" was left out: a realm is written with letters, digits, dots and dashes.");
                        default_realm = "";
                }
                if (default_realm.equals(""))
                        default_realm = first;
                // With no usable realm, nothing is written, and apply reports source none.
                if (default_realm.equals(""))
                        return "";
                StringBuffer sb = new StringBuffer();
                sb.append("# Written by CrushMFT from Preferences, Kerberos.\n");
                sb.append("# Written again on every save there, so change it there.\n");
                sb.append("[libdefaults]\n");
                sb.append("\tdefault_realm = ").append(default_realm).append("\n");
                // Only "false" in any case turns lookup off. An empty or other value writes true.
                sb.append("\tdns_lookup_kdc = ").append(ServerStatus.SG("kerberos_dns_lookup_kdc").equalsIgnoreCase("false") ? "false" : "true").append("\n");
                // Realms are always found through domain_realm and default_realm, never through
                // DNS.
                sb.append("\tdns_lookup_realm = false\n");
                sb.append("\n[realms]\n").append(realms);
                if (domains.length() > 0)
                        sb.append("\n[domain_realm]\n").append(domains);
                return sb.toString();
        }

        /** Publishes the krb5.conf the server wants in a system property, and,
         *  when every jobs engine runs on this machine, in the system
         *  properties sent to them.  An empty path removes it. */
        public static void publishBuiltin(String path)
        {
                if (path == null || path.equals(""))
                        System.getProperties().remove(BUILTIN_KRB5_CONF);
                else
                        System.setProperty(BUILTIN_KRB5_CONF, path);
                // Only when every jobs engine is on this machine.
                String[] engines = System.getProperty("crushmft.jobs_host_param", "127.0.0.1:0").split(",");
                for (int x = 0; x < engines.length; x++)
                        if (!engines[x].trim().split(":")[0].trim().equals("127.0.0.1"))
                                return;
                // server_info may not be set up yet, so it is checked for null. In that case only
                // this process's own property is set.
                Object sent = ServerStatus.server_info == null ? null : ServerStatus.server_info.get("info_system_props");
                if (!(sent instanceof Properties))
                        return;
                if (path == null || path.equals(""))
                        ((Properties) sent).remove(BUILTIN_KRB5_CONF);
                else
                        ((Properties) sent).put(BUILTIN_KRB5_CONF, path);
        }

        /** Publishes the server's krb5.conf path, unless one is already set,
         *  and only when every jobs engine runs on this machine. */
        public static void publish(String path)
        {
                // The first path published stays. A later apply with another path does not replace
                // it, and nothing here clears it.
                if (!System.getProperty(SERVER_KRB5_CONF, "").trim().equals(""))
                        return;
                String[] engines = System.getProperty("crushmft.jobs_host_param", "127.0.0.1:0").split(",");
                for (int x = 0; x < engines.length; x++)
                        if (!engines[x].trim().split(":")[0].trim().equals("127.0.0.1"))
                                return;
                System.setProperty(SERVER_KRB5_CONF, path);
                Object sent = ServerStatus.server_info == null ? null : ServerStatus.server_info.get("info_system_props");
                if (sent instanceof Properties)
                        ((Properties) sent).put(SERVER_KRB5_CONF, path);
        }

        /** Stores an uploaded keytab in the Kerberos folder, readable by the
         *  server's account alone, and returns its path.  The name is reduced
         *  to safe characters, so it cannot reach outside the folder. */
        public static String storeKeytab(String name, byte[] data) throws Exception
        {
                // At least two bytes are required, so the header check below can read data[0] and
                // data[1].
                if (data == null || data.length < 2)
                        throw new Exception("The upload is empty.");
                if (data.length > 1024 * 1024)
                        throw new Exception("The upload is too large to be a keytab.");
                // A keytab starts with 05 01 or 05 02.
                if (data[0] != 5 || (data[1] != 1 && data[1] != 2))
                        throw new Exception("The upload is not a keytab: a keytab starts with the bytes 05 01 or 05 02.");
                // Every character outside letters, digits, dot, dash and underscore becomes "_",
                // and leading dots are dropped. Example: "../a b.kt" gives ".._a_b.kt", then
                // "_a_b.kt", and the file is "_a_b.kt.keytab".
                String safe = name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
                while (safe.startsWith("."))
                        safe = safe.substring(1);
                if (safe.equals(""))
                        safe = "keytab";
                File_S folder = folder(), target = new File_S(folder.getPath() + File.separator + safe + ".keytab");
                File_S staged = new File_S(folder.getPath() + File.separator + safe + ".keytab.part");
                // A leftover .part from an earlier upload is removed first, because
                // createOwnerOnly fails on an existing file.
                staged.delete();
                // The file exists with owner-only permissions before any keytab bytes are written
                // to it.
                createOwnerOnly(staged);
                Files.write(staged.toPath(), data);
                Vector entries;
                try
                {
                        // The keytab is parsed from the staged copy. A bad upload never replaces a
                        // keytab already stored under the same name.
                        entries = KeytabInfo.read(staged.getPath());
                } catch (Exception e)
                {
                        // An upload that cannot be read as a keytab is not kept.
                        staged.delete();
                        throw new Exception("The upload is not a keytab that can be read: " + e.getMessage());
                }
                try
                {
                        // Readers of the target see the old keytab or the new one, never a partial
                        // one. Without atomic move support, a plain replacing move is used.
                        Files.move(staged.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e)
                {
                        Files.move(staged.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Owner-only is set again on the final name.
                ownerOnly(target, false);
                Log.log("SERVER", 0, "Kerberos: a keytab with " + entries.size() + " entries was uploaded to " + target.getCanonicalPath() + ".");
                return target.getCanonicalPath();
        }

        /**
         * Matches a known section header at the start of any line, allowing leading whitespace,
         * anywhere in the text.
         */
        private static final java.util.regex.Pattern SECTION = java.util.regex.Pattern.compile("(?m)^\\s*\\[(libdefaults|realms|domain_realm|capaths|appdefaults|plugins|logging|dbdefaults|dbmodules|kdcdefaults)\\]");

        /** The admin's own krb5.conf, for View and edit, with its findings.
         *  Refused when the file cannot be a krb5.conf: larger than 64 KB,
         *  binary, or with no krb5.conf section. */
        public static Properties readOwn() throws Exception
        {
                File_S f = ownFile();
                // The length is checked before the file is read, so an oversized file is never
                // loaded.
                if (f.length() > MAX_OWN_SIZE)
                        throw new Exception("The file " + f.getPath() + " is not shown: it is larger than 64 KB, which no krb5.conf is.");
                byte[] b = Files.readAllBytes(f.toPath());
                // empty_ok is true, so an empty existing file can still be opened and filled in.
                String problem = krb5Problem(b, true);
                if (problem != null)
                        throw new Exception("The file " + f.getPath() + " is not shown: " + problem + ".");
                Properties p = new Properties();
                p.put("path", f.getPath());
                // A file that is not UTF-8 is still shown, with a finding that
                // saving it writes UTF-8.
                String text = Krb5ConfCheck.decode(b);
                // Bytes that are not valid UTF-8 are shown with replacement characters. Saving
                // that text writes UTF-8, which the inserted finding states.
                p.put("contents", text != null ? text : new String(b, StandardCharsets.UTF_8));
                p.put("active", "" + inUse(f));
                p.put("writable", "" + f.canWrite());
                Vector<Properties> findings = Krb5ConfCheck.check(p.getProperty("contents"), f.getPath(), checkContext());
                if (text == null)
                        findings.insertElementAt(Krb5ConfCheck.finding("error", "", 0, "The file is not UTF-8 text, so Java cannot read it. Saving it here writes it as UTF-8."), 0);
                p.put("findings", findings);
                // Whether the file changed since its last save in the panel,
                // and the text from before that save.
                Properties record = readRecord();
                if (record.getProperty("path", "").equals(f.getPath()))
                {
                        // A differing hash marks an edit made since the last panel save. saved_at
                        // and modified_at are milliseconds since the epoch, as strings.
                        if (!sha256(b).equals(record.getProperty("sha256", "")))
                        {
                                p.put("changed_outside", "true");
                                p.put("saved_at", record.getProperty("saved_at", ""));
                                p.put("saved_by", record.getProperty("saved_by", ""));
                                p.put("modified_at", "" + f.lastModified());
                        }
                        // The earlier text is offered only when the record belongs to this file,
                        // because the kept copy is shared by whichever file was saved last.
                        File_S kept = kept();
                        if (kept.isFile() && kept.length() <= MAX_OWN_SIZE)
                        {
                                p.put("before", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
                                p.put("before_at", record.getProperty("saved_at", ""));
                        }
                }
                return p;
        }

        /** Checks a krb5.conf text against this server's settings. */
        public static Vector<Properties> check(String text)
        {
                String path = "";
                // When no own file is named, the text is still checked, with an empty path.
                try { path = ownFile().getPath(); } catch (Exception e) {}
                return Krb5ConfCheck.check(text, path, checkContext());
        }

        private static Krb5ConfCheck.Context checkContext()
        {
                Krb5ConfCheck.Context c = new Krb5ConfCheck.Context();
                // When the FIPS state cannot be read, the context keeps its default.
                try { c.fips = Fips.on(); } catch (Throwable e) {}
                Object o = ServerStatus.server_settings.get("kerberos_credentials");
                for (int x = 0; o instanceof Vector && x < ((Vector) o).size(); x++)
                {
                        if (!(((Vector) o).elementAt(x) instanceof Properties))
                                continue;
                        Properties cred = (Properties) ((Vector) o).elementAt(x);
                        String name = cred.getProperty("name", "").trim(), principal = cred.getProperty("principal", "").trim();
                        // A principal needs at least one character before "@", and its realm is
                        // taken after the last "@". putIfAbsent keeps the first credential naming
                        // each realm.
                        if (principal.indexOf('@') > 0)
                                c.credential_realms.putIfAbsent(principal.substring(principal.lastIndexOf('@') + 1), name);
                        else if (!cred.getProperty("keytab", "").trim().equals(""))
                                try
                                {
                                        Vector<Properties> entries = KeytabInfo.read(cred.getProperty("keytab", "").trim());
                                        for (int y = 0; y < entries.size(); y++)
                                                if (!entries.elementAt(y).getProperty("realm", "").equals(""))
                                                        c.credential_realms.putIfAbsent(entries.elementAt(y).getProperty("realm", ""), name);
                                } catch (Exception e) {}
                }
                return c;
        }

        private static File_S kept() throws Exception
        {
                return new File_S(folderPath() + File.separator + "krb5.conf.before-edit");
        }

        private static File_S record() throws Exception
        {
                return new File_S(folderPath() + File.separator + "krb5.conf.panel-save");
        }

        private static Properties readRecord()
        {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(record()))
                {
                        p.load(in);
                } catch (Exception e) {}
                return p;
        }

        private static void writeRecord(File_S f, byte[] b, String who) throws Exception
        {
                Properties p = new Properties();
                p.put("path", f.getPath());
                p.put("sha256", sha256(b));
                p.put("saved_at", "" + System.currentTimeMillis());
                p.put("saved_by", who == null ? "" : who.trim());
                File_S r = record();
                // The record is deleted and created again, because createOwnerOnly fails on an
                // existing file. A missing or unreadable record loads as empty Properties.
                r.delete();
                createOwnerOnly(r);
                try (OutputStream out = new FileOutputStream(r))
                {
                        p.store(out, "The krb5.conf the Kerberos panel saved last");
                }
        }

        private static String sha256(byte[] b) throws Exception
        {
                byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
                StringBuilder s = new StringBuilder();
                // Example: 32 digest bytes give 64 lowercase hex characters, which match the
                // stored sha256 text.
                for (int x = 0; x < d.length; x++) s.append(String.format("%02x", d[x] & 0xff));
                return s.toString();
        }

        private static String when(String millis)
        {
                // An empty or non-numeric value, as from a missing record, gives "an unknown time"
                // and never an error.
                try { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(millis))); } catch (Exception e) { return "an unknown time"; }
        }

        /** Saves the admin's own krb5.conf from the panel.  When Java uses the
         *  file it reads it again, and if Java cannot read the new text the old
         *  text is put back.  expected is the path that was opened, so a save
         *  after the setting changed is refused. */
        public static synchronized Properties saveOwn(String expected, String text, String who, boolean accept_warnings) throws Exception
        {
                File_S f = ownFile();
                // Both sides are compared canonically. A save started before the setting changed,
                // or through another spelling of a different file, is refused.
                if (expected == null || expected.trim().equals("") || !new File_S(expected.trim()).getCanonicalPath().equals(f.getPath()))
                        throw new Exception("Not saved: the krb5.conf setting has changed since the file was opened. Open it again.");
                byte[] b = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
                // empty_ok is false, so empty text is never saved.
                String problem = krb5Problem(b, false);
                if (problem != null)
                        throw new Exception("Not saved: " + problem + ".");
                if (!f.canWrite())
                        throw new Exception("Not saved: the server's account cannot write " + f.getPath() + ". It belongs to another account, or it is read only.");
                // The existing file is checked for size before it is read into memory.
                if (f.length() > MAX_OWN_SIZE)
                        throw new Exception("Not saved: " + f.getPath() + " is larger than 64 KB, which no krb5.conf is.");
                byte[] before = Files.readAllBytes(f.toPath());
                // The file on disk must still be a krb5.conf, or be empty, before it is written
                // over. If the setting now names some other kind of file, it is left alone.
                String was = krb5Problem(before, true);
                if (was != null)
                        throw new Exception("Not saved: " + f.getPath() + " is not a krb5.conf now (" + was + "), so it is not written over.");
                Properties result = new Properties();
                // Errors are never saved; warnings only when accept_warnings.
                Vector<Properties> findings = Krb5ConfCheck.check(text, f.getPath(), checkContext());
                result.put("findings", findings);
                result.put("saved", "false");
                // Errors block the save in every case. Any other finding blocks it until the
                // caller passes accept_warnings.
                if (Krb5ConfCheck.hasErrors(findings))
                {
                        result.put("message", "Not saved: the text has errors, listed under it.");
                        return result;
                }
                if (!findings.isEmpty() && !accept_warnings)
                {
                        result.put("message", "Not saved yet: the text has warnings, listed under it. Save it anyway, or change it.");
                        result.put("warnings", "true");
                        return result;
                }
                String by = who == null || who.trim().equals("") ? "" : " by " + who.trim();
                // Identical bytes are not written. The file's timestamp stays as it was and no
                // refresh happens.
                if (Arrays.equals(before, b))
                {
                        // Nothing to write; saving the same text takes an
                        // outside change as reviewed.
                        boolean noticed = !sha256(b).equals(readRecord().getProperty("sha256", ""))
                                && readRecord().getProperty("path", "").equals(f.getPath());
                        writeRecord(f, b, who);
                        if (noticed)
                                Log.log("SERVER", 0, "Kerberos: " + f.getPath() + ", changed outside the admin interface, was looked at and taken as it is" + by + ".");
                        result.put("saved", "true");
                        result.put("message", noticed ? "No change to the file: its text, changed outside the panel, is now taken as reviewed." : "No change: the file already holds this text.");
                        return result;
                }
                File_S kept = kept();
                folder();
                // The previous kept copy is held in memory, so it can be restored if Java rejects
                // the new text.
                byte[] kept_before = kept.isFile() && kept.length() <= MAX_OWN_SIZE ? Files.readAllBytes(kept.toPath()) : null;
                kept.delete();
                createOwnerOnly(kept);
                // The kept copy holds the text as it was just before this save.
                Files.write(kept.toPath(), before);
                // The file is written into in place rather than replaced, so it stays the same
                // file, with the owner and permissions it had.
                Files.write(f.toPath(), b, java.nio.file.StandardOpenOption.WRITE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
                String warned = findings.isEmpty() ? "" : " " + findings.size() + (findings.size() == 1 ? " warning was" : " warnings were") + " accepted.";
                // Only a file Java uses is refreshed. Any other file is taken as saved without
                // Java reading it.
                if (!inUse(f))
                {
                        // Java uses another krb5.conf; this one is read after
                        // a restart.
                        writeRecord(f, b, who);
                        Log.log("SERVER", 0, "Kerberos: " + f.getPath() + " was changed from the admin interface" + by + "." + warned + " The text before is kept at " + kept.getPath() + ".");
                        result.put("saved", "true");
                        result.put("message", "Saved. Java uses another krb5.conf now (" + System.getProperty("java.security.krb5.conf", "") + "), so this text is read after CrushMFT restarts." + warned);
                        return result;
                }
                String why = refreshJdk();
                if (why != null)
                {
                        // The old text and the old kept copy are both restored, so the kept copy
                        // stays the text before the last save that was kept.
                        Files.write(f.toPath(), before, java.nio.file.StandardOpenOption.WRITE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
                        if (kept_before != null)
                                Files.write(kept.toPath(), kept_before, java.nio.file.StandardOpenOption.WRITE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
                        // Java reads the old text again.
                        String again = refreshJdk();
                        Log.log("SERVER", 0, "Kerberos: new text for " + f.getPath() + " from the admin interface" + by + " was not kept: Java could not read it (" + why + "). The file has its text before again" + (again == null ? "." : ", and Java says of that: " + again));
                        throw new Exception("Not kept: Java could not read the new text (" + why + "). The file has its old text back.");
                }
                // The record is written only after Java read the new text. On rejection above, it
                // still describes the earlier save.
                writeRecord(f, b, who);
                Log.log("SERVER", 0, "Kerberos: " + f.getPath() + " was changed from the admin interface" + by + ", and Java read it again." + warned + " The text before is kept at " + kept.getPath() + ".");
                result.put("saved", "true");
                result.put("message", "Saved, and Java read it again." + warned);
                return result;
        }

        /** The admin's own krb5.conf named in the settings, as a canonical
         *  path. */
        private static File_S ownFile() throws Exception
        {
                String own = ServerStatus.SG("kerberos_krb5_conf").trim();
                if (own.equals(""))
                        throw new Exception("No krb5.conf of your own is named. Name one under Use this krb5.conf instead (Preferences, Kerberos, Realms), and save.");
                File_S f = new File_S(own);
                if (!f.isFile())
                        throw new Exception("The krb5.conf " + own + " does not exist.");
                // The canonical path is returned, so record paths and expected-path checks compare
                // equal through links.
                return new File_S(f.getCanonicalPath());
        }

        /** True when the Java process uses f. */
        private static boolean inUse(File_S f)
        {
                String active = System.getProperty("java.security.krb5.conf", "").trim();
                try {
                        // Both paths are made canonical, so a link to the file counts as the same
                        // file. Any failure counts as not in use.
                        return !active.equals("") && new File_S(active).getCanonicalPath().equals(f.getCanonicalPath());
                } catch (Exception e) { return false; }
        }

        /** Why b cannot be a krb5.conf, or null when it can; empty text is
         *  allowed only when empty_ok. */
        private static String krb5Problem(byte[] b, boolean empty_ok)
        {
                if (b.length > MAX_OWN_SIZE)
                        return "it is larger than 64 KB, which no krb5.conf is";
                // Any NUL byte marks the content as binary. This check runs before any UTF-8
                // decoding.
                for (int x = 0; x < b.length; x++)
                        if (b[x] == 0)
                                return "it holds binary data, and a krb5.conf is text";
                String text = new String(b, StandardCharsets.UTF_8);
                if (text.trim().equals(""))
                        return empty_ok ? null : "the text is empty";
                if (!SECTION.matcher(text).find())
                        return "it has no krb5.conf section, as [libdefaults] or [realms]";
                return null;
        }

        /** The krb5.conf the JDK uses when nothing names one: the one under
         *  java.home when it exists, else the platform's system file. */
        public static String jdkDefault()
        {
                String own = System.getProperty("java.home", "") + File.separator + "conf" + File.separator + "security" + File.separator + "krb5.conf";
                if (new File_S(own).isFile())
                        return own;
                if (Common.machine_is_windows())
                        return (System.getenv("SystemRoot") == null ? "C:\\Windows" : System.getenv("SystemRoot")) + "\\krb5.ini";
                return "/etc/krb5.conf";
        }

        /** The Kerberos folder under ConfigFolder.path(). */
        private static String folderPath() throws Exception
        {
                return new File_S(ConfigFolder.path() + FOLDER).getCanonicalPath();
        }

        private static File_S written() throws Exception
        {
                return new File_S(folderPath() + File.separator + "krb5.conf");
        }

        /** The Kerberos folder, created for the server's account alone when
         *  it does not exist. */
        private static File_S folder() throws Exception
        {
                File_S f = new File_S(folderPath());
                if (!f.isDirectory())
                {
                        // Owner-only permissions are set only on a folder created here. An
                        // existing folder keeps the permissions it has.
                        f.mkdirs();
                        ownerOnly(f, true);
                }
                return f;
        }

        /** Writes the krb5.conf to a file next to it and moves that into
         *  place, so a reader never sees half of one.  True when the file
         *  changed. */
        private static boolean write(File_S f, String text) throws Exception
        {
                byte[] b = text.getBytes(StandardCharsets.UTF_8);
                // Unchanged contents return false without writing, so apply skips the refresh when
                // Java already switched to this path.
                if (f.isFile() && Arrays.equals(Files.readAllBytes(f.toPath()), b))
                        return false;
                folder();
                File_S part = new File_S(f.getPath() + ".part");
                // The temporary file sits next to the target, so the move below stays within one
                // folder.
                Files.write(part.toPath(), b);
                try
                {
                        Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e)
                {
                        Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return true;
        }

        /** Makes Java read its krb5.conf again, through a Krb5LoginModule login
         *  with refreshKrb5Config and doNotPrompt.
         *  @return why Java could not read it, or null when it could; the
         *  failure for want of a prompt is taken as success. */
        private static String refreshJdk()
        {
                final java.util.Map options = new java.util.HashMap();
                options.put("refreshKrb5Config", "true");
                options.put("doNotPrompt", "true");
                // The configuration returns the same single Krb5LoginModule entry for any name.
                // Its options apply only to this login.
                javax.security.auth.login.Configuration jaas = new javax.security.auth.login.Configuration()
                {
                        public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                        {
                                return new AppConfigurationEntry[]
                                {
                                        new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
                                };
                        }
                };
                try
                {
                        // A new empty Subject and no callback handler are used. Nothing is
                        // prompted for, and no credentials are kept.
                        new LoginContext("branevik-krb5-refresh", new javax.security.auth.Subject(), null, jaas).login();
                        return null;
                }
                catch (LoginException e)
                {
                        // The login fails for want of a prompt after the
                        // krb5.conf was read, which is not a reading error.
                        if (("" + e.getMessage()).indexOf("doNotPrompt") >= 0)
                                return null;
                        return e.getMessage();
                }
                catch (Throwable t)
                {
                        // Any other failure, such as a runtime error while reading the file, is
                        // returned as its text and counts as Java being unable to read it.
                        return "" + t;
                }
        }

        private static void createOwnerOnly(File f) throws Exception
        {
                try
                {
                        // The file is created owner-only in one step, so it is never readable by
                        // others. File systems without POSIX attributes throw
                        // UnsupportedOperationException.
                        Files.createFile(f.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                } catch (UnsupportedOperationException e)
                {
                        Files.createFile(f.toPath());
                        ownerOnly(f, false);
                }
        }

        private static void ownerOnly(File f, boolean dir)
        {
                try
                {
                        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(dir ? "rwx------" : "rw-------"));
                } catch (Throwable th)
                {
                        // Without POSIX permissions, read and write are removed for everyone and
                        // then given back to the owner alone. Failures of these calls are not
                        // reported.
                        f.setReadable(false, false);
                        f.setReadable(true, true);
                        f.setWritable(false, false);
                        f.setWritable(true, true);
                }
        }
}
