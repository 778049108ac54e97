/*
 * Runs a drive session from start to end. connect logs in over HTTP, builds the connectivity
 * tracker and the filesystem layer, and starts a daemon housekeeping thread. mount picks the SMB
 * mount class for the OS and hands it fs, so connect must come first. disconnect drains uploads,
 * unmounts, stops the thread and workers, and logs out. The housekeeping loop sends keep-alive
 * pings and, every few seconds, flushes dirtied cache journals through fs.store.
 */
package com.branevik.drive;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Ties the drive together: log in, start the filesystem, mount it through SMB, and
 * look after keep-alive pings.
 */
public class Drive {
    public final DriveConfig cfg;
    final DriveLog log;
    DriveHttp http;
    Connectivity net;
    DriveFs fs;
    SmbMount smb;
    String mount_point;
    Thread housekeeping;
    /**
     * Read by the housekeeping thread and cleared by disconnect, hence volatile.
     */
    volatile boolean running = false;
    /**
     * Set at construction, so the first ping waits a full interval.
     */
    volatile long last_ping = System.currentTimeMillis();

    public Drive(DriveConfig cfg, DriveLog log) {
        this.cfg = cfg;
        // A null log becomes DriveLog.NONE, so later calls need no null checks.
        this.log = log == null ? DriveLog.NONE : log;
    }

    /** Log in and start the operation layer, its workers and the housekeeping thread. */
    public void connect() throws IOException {
        http = new DriveHttp(cfg);
        http.setLog(log);
        http.login();
        net = new Connectivity(log);
        fs = new DriveFs(cfg, http, net, log);
        // When connectivity returns, the uploader is hurried.
        net.on_online = new Runnable() {
            public void run() {
                fs.uploader.hurry();
            }
        };
        fs.start();
        // Set before the thread starts, otherwise its loop would exit at once.
        running = true;
        housekeeping = new Thread(new Runnable() {
            public void run() {
                housekeeping();
            }
        }, "CrushMFTDrive housekeeping");
        // A daemon thread does not keep the JVM alive.
        housekeeping.setDaemon(true);
        housekeeping.start();
    }

    /** The local operation layer. */
    public DriveFs fs() {
        return fs;
    }

    /** The path where the volume was mounted. */
    public String mountPoint() {
        return mount_point;
    }

    /** Where the volume goes: the configured path, else an OS-appropriate default. */
    public static String defaultMountPoint(DriveConfig cfg) {
        // A configured mount_path always wins.
        if (!cfg.mount_path.equals("")) {
            return cfg.mount_path;
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        String name = cfg.volume_name.equals("") ? "CrushMFTDrive" : cfg.volume_name;
        if (os.startsWith("windows")) {
            String letter = name.replace(":", "").replace("\\", "").trim();
            // On Windows, volume name "Q:" gives "Q:", while "Drive" has five letters and falls
            // back to "Z:".
            if (letter.length() != 1) {
                letter = "Z";
            }
            return letter.toUpperCase() + ":";
        }
        if (os.startsWith("mac")) {
            return "/Volumes/" + name.replace('/', '_');
        }
        return LinuxSmbMount.home() + "/CrushMFTDrive/" + name.replace('/', '_');
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** Mount through SMB; Windows needs build 26100 or later. */
    public void mount() throws Exception {
        SmbMount m;
        if (isWindows()) {
            int build = WinSmbMount.windowsBuild();
            // The error message includes the build number only when it is positive.
            if (build < WinSmbMount.MIN_BUILD) {
                throw new IOException("CrushMFTDrive needs Windows 11 version 24H2 or later" + (build > 0 ? " (this is Windows build " + build + ")." : "."));
            }
            m = new WinSmbMount(fs, cfg, log);
        } else if (isMac()) {
            m = new SmbMount(fs, cfg, log);
        } else {
            m = new LinuxSmbMount(fs, cfg, log);
        }
        m.mount();
        // smb is set only after mount succeeds, so a failed mount leaves mounted() false.
        smb = m;
        mount_point = m.mountPoint();
        log.info("Mounted " + cfg.base_url + " at " + mount_point + " (SMB on 127.0.0.1)");
    }

    /** Is the volume still mounted? */
    public boolean mounted() {
        return smb != null && smb.mounted();
    }

    /** Does the mount ask to be unmounted? */
    public boolean unmountAsks() {
        // Reads smb once into a local, since disconnect may clear it on another thread.
        SmbMount s = smb;
        return s != null && s.unmountAsks();
    }

    /** Stop: wait for pending uploads, unmount the volume, stop the workers, close the session. */
    public String disconnect(long wait_ms) {
        String result = "";
        if (fs != null) {
            // Uploads are drained before unmounting, and any still pending are reported in the
            // result.
            int pending = fs.drain(wait_ms);
            if (pending > 0) {
                result = pending + " file(s) are not uploaded yet. They are saved in the cache and will upload the next time the drive connects.";
            }
        }
        if (smb != null) {
            // When unmount fails, smb stays set, so mounted() still reports the volume.
            if (smb.unmount()) {
                smb = null;
            } else {
                result += (result.equals("") ? "" : " ") + "The drive is still mounted at " + mount_point + ": " + smb.ejectHint();
            }
        }
        // Cleared before the interrupt, so the sleeping housekeeping thread returns instead of
        // looping.
        running = false;
        if (housekeeping != null) {
            housekeeping.interrupt();
        }
        if (fs != null) {
            fs.shutdown();
        }
        if (http != null) {
            http.logout();
        }
        return result;
    }

    public LinkedHashMap<String, String> status() {
        LinkedHashMap<String, String> s = fs == null ? new LinkedHashMap<String, String>() : fs.status();
        // Adds the mount fields to the filesystem status, or to an empty map before connect.
        s.put("mounted", "" + mounted());
        s.put("mount_point", mount_point == null ? "" : mount_point);
        return s;
    }

    // Keep-alive pings, plus flushing dirtied cache journals.
    void housekeeping() {
        long last_journal = 0;
        while (running) {
            try {
                // An interrupt while running is still true just continues the loop.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                if (!running) {
                    return;
                }
            }
            long now = System.currentTimeMillis();
            try {
                // Pings at the configured interval while offline, and every 300000 ms (five
                // minutes) while online.
                long interval = net.offline() ? cfg.ping_interval_ms : 300000;
                if (now - last_ping > interval) {
                    // Updated before the probe, so a failing ping is not retried every second.
                    last_ping = now;
                    net.probe(new Connectivity.Call<Void>() {
                        public Void run() throws IOException {
                            http.ping();
                            return null;
                        }
                    });
                }
            } catch (Exception e) {
                log.debug("ping: " + e);
            }
            // last_journal starts at 0, so the first pass flushes, and after that at most once
            // every 5 seconds.
            if (now - last_journal > 5000) {
                last_journal = now;
                fs.store.flushJournals();
            }
        }
    }
}
