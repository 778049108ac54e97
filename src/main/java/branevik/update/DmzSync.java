package branevik.update;

import com.branevik.client.Common;
import com.branevik.client.Worker;

import branevik.handlers.Log;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.daemon.DMZBus;
import branevik.server.daemon.DMZInstance;
import branevik.server.daemon.GenericServer;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps a DMZ on its server's version.
 * <br> A server brings its linked DMZs to a version before it switches to it, and a
 * periodic pass brings a DMZ that runs another version to the server's.
 * <br> A DMZ that runs a newer version stays on it, unless the switch must be exact.
 * <br> A DMZ that does not say its version is asked to update from its own channel and
 * not waited for.
 */
public class DmzSync {

    /** Ask the DMZ instance which version it runs: {"version"="99", optional "state"/"target"/"message"/"running"}. */
    public static final String GET_VERSION = "GET:UPDATE_VERSION";
    /** Bring the DMZ instance to a version: data {"version"="99", optional "channel"="", "who"=""}. */
    public static final String RUN_SYNC = "RUN:UPDATE_SYNC";
    public static final String REFUSED = "A DMZ runs its server's version: update or roll back its server, which brings this DMZ to the same version first.";

    /** How long a switch waits for the DMZ to reach the version. */
    static long deadline_ms = 15 * 60 * 1000L;
    /** How often a running switch asks the DMZ how it goes. */
    static long poll_ms = 5 * 1000L;

    /** How often a running server looks at each of its DMZs. */
    static final long CHECK_EVERY_MS = 5 * 60 * 1000L;
    /** A DMZ that could not be brought to the version is looked at again after this. */
    static final long RETRY_AFTER_MS = 30 * 60 * 1000L;
    /** The time of the next look at each DMZ. */
    static final HashMap<String, Long> next_look = new HashMap<String, Long>();
    /** One thing with a DMZ at a time, per DMZ. */
    static final HashMap<String, Object> locks = new HashMap<String, Object>();

    /** The DMZ instances of this server that are up and reachable over the bus. */
    static List<String> linked() {
        java.util.ArrayList<String> out = new java.util.ArrayList<String>();
        // A DMZ process has no DMZs of its own, and a server not yet started has no server list:
        // both get an empty list.
        if (Common.dmz_mode || ServerStatus.thisObj == null)
            return out;
        Vector servers = ServerStatus.thisObj.main_servers;
        for (int x = 0; servers != null && x < servers.size(); x++) {
            if (!(servers.elementAt(x) instanceof DMZInstance))
                continue;
            DMZInstance d = (DMZInstance) servers.elementAt(x);
            // The same element is both a DMZInstance and a GenericServer; each cast gives one view
            // of it.
            GenericServer g = (GenericServer) servers.elementAt(x);
            Properties info = d.info();
            // A version 6 instance counts as up only with a session and at least one link up.
            boolean up = g.socket_created && g.busyMessage().equals("") && (
                    !info.getProperty("version", "").equals("6") ||
                    (info.containsKey("session") && !info.getProperty("links_up", "0").equals("0")));
            // An instance without a bus entry cannot be sent commands, so it is left out even when
            // it is up.
            if (!up || DMZBus.get(d.instanceName()) == null)
                continue;
            out.add(d.instanceName());
        }
        return out;
    }

    /**
     * One lock object per instance name, made on first use and kept. Making it under the map's
     * lock gives every thread the same object.
     */
    static Object lock(String instance) {
        synchronized (locks) {
            Object o = locks.get(instance);
            if (o == null) {
                o = new Object();
                locks.put(instance, o);
            }
            return o;
        }
    }

    /** The version this DMZ runs, or null when it does not answer or does not say. */
    public static String version(String instance, int tries_seconds) {
        Properties info = ask(instance, tries_seconds);
        return info == null ? null : info.getProperty("version");
    }

    /**
     * The properties this DMZ answered with, or null when it did not answer or its answer
     * names no version.
     */
    @SuppressWarnings("unchecked")
    static Properties ask(String instance, int tries_seconds) {
        try {
            String id = branevik.handlers.Common.makeBoundary();
            DMZBus.sendCommand(instance, new Properties(), GET_VERSION, id);
            Properties response = DMZBus.getResponse(id, tries_seconds);
            // The answer carries its properties under "data" or at its top level; both are read
            // the same way.
            Properties reply = response == null ? null :
                    (response.get("data") instanceof Properties ? (Properties) response.get("data") : response);
            // An empty version counts as no answer, so callers treat the DMZ as one that does not
            // say its version.
            if (reply == null || reply.getProperty("version", "").equals(""))
                return null; // No answer from it, or an answer without a version.
            return reply;
        } catch (Throwable t) {
            // Any failure on the bus also reads as no answer.
            return null;
        }
    }

    /**
     * Brings the DMZs on this server to the same version, before this server switches to it.
     * @throws UpdateException when a DMZ did not switch with it.
     */
    static void beforeSwitch(String version, String channel, String who, boolean exact) throws UpdateException {
        List<String> dmzs = linked();
        // The first DMZ that fails throws and ends the loop; the DMZs before it stay on the
        // version they were brought to.
        for (String instance : dmzs)
            bring(instance, version, channel, who, true, exact);
        // With no linked DMZ the staged message is left as it is.
        if (!dmzs.isEmpty())
            Updater.state.set("staged", "Version " + version + " is ready, and " +
                    (dmzs.size() == 1 ? "the DMZ is" : "the " + dmzs.size() + " DMZs are") + " on it" +
                    (exact ? "" : " or on a newer one") + ": switching this server.");
    }

    /**
     * True when the DMZ runs a newer version than the version brought to it and the
     * switch need not be exact: the DMZ then stays on its version.
     */
    static boolean leave(String dmz_version, String version, boolean exact) {
        // A null version is never left. For example, a DMZ on "12" with version "11" stays unless
        // exact; with exact it is brought back to "11".
        return !exact && dmz_version != null && Manifest.compareVersions(dmz_version, version) > 0;
    }

    /** Brings one DMZ to a version, waits for it there, or fails the switch. */
    static void bring(String instance, String version, String channel, String who, boolean forSwitch, boolean exact) throws UpdateException {
        // The lock is held for the whole switch, up to deadline_ms, so a periodic pass on the same
        // DMZ waits for it.
        synchronized (lock(instance)) {
            Properties info = ask(instance, 8);
            if (info == null) { // A DMZ that does not say its version keeps its own channel.
                // The switch goes on without this DMZ: the call returns and nothing is thrown.
                legacyUpdate(instance, version);
                return;
            }
            String is = info.getProperty("version");
            if (is.equals(version))
                return;
            if (leave(is, version, exact)) {
                Log.log("UPDATE", 0, "The DMZ " + instance + " runs version " + is + ", newer than version " + version +
                        ": it stays on it (an update moves a DMZ only forward; one linked to two servers runs the newer of their versions).");
                return;
            }
            if (forSwitch)
                Updater.state.set("staged", "Version " + version + " is ready; bringing the DMZ " + instance + " (version " + is + ") to it first.");
            Log.log("UPDATE", 0, "The DMZ " + instance + " runs version " + is + "; asking it to switch to version " + version + ", its server's.");
            Properties data = new Properties();
            data.put("version", version);
            data.put("channel", channel == null ? "" : channel);
            data.put("who", who == null ? "its server" : who);
            Properties reply = null;
            try {
                String id = branevik.handlers.Common.makeBoundary();
                DMZBus.sendCommand(instance, data, RUN_SYNC, id);
                Properties response = DMZBus.getResponse(id, 20);
                reply = response == null ? null :
                        (response.get("data") instanceof Properties ? (Properties) response.get("data") : response);
            } catch (Throwable t) {
                reply = null;
            }
            // No answer within 20 seconds fails the switch before anything is waited for.
            if (reply == null)
                throw new UpdateException("dmz", "the DMZ " + instance + " did not answer when asked to switch to version " + version +
                        "; this server stays on its version with it");
            if (!reply.getProperty("error", "").equals(""))
                throw new UpdateException("dmz", "the DMZ " + instance + " cannot switch to version " + version + ": " +
                        reply.getProperty("error") + "; this server stays on its version with it");
            // With the default deadline_ms this is 15 minutes from now.
            long deadline = System.currentTimeMillis() + deadline_ms;
            // The last version the DMZ reported, for the failure message.
            String last = is;
            String why = "";
            while (System.currentTimeMillis() < deadline) {
                // Only a switch can be cancelled; the periodic pass waits out its deadline.
                if (forSwitch && Updater.cancel)
                    throw new UpdateException("cancelled", "the update was cancelled while the DMZ " + instance + " switched");
                try {
                    Thread.sleep(poll_ms);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and falls through to the failure below.
                    break;
                }
                Properties now = ask(instance, 4);
                // A DMZ that restarts on the new version does not answer for a while.
                if (now == null)
                    continue; // One missed answer is not a failed switch.
                last = now.getProperty("version");
                if (last.equals(version)) {
                    Log.log("UPDATE", 0, "The DMZ " + instance + " runs version " + version + ", its server's.");
                    return;
                }
                // Only a failure for this same target counts, and only once the DMZ's update has
                // stopped. A failed state left from another target, or a failure while it still
                // runs, is waited through.
                if (now.getProperty("state", "").equals("failed") && now.getProperty("target", "").equals(version) && !now.getProperty("running", "").equals("true")) {
                    why = now.getProperty("message", "");
                    break; // The DMZ's switch to this version failed and it is no longer running.
                }
            }
            // For example, with deadline_ms at 15 minutes and no message: "did not get to version
            // 99 within 15 minutes (it runs version 98)".
            throw new UpdateException("dmz", "the DMZ " + instance + " did not get to version " + version +
                    (why.equals("") ? " within " + (deadline_ms / 60000L) + " minutes" : ": " + why) +
                    " (it runs version " + last + "); this server stays on its version with it");
        }
    }

    /** A DMZ that did not say its version: it is asked to update from its own channel, not waited for. */
    static void legacyUpdate(String instance, String version) {
        Log.log("UPDATE", 0, "The DMZ " + instance + " did not say its version: it runs a build from before the version sync, " +
                "or it does not answer. It is asked to update from its own channel and not waited for; check that it runs version " + version + ".");
        try {
            Properties data = new Properties();
            data.put("command", "updateNow");
            data.put("instance", instance);
            // This goes through the admin instance handler, not DMZBus. Any failure is only
            // logged.
            AdminControls.handleInstance(data, "(CONNECT)", 20);
        } catch (Throwable t) {
            Log.log("UPDATE", 1, t);
        }
    }

    /**
     * The periodic pass: a DMZ that runs an older version than this server is brought to
     * it, each DMZ no more often than CHECK_EVERY_MS, and after a failure not before
     * RETRY_AFTER_MS.
     */
    static void tick() {
        // A DMZ process, a developer's build or a server in the middle of its own update brings no
        // DMZ anywhere.
        if (Common.dmz_mode || ServerStatus.thisObj == null || Running.version == null || Updater.isRunning())
            return; // Only a server that runs from a version and is not updating itself.
        String version = Running.version;
        long now = System.currentTimeMillis();
        for (String instance : linked()) {
            // The next look is checked and moved forward under the map's lock before the worker
            // starts. Two passes therefore never start two workers for the same DMZ within
            // CHECK_EVERY_MS.
            synchronized (next_look) {
                Long at = next_look.get(instance);
                if (at != null && at > now)
                    continue;
                next_look.put(instance, now + CHECK_EVERY_MS);
            }
            try {
                Worker.startWorker(() -> {
                    Properties info = ask(instance, 4);
                    if (info == null || info.getProperty("version").equals(version) || info.getProperty("running", "").equals("true"))
                        return; // No answer, already on the version, or busy with an update.
                    // exact is false here, so a DMZ on a newer version is never brought back by
                    // the periodic pass.
                    if (leave(info.getProperty("version"), version, false))
                        return; // It runs a newer version and stays on it.
                    try {
                        // forSwitch is false, so neither the staged message nor Updater.cancel is
                        // touched.
                        bring(instance, version, Updater.channel(), "its server, which runs version " + version, false, false);
                    } catch (UpdateException e) {
                        Log.log("UPDATE", 0, "The DMZ " + instance + " is not on its server's version: " + e.getMessage() +
                                ". Tried again in " + (RETRY_AFTER_MS / 60000L) + " minutes.");
                        synchronized (next_look) {
                            // After a failure the next look comes 30 minutes later instead of 5.
                            next_look.put(instance, System.currentTimeMillis() + RETRY_AFTER_MS);
                        }
                    }
                }, "DMZ version " + instance);
            } catch (Exception e) {
                // The next look was already moved forward, so the DMZ is looked at again after
                // CHECK_EVERY_MS.
                Log.log("UPDATE", 1, e);
            }
        }
    }

    /**
     * Answers the server's version question, and takes the order to switch this DMZ to a version.
     * <br> The switch runs on its own thread, so the command returns at once.
     */
    public static Properties command(String type, Properties data) {
        if (type.equalsIgnoreCase(GET_VERSION)) {
            Properties reply = new Properties();
            // A build that does not run from a version answers with an empty version, which the
            // server treats as no version at all.
            reply.put("version", Running.version == null ? "" : Running.version);
            UpdateState state = Updater.state;
            reply.put("state", state.state == null ? "" : state.state);
            reply.put("target", state.target == null ? "" : state.target);
            reply.put("message", state.message == null ? "" : state.message);
            reply.put("running", String.valueOf(Updater.isRunning()));
            return reply;
        }
        if (type.equalsIgnoreCase(RUN_SYNC)) {
            Properties reply = new Properties();
            String version = data == null ? "" : data.getProperty("version", "");
            String channel = Updater.channelOf(data == null ? null : data.getProperty("channel"));
            String who = data == null ? "its server" : data.getProperty("who", "its server");
            // The checks go in order and only the first that fails is answered.
            if (!Common.dmz_mode)
                reply.put("error", "this is not a DMZ");
            else if (!Manifest.safeVersion(version))
                reply.put("error", "no version was named");
            else if (Running.version == null)
                reply.put("error", "this DMZ does not run from a version folder (a developer's build), so it cannot switch");
            else {
                try {
                    // The answer says only that the switch started. The server follows it by
                    // asking GET_VERSION until the version or a failed state shows.
                    Worker.startWorker(() -> {
                        // Waits up to 10 minutes for an update already running here.
                        for (int x = 0; x < 1200 && Updater.isRunning(); x++) {
                            try {
                                // 1200 sleeps of 500 ms are 600 seconds. syncTo is called after
                                // them whether or not the other update ended.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        Updater.syncTo(version, channel == null ? Updater.channel() : channel, "its server for " + who);
                    }, "DMZ to version " + version);
                    reply.put("started", "true");
                } catch (Exception e) {
                    reply.put("error", "no thread for the switch: " + e);
                }
            }
            return reply;
        }
        // Any other command type is not handled here.
        return null;
    }

    /**
     * The way a server's version is brought onto a DMZ, as a decision: "none" when it
     * runs it, a switch or rollback to a kept version, a bundle or fetch of a newer one.
     * <br> An older version that is not kept here is refused.
     */
    static String plan(String version, String running, boolean kept, boolean olderThanHighest, boolean bundle) {
        // When running is null, only olderThanHighest can make this a rollback.
        if (version.equals(running))
            return "none";
        boolean rollback = (running != null && Manifest.compareVersions(version, running) < 0) || olderThanHighest;
        if (kept)
            return rollback ? "rollback" : "switch";
        // For example, running "12", version "11" and not kept gives a refusal, because a fetch
        // goes only forward.
        if (rollback)
            return "refuse: version " + version + " is older than the one this DMZ runs and is not kept here, so it cannot be fetched";
        return bundle ? "bundle" : "fetch";
    }

}
