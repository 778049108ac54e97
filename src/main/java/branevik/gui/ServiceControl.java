/*
 * Drives this install's background service through the operating system's own tools: sc and a
 * launcher helper on Windows, and launchctl plus root shell scripts on macOS. status() parses the
 * text those tools print into a Status. waitFor and waitForRunning poll status() every half second
 * after a change to confirm it took effect. The memory setting and extra Java options are kept in
 * one of three places, and memoryFile() chooses it: the Windows service conf, the Mac app's conf,
 * or an -Xmx flag in the start script.
 */
package branevik.gui;

import com.branevik.client.File_S;

import branevik.handlers.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs, starts, stops and removes this install's service: a macOS
 * launchd daemon (this same start script) or a Windows service (the
 * BraneVikService launcher). Queries get the facts to show; the
 * mutating ones return null on success, else the reason.
 */
public class ServiceControl {

    /**
     * Filled field by field by windowsStatus or macStatus. The defaults are what a caller sees
     * when the service is absent or the machine is neither Windows nor macOS.
     */
    public static class Status {
        public boolean installed = false;
        public boolean running = false;
        public String state = "not installed";
        /**
         * Set only while the service is running; it may be -1 when sc prints no readable PID.
         * status() looks up the start time only for a value above zero.
         */
        public long pid = 0;
        public long started = 0; // the process start time, ms since the epoch
        public String account = ""; // who the service runs as
        public String start_type = ""; // at startup, automatic, manual, disabled
        public String program = ""; // what the service runs
        public boolean other_copy = false; // runs some other copy, not this install
    }

    final String app = Common.productName();
    /**
     * The launcher name, taken from the appname system property, from which the default start
     * script name <command>.command is built.
     */
    final String command = System.getProperty("appname", "BraneVik");
    final boolean windows = Common.machine_is_windows();
    final boolean mac = Common.machine_is_x();

    // true when running as the Mac app (crushmft.mac_app is set)
    public boolean macApp() {
        // Any non-empty value of the property counts as set.
        return mac && !System.getProperty("crushmft.mac_app", "").equals("");
    }

    // the Windows service name, or the launchd daemon label
    public String name() {
        // On Windows the name is the service base with a fixed suffix; on macOS it is the daemon
        // label.
        if (windows)
            return base() + "v27";
        else
            return Common.daemonLabel();
    }

    String base() {
        return Common.serviceBase();
    }

    // the jar the service starts
    String mainJar() {
        return "CrushLauncher.jar";
    }

    /**
     * The two properties are joined as plain strings, so the home value needs its trailing
     * separator. With neither set and a command of X, the path is "././X.command".
     */
    public File executable() {
        // crushmft.executable: the start script, relative to crushmft.home
        return new File_S(System.getProperty("crushmft.home", "./") + System.getProperty("crushmft.executable", "./" + command + ".command"));
    }

    /**
     * The daemon's plist lives under the system-wide LaunchDaemons folder, named after the label.
     */
    File plist() {
        return new File("/Library/LaunchDaemons/" + name() + ".plist");
    }

    // null when a service can be installed, else the reason; never runs anything
    public String cannotInstall() {
        // On macOS the start script must exist as a regular file, because the daemon runs it. On
        // Windows the launcher must be bundled as a classpath resource. Other platforms pass here
        // and are turned away later by install().
        if (mac && executable().isFile() == false)
            return "The daemon runs " + command + ".command, which this copy doesn't have. Start " + app + " from its app to install the daemon.";
        if (windows && Common.class.getResource("/assets/branevik/service/BraneVikService.exe") == null)
            return "This build has no service launcher (assets/branevik/service/BraneVikService.exe).";
        return null;
    }

    public Status status() {
        Status s = new Status();
        try {
            if (windows)
                windowsStatus(s);
            else if (mac)
                macStatus(s);
        } catch (Exception e) {
            // installed and running keep whatever was set before the failure; only state reports
            // the error.
            s.state = "unknown (" + e.getMessage() + ")";
        }
        // The start time is display only, so a vanished pid or a platform without start times
        // simply leaves 0.
        if (s.running && s.pid > 0 && s.started == 0)
            try {
                s.started = ProcessHandle.of(s.pid).flatMap(h -> h.info().startInstant())
                        .map(Instant::toEpochMilli)
                        .orElse(0L);
            } catch (Exception e) {
            }
        return s;
    }

    void windowsStatus(Status s) throws Exception {
        // 1060 is the Windows error for a service that does not exist. It is accepted either as
        // the exit code or in the text of a failed run.
        Result q = run(new String[] { "sc", "queryex", name() });
        if (q.code == 1060 || (q.out.indexOf("1060") >= 0 && q.code != 0))
            return; // not installed
        if (q.code != 0) {
            s.state = "unknown (sc exit " + q.code + ")";
            return;
        }
        s.installed = true;
        // sc prints the numeric state first, for example "STATE : 4  RUNNING" gives 4, which the
        // table maps to "running". A missing field gives -1, which maps to "unknown".
        int state = intAfter(q.out, "STATE");
        String[] states = { "unknown", "stopped", "starting", "stopping", "running", "continuing", "pausing", "paused" };
        s.state = state >= 0 && state < states.length ? states[state] : "unknown";
        s.running = (state == 4);
        if (s.running)
            s.pid = intAfter(q.out, "PID");
        // The trailing argument is sc qc's buffer size. The exit code is not checked, so missing
        // fields come back as "".
        Result c = run(new String[] { "sc", "qc", name(), "8192" });
        s.account = valueAfter(c.out, "SERVICE_START_NAME");
        String type = valueAfter(c.out, "START_TYPE");
        // For example "2   AUTO_START  (DELAYED)" becomes "automatic (delayed)" and "3
        // DEMAND_START" becomes "manual". Any other text is shown lowercased.
        s.start_type = type.indexOf("AUTO") >= 0 ? (type.indexOf("DELAYED") >= 0 ? "automatic (delayed)" : "automatic") : (type.indexOf("DEMAND") >= 0 ? "manual" : (type.indexOf("DISABLED") >= 0 ? "disabled" : type.toLowerCase()));
        String binary = valueAfter(c.out, "BINARY_PATH_NAME").trim(); // "quoted exe" arg1 arg2
        // "\"C:\\svc\\x.exe\" -a" gives C:\svc\x.exe; an unquoted path is kept whole, arguments
        // included.
        if (binary.startsWith("\"") && binary.indexOf('"', 1) > 0)
            binary = binary.substring(1, binary.indexOf('"', 1));
        s.program = binary;
        try {
            if (!binary.equals(""))
                s.other_copy = !new File(binary).getCanonicalPath().equalsIgnoreCase(new File_S(com.branevik.client.Common.windows_service_exe(base())).getCanonicalPath());
        } catch (Exception nfe) {
        }
    }

    void macStatus(Status s) throws Exception {
        Result p = run(new String[] { "launchctl", "print", "system/" + name() });
        // A zero exit from launchctl print means the daemon is loaded. A plist on disk alone still
        // counts as installed.
        boolean loaded = (p.code == 0);
        s.installed = loaded || plist().exists();
        if (!s.installed)
            return;
        s.start_type = "at startup"; // a launchd daemon, always root
        s.account = "root";
        if (loaded) {
            // launchctl print writes fields as "state = running" and "pid = 123", hence the '='
            // separator.
            String state = valueAfter(p.out, "state", '=');
            s.running = state.equals("running");
            s.state = state.equals("") ? "loaded" : state;
            if (s.running)
                s.pid = intAfter(p.out, "pid", '=');
        } else {
            s.state = "installed, not loaded";
        }
        s.program = plistProgram();
        try {
            if (!s.program.equals(""))
                s.other_copy = !new File(s.program).getCanonicalPath().equals(executable().getCanonicalPath());
        } catch (Exception e) {
        }
    }

    String plistProgram() {
        try {
            String xml = new String(Files.readAllBytes(plist().toPath()), "UTF8");
            // The first <string> after the ProgramArguments key is the program itself. k is
            // checked too, because a search from -1 starts at 0 and could find a string elsewhere
            // in the file.
            int k = xml.indexOf("<key>ProgramArguments</key>"), a = xml.indexOf("<string>", k), b = xml.indexOf("</string>", a);
            if (k < 0 || a < 0 || b < 0)
                return ""; // a plist this writer didn't write
            // Only these three entities are unescaped; any other entity stays as written.
            return xml.substring(a + "<string>".length(), b).replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").trim();
        } catch (Exception e) {
            return "";
        }
    }

    // returns null on success, else the reason
    public String install(String memory) {
        // The shorter overloads pass "" for the parts not given, and "" means leave unchanged.
        return install(memory, "");
    }

    public String install(String memory, String java_params) {
        return install(memory, java_params, "");
    }

    public String install(String memory, String java_params, String launch_params) {
        String why = cannotInstall();
        if (why != null)
            return why;
        if (windows) {
            try {
                // with no memory given, the one already in the conf survives the rewrite
                String kept0 = (memory.equals("") && memoryFile().exists()) ? confValue(memoryFile(), "memory") : "";
                // the Java options already in the conf are read before the rewrite too
                String params = addParams(confValue(memoryFile(), "java_params"), java_params);
                // The memory goes in as MB: "" gives 512, and "25%" gives a quarter of the RAM in
                // MB.
                com.branevik.client.Common.write_wrapper_files(memoryMb(memory, 512), base(), mainJar());
                // The value is stored as given, so a percentage stays a percentage in the conf.
                if (!memory.equals(""))
                    com.branevik.client.Common.set_service_conf(base(), "memory", memory);
                else if (kept0 != null && kept0.trim().equals("") == false)
                    com.branevik.client.Common.set_service_conf(base(), "memory", kept0.trim());
                if (params.trim().equals("") == false)
                    com.branevik.client.Common.set_service_conf(base(), "java_params", params);
                if (launch_params.trim().equals("") == false)
                    com.branevik.client.Common.set_service_conf(base(), "launch_params", launch_params.trim());
            } catch (Exception e) {
                return "Could not write the service files: " + e.getMessage();
            }
            // Install and start are passed to the launcher in one call.
            return windowsCommand("install", "start");
        } else if (mac) {
            // Checked before anything is written, so a rejected install leaves the files
            // untouched.
            if (launch_params.trim().equals("") == false)
                return "The macOS daemon always starts the server (-d): a DMZ on macOS is started by hand.";
            // An empty memory returns null here without touching the start script.
            String error = setMemory(memory);
            if (error != null)
                return error;
            // Java options go into the Mac app's conf, merged with those already there. A
            // script-started copy takes none here.
            if (java_params.trim().equals("") == false && macApp() && com.branevik.client.Common.set_conf_value(memoryFile().getPath(), "java_params", addParams(confValue(memoryFile(), "java_params"), java_params)) == false)
                return "Could not write " + memoryFile() + ".";
            String result = Common.install_osx_service();
            if (result != null && !result.equals(""))
                return result;
            // Polls up to 15 seconds (30 checks 500 ms apart) until status() reports the daemon as
            // installed.
            if (waitFor(true, 15) == false)
                return "The daemon was not installed. Was the password prompt cancelled?";
            return null;
        }
        return "Only macOS and Windows have a service here.";
    }

    // returns null on success
    public String start() {
        if (windows)
            return windowsCommand("start");
        String script;
        // bootstrap first if the daemon isn't loaded, then start it
        script = "launchctl print system/" + name() + " >/dev/null 2>&1 || launchctl bootstrap system " + plist().getPath() + "\n";
        script += "launchctl start " + name() + "\n";
        return macRoot(script, "start the " + app + " daemon");
    }

    // returns null on success
    public String stop() {
        if (windows)
            return windowsCommand("stop");
        // bootout unloads the job, so afterwards status() reports "installed, not loaded" for as
        // long as the plist remains.
        return macRoot("launchctl bootout system/" + name() + "\n", "stop the " + app + " daemon");
    }

    // returns null on success
    public String restart() {
        if (windows)
            return windowsCommand("restart");
        String label = name();
        // kickstart -k kills a running instance and starts it again. When the job is not loaded,
        // bootstrap loads it instead.
        String script = "if launchctl print system/" + label + " >/dev/null 2>&1; then" + " launchctl kickstart -k system/" + label + ";" + " else launchctl bootstrap system " + plist().getPath() + "; fi\n";
        return macRoot(script, "restart the " + app + " daemon");
    }

    // how the mac daemon can restart this copy: "keepalive", "update",
    // or "" with why[0] saying why it can't
    public String macRestartMode(String[] why) {
        String label = name();
        // A second plist, named with the label plus "Update", offers another way back when
        // KeepAlive cannot be relied on.
        boolean update_job = new File("/Library/LaunchDaemons/" + label + "Update.plist").exists();
        Result p;
        try {
            p = run(new String[] { "launchctl", "print", "system/" + label });
        } catch (Exception e) {
            why[0] = "launchctl did not run (" + e.getMessage() + ").";
            // Without launchctl nothing can be learned about the daemon, so only the update job,
            // if any, is offered.
            return update_job ? "update" : "";
        }
        if (p.code != 0) {
            why[0] = "it is not installed, or not loaded.";
            return "";
        }
        if (isDaemon(label, p.out) == false) {
            why[0] = "this copy was not started by it.";
            return "";
        }
        // The phrase is matched as literal text in launchctl's printout.
        if (p.out.indexOf("successful exit => 0") >= 0)
            return "keepalive"; // KeepAlive restarts it on a clean exit
        if (update_job)
            return "update";
        why[0] = "it has no KeepAlive. Install the service again in the control panel.";
        return "";
    }

    // true when this process is the launchd daemon with this label
    public static boolean macThisIsDaemon(String label) {
        if (Common.machine_is_x() == false)
            return false;
        // Launched jobs carry their label in this variable, which answers the question without
        // running launchctl.
        if (label.equals(System.getenv("XPC_SERVICE_NAME")))
            return true;
        try {
            Result p = run(new String[] { "launchctl", "print", "system/" + label });
            return p.code == 0 && isDaemon(label, p.out);
        } catch (Exception e) {
            return false;
        }
    }

    // the pid `launchctl print` names is this process or one of its
    // nearest ancestors
    static boolean isDaemon(String label, String print) {
        if (label.equals(System.getenv("XPC_SERVICE_NAME")))
            return true;
        // A missing pid gives -1 and pid 1 is launchd itself; neither can be this process or its
        // launcher.
        int pid = intAfter(print, "pid", '=');
        if (pid <= 1)
            return false;
        ProcessHandle h = ProcessHandle.current();
        // Checks this process and up to three ancestors. For example, launchd starts sh as pid 500
        // and sh starts java; print names 500, which matches the java process's parent at x = 1.
        for (int x = 0; x < 4 && h != null; x++) {
            if (h.pid() == pid)
                return true;
            h = h.parent().orElse(null);
        }
        return false;
    }

    // returns null on success. (Windows: the launcher and its conf are
    // written first when missing, since the uninstall runs through them.)
    public String remove() {
        if (windows) {
            // The launcher is written with a default of 512 MB, since it is only needed here to
            // run the uninstall.
            if (new File_S(com.branevik.client.Common.windows_service_exe(base())).exists() == false || new File_S(com.branevik.client.Common.windows_service_conf(base())).exists() == false) {
                try {
                    com.branevik.client.Common.write_wrapper_files(512, base(), mainJar());
                } catch (Exception e) {
                    return "Could not write the service launcher: " + e.getMessage();
                }
            }
            String error = windowsCommand("uninstall");
            if (error != null)
                return error;
            // nothing keeps the launcher or its configuration after it is gone
            new File_S(com.branevik.client.Common.windows_service_exe(base())).delete();
            new File_S(com.branevik.client.Common.windows_service_conf(base())).delete();
            return null;
        } else if (mac) {
            // The result of the removal call is not used; success is judged by status() no longer
            // finding the daemon.
            Common.remove_osx_service();
            if (waitFor(false, 15) == false)
                return "The daemon is still installed. Was the password prompt cancelled?";
            return null;
        }
        return "Only macOS and Windows have a service here.";
    }

    // sets the Windows service's logon account: null on success, else the reason
    public String setAccount(String account, String password) {
        if (!windows)
            return "Only the Windows service has an account to set.";
        // A non-blank result is treated as an error message and returned trimmed.
        String result = com.branevik.client.Common.install_windows_service_username(account, password, base());
        if (result != null && !result.equals(""))
            return result.trim();
        return null;
    }

    boolean waitFor(boolean installed, int secs) {
        // Returns true at once if the state already matches. Each check runs a full status(),
        // which starts sc or launchctl.
        for (int x = 0; x < secs * 2; x++) {
            if (status().installed == installed)
                return true;
            sleep(500);
        }
        return false;
    }

    public boolean waitForRunning(boolean running, int secs) {
        for (int x = 0; x < secs * 2; x++) {
            if (status().running == running)
                return true;
            sleep(500);
        }
        return false;
    }

    // null on success, else a message for the user
    String windowsCommand(String... commands) {
        StringBuffer out = new StringBuffer();
        // Exit code 2 means the elevation was refused and 3 means the service is missing. Any
        // other non-zero code reports the helper's output, or the bare code when there was none.
        int rc = com.branevik.client.Common.windows_service_command(base(), commands, out);
        if (rc == 0)
            return null;
        if (rc == 2)
            return "Windows' administrator approval was declined.";
        if (rc == 3)
            return "The " + name() + " service is not installed.";
        String text = out.toString().trim();
        return text.equals("") ? "The service command failed (exit code " + rc + ")." : text;
    }

    // runs a shell script as root on macOS: directly when this process
    // is already root, otherwise through the system password prompt
    String macRoot(String script, String what) {
        File f = null;
        try {
            // The exec check runs before anything is created, so a refusal leaves no temp file
            // behind.
            com.branevik.client.Common.check_exec();
            // unpredictable + owner-only
            f = Files.createTempFile("crushmft_panel", ".sh", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"))).toFile();
            RandomAccessFile out = new RandomAccessFile(f, "rw");
            out.setLength(0);
            out.write(("#!/bin/sh\n" + script).getBytes("UTF8"));
            out.close();
            // Backslashes and double quotes are escaped for the AppleScript string literal. quoted
            // form of then quotes the path again for the shell.
            String path = f.getCanonicalPath().replace("\\", "\\\\").replace("\"", "\\\"");
            String prompt = (app + " wants to " + what + ".").replace("\\", "\\\\").replace("\"", "\\\"");
            // A process already running as root runs the script with /bin/sh and shows no prompt.
            Result r = "root".equals(System.getProperty("user.name")) ? run(new String[] { "/bin/sh", f.getCanonicalPath() }) : run(new String[] { "osascript", "-e", "do shell script quoted form of \"" + path + "\" with prompt \"" + prompt + "\" with administrator privileges" });
            if (r.code == 0)
                return null;
            // -128 is AppleScript's error number for a cancelled dialog.
            if (r.out.indexOf("-128") >= 0)
                return "The administrator password prompt was cancelled.";
            return r.out.trim().equals("") ? "The command failed (exit code " + r.code + ")." : r.out.trim();
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            // The script is deleted on every path, including after an exception.
            if (f != null)
                f.delete();
        }
    }

    // the value of key=value in a conf file (or "")
    static String confValue(File f, String key) {
        try {
            if (f.isFile() == false)
                return "";
            for (String line : new String(Files.readAllBytes(f.toPath()), "UTF8").split("\\r?\\n")) {
                line = line.trim();
                // Skips comments and lines with no '=' or with '=' first. Keys match
                // case-insensitively and the first match wins, so "Memory = 40%" gives "40%".
                if (line.startsWith("#") || line.indexOf('=') <= 0)
                    continue;
                if (line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase(key))
                    return line.substring(line.indexOf('=') + 1).trim();
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    // appends each option of add that have doesn't already set
    static String addParams(String have, String add) {
        StringBuilder b = new StringBuilder(have.trim());
        for (String o : add.trim().split("\\s+")) {
            // Options are compared by their name up to and including '='. With have "-Da=1 -Xss1m"
            // and add "-Da=5 -Db=2", the result is "-Da=1 -Xss1m -Db=2". An empty add splits to
            // [""], which is skipped.
            String name = o.indexOf('=') > 0 ? o.substring(0, o.indexOf('=') + 1) : o;
            if (o.equals("") == false && (" " + b + " ").indexOf(" " + name) < 0)
                b.append(b.length() == 0 ? "" : " ").append(o);
        }
        return b.toString();
    }

    // the file that holds the service's memory setting
    public File memoryFile() {
        // The Mac app's conf is found relative to the working directory. A script-started copy
        // keeps its memory as -Xmx in the start script itself.
        if (windows)
            return new File_S(com.branevik.client.Common.windows_service_conf(base()));
        else if (macApp())
            return new File_S("./" + app + ".conf");
        else
            return executable();
    }

    /**
     * Digits followed by an optional unit letter in either case.
     */
    static final Pattern XMX = Pattern.compile("-Xmx(\\d+)([kKmMgGtT]?)");

    public String memory() {
        try {
            File f = memoryFile();
            if (f.isFile() == false)
                return "";
            String text = new String(Files.readAllBytes(f.toPath()), "UTF8");
            if (windows || macApp()) {
                // memory=<value> in the service's conf
                String[] lines = text.split("\\r?\\n");
                for (int x = 0; x < lines.length; x++) {
                    String line = lines[x].trim();
                    if (line.startsWith("#") || line.indexOf('=') < 0)
                        continue;
                    if (line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase("memory"))
                        return line.substring(line.indexOf('=') + 1).trim();
                }
                return "";
            }
            Matcher m = XMX.matcher(text);
            // Only the first -Xmx counts. "-Xmx4g" gives 4096, "-Xmx2048m" gives 2048, and
            // "-Xmx1073741824" gives 1024.
            if (m.find()) // no unit means bytes
            {
                long n = Long.parseLong(m.group(1));
                String unit = m.group(2).toLowerCase();
                if (unit.equals("g"))
                    n *= 1024;
                else if (unit.equals("t"))
                    n *= 1024 * 1024;
                else if (unit.equals("k"))
                    n /= 1024;
                else if (unit.equals(""))
                    n /= 1024 * 1024;
                return "" + n;
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    // MB from a value in MB or a percentage of the RAM; dflt when unreadable
    public static int memoryMb(String value, int dflt) {
        try {
            value = value.trim();
            if (value.equals(""))
                return dflt;
            if (value.endsWith("%"))
                return (int) (ControlPanel.ramMb() * Integer.parseInt(value.substring(0, value.length() - 1).trim()) / 100);
            return Integer.parseInt(value);
        } catch (Exception e) {
            return dflt;
        }
    }

    // a percent is allowed only where the service conf holds it
    // (Windows, the Mac app), and only 10..90;
    // null ok, else the reason why
    public String checkMemory(String value) {
        value = value.trim();
        long ram = ControlPanel.ramMb();
        if (value.endsWith("%")) {
            // A start script takes -Xmx only in absolute units, so a percentage cannot be written
            // there.
            if (!windows && !macApp())
                return "Give the memory in MB: this copy's start script takes no percentage.";
            try {
                int p = Integer.parseInt(value.substring(0, value.length() - 1).trim());
                if (p < 10 || p > 90)
                    return "Use 10% to 90% of the RAM.";
                return null;
            } catch (Exception e) {
                return "That is not a percentage.";
            }
        }
        try {
            long mb = Long.parseLong(value);
            // Any value that is not a whole number, decimals included, is rejected by the catch
            // below.
            if (mb < 256)
                return "Give Java at least 256 MB.";
            // A RAM size of 0 or less means unknown and skips this bound. With 8192 MB of RAM, the
            // largest value allowed is 7680.
            if (ram > 0 && mb > ram - 512)
                return "This machine has " + ram + " MB of RAM; leave at least 512 MB for the system.";
            return null;
        } catch (Exception e) {
            return "Give the memory in MB, for example 2048.";
        }
    }

    // changes the daemon's start line where the OS reads it on every
    // (re)start (Windows: the wrapper .conf; macOS: the java line).
    // On a cannot: a human reason, nothing written.
    public String setMemory(String value) {
        value = value.trim();
        // An empty value means keep the current setting: nothing is written and the call succeeds.
        if (value.equals(""))
            return null;
        String bad = checkMemory(value);
        if (bad != null)
            return bad;
        if (windows) {
            // The conf is created first when missing, so the memory key has a file to be set in.
            if (memoryFile().exists() == false) {
                com.branevik.client.Common.write_service_conf(memoryMb(value, 512), base(), mainJar());
            }
            if (com.branevik.client.Common.set_service_conf(base(), "memory", value) == false)
                return "Could not write " + memoryFile() + ".";
            return null;
        }
        else if (macApp()) {
        	if (com.branevik.client.Common.set_conf_value(memoryFile().getPath(), "memory", value) == false)
        		return "Could not write " + memoryFile() + ".";
        	return null;
        }
        else if (mac) {
            File f = executable();
            try {
                String text = new String(Files.readAllBytes(f.toPath()), "UTF8"), changed;
                // Every -Xmx is replaced. The value is plain MB here, because checkMemory refuses
                // percentages for script copies, so for 2048, "-Xmx4g" becomes "-Xmx2048m".
                if (XMX.matcher(text).find())
                    changed = XMX.matcher(text).replaceAll("-Xmx" + value + "m");
                else {
                    // no -Xmx yet: add it before the -jar/-cp/-classpath
                    // option on the java line
                    String[] lines = text.split("\n", -1);
                    boolean done = false;
                    for (int x = 0; x < lines.length && done == false; x++) {
                        String line = lines[x];
                        // Only lines that are not comments and contain "java" are considered.
                        if (line.trim().startsWith("#") || line.indexOf("java") < 0)
                            continue;
                        for (String opt : new String[] { " -jar ", " -cp ", " -classpath " }) {
                            int pos = line.indexOf(opt);
                            // The option must follow something on the line. "exec java -jar x.jar"
                            // becomes "exec java -Xmx2048m -jar x.jar".
                            if (pos > 0) {
                                lines[x] = line.substring(0, pos) + " -Xmx" + value + "m" + line.substring(pos);
                                done = true;
                                break;
                            }
                        }
                    }
                    if (done == false)
                        return "Could not find the java line in " + f + " to add -Xmx" + value + "m to.";
                    changed = String.join("\n", lines);
                }
                if (changed.equals(text) == false) // touch the file only to change it
                {
                    // The existing file is rewritten in place, so it keeps its permission bits.
                    RandomAccessFile out = new RandomAccessFile(f, "rw");
                    out.setLength(0);
                    out.write(changed.getBytes("UTF8"));
                    out.close();
                }
                return null;
            } catch (Exception e) {
                return "Could not change " + f + ": " + e.getMessage();
            }
        }
        return "Only macOS and Windows have a service here.";
    }

    // run via check_exec; stderr+stdout in one stream, read then waitFor
    static class Result {
        /**
         * Stays -1 until the process has been waited for.
         */
        int code = -1;
        String out = "";
    }

    static Result run(String[] cmd) throws Exception {
        com.branevik.client.Common.check_exec();
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true); // sc/launchctl errors matter as much as their output
        Process p = pb.start();
        // Closing stdin gives the child end-of-file instead of leaving it waiting for input.
        p.getOutputStream().close();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int read;
        // All output is read before waitFor, so the child cannot block on a full pipe.
        while ((read = in.read(b)) >= 0)
            baos.write(b, 0, read);
        in.close();
        Result r = new Result();
        r.code = p.waitFor();
        // The bytes are decoded with the platform's default charset.
        r.out = baos.toString();
        return r;
    }

    // `sc queryex` fields look like "        STATE              : 4  RUNNING"
    static String valueAfter(String text, String key) {
        return valueAfter(text, key, ':');
    }

    static String valueAfter(String text, String key, char sep) {
        String[] lines = text.split("\\r?\\n");
        for (int x = 0; x < lines.length; x++) {
            String line = lines[x].trim();
            // The first trimmed line starting with the key decides. A line where the key is
            // followed by something other than the separator is passed over. "STATE : 4  RUNNING"
            // gives "4  RUNNING", and "pid = 123" gives "123".
            if (line.startsWith(key)) {
                String rest = line.substring(key.length()).trim();
                if (rest.startsWith("" + sep))
                    return rest.substring(1).trim();
            }
        }
        return "";
    }

    static int intAfter(String text, String key) {
        return intAfter(text, key, ':');
    }

    static int intAfter(String text, String key, char sep) {
        String v = valueAfter(text, key, sep);
        int end = 0;
        // Only the leading digits count, so "4  RUNNING" gives 4. An empty or non-numeric value,
        // or an overflowing number, makes parseInt throw and returns -1.
        while (end < v.length() && Character.isDigit(v.charAt(end)))
            end++;
        try {
            return Integer.parseInt(v.substring(0, end));
        } catch (Exception e) {
            return -1;
        }
    }

    static void sleep(long ms) {
        try {
            // An interrupt only cuts one pause short; the polling loops carry on to their limit.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
