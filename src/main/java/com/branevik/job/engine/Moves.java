package com.branevik.job.engine;

import com.branevik.job.link.Msg;
import com.branevik.job.link.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Runs being moved out of their runner, from the request to leave
    until they are placed in another runner or let go.
 */
final class Moves {
    /** The value of run_runner for a run between runners.
    */
    static final String WAITING = "-";

    final Supervisor s;
    final ConcurrentHashMap<String, Move> moves = new ConcurrentHashMap<>();

    Moves(Supervisor supervisor) {
        s = supervisor;
    }

    /** How long a move waits before it escalates or any runner will do.
        @return milliseconds
    */
    long moveWaitMs() {
        // Reads the wait from the governor in seconds, 60 by default, so the default is 60000 ms.
        return 1000L * s.gov.n("job_engine_move_wait_seconds", 60L);
    }

    /** Asks the runner a run is in to let it go.
        @return whether the request was sent (false if the run has no
            usable runner, is already being moved, or the send failed)
    */
    boolean ask(String run, String to, long heap_mb, String why, String reason, boolean now,
                boolean escalate) {
        RunnerProc r = s.runners.get(s.run_runner.getOrDefault(run, ""));
        if (r == null || r.link == null || r.ending) return false;

        Move m = new Move(run, s.run_epoch.getOrDefault(run, 1L).longValue(), r.id, to, heap_mb, why, reason, escalate);
        // Only one move per run can be pending; a second ask for the same run returns false and
        // sends nothing.
        if (moves.putIfAbsent(run, m) != null) return false;
        // Setting now_sent keeps tick from escalating again, and now_at = asked makes the 30 s
        // limit in tick count from the request.
        if (now) {
            m.now_sent = true;
            m.now_at = m.asked;
        }

        if (!r.link.sendQuiet(Msg.COMMAND, Values.of("id", "move-" + run, "do", "move", "run", run, "now", now, "why", why)))
        {
            // Dropping the move when the send fails lets a later ask try again.
            moves.remove(run);
            return false;
        }

        s.log.log(0, "Run " + run + " is to move out of runner " + r.id + " (" + r.kind + ") to " + (to.equals("none") ? "no runner here" : ("a " + to + " runner")) + (now ? ", at once" : ", at its next boundary") + ": " + why);
        s.event(Values.of("e", "run.moving", "run", run, "epoch", m.epoch, "from", r.id, "to", to, "why", why, "reason", reason, "now", now));
        return true;
    }

    /** A runner's answer to a move request: a refusal drops the move.
    */
    void result(Map body) {
        String id = Values.s(body, "id");
        // Only refusals of move requests are handled; ok answers and other ids are ignored.
        if (!id.startsWith("move-") || Values.b(body, "ok")) return;

        String run = id.substring("move-".length());
        Move m = moves.get(run);
        // A refusal that arrives after the run has left is ignored, since the run is already out
        // of its runner.
        if (m == null || m.left) return;

        moves.remove(run);
        s.log.log(0, "Run " + run + " does not move: " + Values.s(body, "text"));
        s.event(Values.of("e", "run.move_refused", "run", run, "epoch", m.epoch, "why", Values.s(body, "text"), "reason", m.reason));
    }

    /** A move out of the given runner that has not left yet.
        @param reason the reason the move must have, or null for any
        @return the move, or null when there is none
    */
    Move from(String runner, String reason) {
        for (Move m : moves.values()) {
            if (m.left) continue;
            if (!m.from.equals(runner)) continue;
            if (reason != null && !m.reason.equals(reason)) continue;
            return m;
        }
        return null;
    }

    /** Whether the run has a move pending.
    */
    boolean moving(String run) {
        return moves.containsKey(run);
    }

    /** Tells the runner to let the run go at once.
    */
    void now(Move m, String why) {
        if (m.left || m.now_sent) return;

        m.now_sent = true;
        m.now_at = System.currentTimeMillis();

        RunnerProc r = s.runners.get(m.from);
        s.log.log(0, "Run " + m.run + " leaves runner " + m.from + " at once: " + why);
        if (r != null && r.link != null) {
            r.link.sendQuiet(Msg.COMMAND, Values.of("id", "move-" + m.run, "do", "move", "run", m.run, "now", true, "why", m.why));
        }
    }

    /** A run has left its runner: records that and looks for a new place.
    */
    void left(RunnerProc from, Map ev) {
        String run = Values.s(ev, "run");
        Move m = moves.get(run);
        if (m == null) {
            // It left without being asked; it still needs placing.
            m = new Move(run, Values.n(ev, "epoch", 1L), from.id, "none", 0L, "it left its runner", "unknown", false);
            moves.put(run, m);
        }

        m.left = true;
        m.left_at = System.currentTimeMillis();
        m.how = Values.s(ev, "how");

        s.forget(from, run);
        // WAITING marks the run as between runners, so inRunners does not count it.
        s.run_runner.put(run, WAITING);
        s.run_epoch.put(run, m.epoch);
        s.log.log(0, "Run " + run + " left runner " + from.id + " (" + m.how + ") after " + (m.left_at - m.asked) + " ms");

        long threads = Values.n(ev, "threads_left", 0L);
        if (threads > 0 && from.shared()) {
            // Threads left running in the shared runner get it recycled.
            s.gov.recycle(from, "run " + run + " left it with " + threads + " threads still running", true);
        }

        if (!from.shared() && from.runs.isEmpty()) {
            // An own runner with no runs left is ended.
            s.endRunner(from, "done", "its run moved");
        }

        place(m);
    }

    /** Tries to give a run that has left its runner to another runner,
        or lets it go.
    */
    void place(Move m) {
        long now = System.currentTimeMillis();
        // The next attempt from tick comes no sooner than 2 s from now.
        m.next_try = now + 2000;

        if (m.to.equals("none") || s.stopping) {
            // "the engine stops" is the reason only when a target was wanted; a move to "none"
            // keeps its own why.
            release(m, s.stopping && !m.to.equals("none") ? "the engine stops" : m.why);
            return;
        }

        Map a = s.run_assign.get(m.run);
        if (a == null) {
            release(m, "the engine no longer has what the run was started with");
            return;
        }

        // The stored assignment is copied so the changes made here do not carry into later tries.
        LinkedHashMap copy = new LinkedHashMap(a);
        copy.put("restore", true);
        copy.remove("items");
        copy.remove("items_file");

        // After the wait, or when the run is to stop, any runner will do.
        boolean any = now - m.left_at > moveWaitMs() || !m.stop.equals("");
        // Ten waits (600 s by default) without room lets the run go, but a run that is to stop is
        // never let go this way.
        if (now - m.left_at > 10 * moveWaitMs() && m.stop.equals("")) {
            // Waited far too long for room: let it go.
            release(m, "no runner here had room for it for " + (now - m.left_at) / 1000 + " s (" + m.waiting_why + ")");
            return;
        }

        // && binds before ||: an own runner is wanted when asked for, or once any will do and
        // shared was not demanded.
        if (m.to.equals("own") || any && !m.to.equals("shared")) {
            // A runner of its own first.
            String no = s.gov.noRoomOwn(m.heap_mb);
            if (no == null) {
                copy.put("runner", "own");
                copy.put("heap_mb", m.heap_mb);

                RunnerProc r = s.assignOwn(null, copy, m.run, m.epoch, m);
                // If no runner is returned, target stays as it was; when it is "", tick tries
                // again after next_try.
                if (r != null) m.target = r.id;
                return;
            }

            m.waiting_why = no;
            // It may still go to the shared runner.
            if (!any) return;
        }

        copy.put("runner", "shared");

        RunnerProc sh = s.shared();
        String no = null;
        if (sh != null && sh.id.equals(m.from) && !any) {
            // Not back into the runner it just left before it has waited.
            no = "it is the runner the run left";
        } else if (!m.stop.equals("") && sh != null && sh.ready()) {
            // A run that is to stop goes to a ready shared runner regardless of room.
        } else {
            // A run whose assignment has no weight_mb counts as 4 MB.
            no = s.gov.noRoomShared(sh, Values.n(copy, "weight_mb", 4L));
        }
        if (no != null) {
            m.waiting_why = no;
            return;
        }

        // The last argument is true for a run that is to stop, matching the branch above that
        // skips the room check.
        RunnerProc r = s.toShared(copy, m.run, m.epoch, !m.stop.equals(""));
        if (r != null) {
            m.target = r.id;
        } else {
            failed(m, "the shared runner did not take it");
        }
    }

    /** The run has started in runner r; the move is done.
    */
    void placed(RunnerProc r, String run) {
        // A run that starts without a pending move is not logged or reported here.
        Move m = moves.remove(run);
        if (m == null) return;

        s.log.log(0, "Run " + run + " moved from runner " + m.from + " to runner " + r.id + " (" + r.kind + ", " + m.how + ")");
        s.event(Values.of("e", "run.moved", "run", run, "epoch", m.epoch, "from", m.from, "to", r.id, "kind", r.kind, "how", m.how, "why", m.why, "reason", m.reason, "ms", System.currentTimeMillis() - m.asked));

        if (!m.stop.equals("")) {
            // The run was to stop: cancel it in its new runner.
            s.toRunner(run, Values.of("id", "stop-" + run, "do", "cancel", "run", run));
        }
    }

    /** The run could not be given to a runner this time; it keeps waiting.
    */
    void failed(Move m, String why) {
        m.target = "";
        m.waiting_why = why;
        // The run stays marked as between runners, so tick retries it once next_try has passed.
        s.run_runner.put(m.run, WAITING);
        s.run_epoch.put(m.run, m.epoch);
        s.log.log(0, "Run " + m.run + " could not be given to a runner yet: " + why);
    }

    /** Gives up on the move and lets the run go.
    */
    void release(Move m, String why) {
        // Letting the run go removes every record the engine keeps for it, including its
        // assignment.
        moves.remove(m.run);
        s.run_runner.remove(m.run);
        s.run_epoch.remove(m.run);
        s.run_last_event.remove(m.run);
        s.run_assign.remove(m.run);

        s.log.log(0, "Run " + m.run + " is let go: " + why);

        Map ev = Values.of("e", "run.left", "run", m.run, "epoch", m.epoch, "released", true, "from", m.from, "how", m.how, "why", why, "reason", m.reason);
        Map state = s.sendState(m.run);
        // bulk_state is added only when there is state to send.
        if (!state.isEmpty()) ev.put("bulk_state", state);
        s.event(ev);
    }

    /** Forgets the move of a run that is gone.
    */
    void gone(String run) {
        moves.remove(run);
    }

    /** How many moves are pending for the given reason.
    */
    int pending(String reason) {
        int n = 0;
        for (Move m : moves.values()) {
            if (m.reason.equals(reason)) n++;
        }
        return n;
    }

    /** Marks a run waiting between runners to be stopped once placed.
        @return false if the run is not waiting between runners
    */
    boolean stopWaiting(String run, String what) {
        Move m = moves.get(run);
        // Only a run that has already left can be marked; one still in its runner has no Move
        // marked as left.
        if (m == null || !m.left) return false;

        m.stop = what;
        // A next_try of 0 makes the next tick place it at once, and a non-empty stop lets any
        // runner take it.
        m.next_try = 0;
        return true;
    }

    /** Calls off a move the run has not left for yet, and tells its
        runner to keep the run.
        @return false if there was no such move to call off
    */
    boolean callOff(String run) {
        Move m = moves.get(run);
        if (m == null || m.left) return false;

        moves.remove(run);
        RunnerProc r = s.runners.get(m.from);
        if (r != null && r.link != null) {
            r.link.sendQuiet(Msg.COMMAND, Values.of("id", "stay-" + run, "do", "stay", "run", run));
        }
        return true;
    }

    void tick(long now) {
        // Iterates over a copy because place, release and callOff remove entries from moves.
        for (Move m : new ArrayList<>(moves.values())) {
            if (m.left) {
                // A non-empty target means a placement is under way; tick waits for placed or
                // failed.
                if (m.target.equals("") && now >= m.next_try) place(m);
                continue;
            }

            // Escalation happens once, since now() sets now_sent.
            if (m.escalate && !m.now_sent && now - m.asked >= moveWaitMs()) {
                now(m, "it did not reach a boundary in " + moveWaitMs() / 1000 + " s");
            } else if (m.now_sent && now - m.now_at >= 30_000) {
                // Told to leave at once and it has not: call the move off.
                s.log.log(0, "Run " + m.run + " did not leave runner " + m.from + " within 30 s of being told to go at once; the move is called off.");
                // callOff removes the move and tells the runner to keep the run.
                callOff(m.run);
                s.event(Values.of("e", "run.move_refused", "run", m.run, "epoch", m.epoch, "why", "it did not leave within 30 s", "reason", m.reason));
            }
        }
    }

    /** How many runs are in a runner rather than waiting between runners.
    */
    int inRunners() {
        int n = 0;
        for (String runner : s.run_runner.values()) {
            if (!runner.equals(WAITING)) n++;
        }
        return n;
    }

    /**
     * One pending move; left tells whether the run has already left its runner.
     */
    static final class Move {
        final String run;
        final long epoch;
        final String from;
        String to;
        final long heap_mb;
        final String why;
        final String reason;
        final boolean escalate;
        final long asked = System.currentTimeMillis();

        boolean now_sent = false;
        long now_at = 0;
        boolean left = false;
        long left_at = 0;
        String how = "";
        String target = "";
        long next_try = 0;
        String waiting_why = "";

        String stop = "";

        Move(String run, long epoch, String from, String to, long heap_mb, String why, String reason, boolean escalate) {
            this.run = run;
            this.epoch = epoch;
            this.from = from;
            this.to = to;
            this.heap_mb = heap_mb;
            this.why = why;
            this.reason = reason;
            this.escalate = escalate;
        }
    }
}
