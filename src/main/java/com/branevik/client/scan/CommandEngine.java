/*
 * Scans an upload by writing it to a staging file and running a configured local program on that
 * file, judging the result from the program's exit code. open() checks that the program exists,
 * creates a uniquely named, owner-only file and returns a Session. The caller streams bytes
 * through write() and then calls finish() or abort(). finish() waits for one of max_at_once slots,
 * shared through lock and in_use, runs the program under a timeout, deletes the file and updates
 * the shared counters and running average. Any verdict other than clean or infected marks the
 * engine down for 30 seconds.
 */
package com.branevik.client.scan;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs a local program on each uploaded file and reads the verdict from
 * its exit code. The file is written to a private staging folder and its
 * path is passed as an argument; the program is started without a shell. */
public class CommandEngine implements ScanEngine {
final String name;
final String command;
final String args;            // "{file}" marks where the file goes; without it the file goes at the end
final Set<Integer> clean_codes;
final Set<Integer> infected_codes;
final Pattern threat;         // Optional extraction of the threat name from the output.
/**
 * timeout_s bounds the wait for a free slot and, separately, the program run, so finish() can take
 * roughly twice timeout_s.
 */
final int timeout_s, max_at_once;
/**
 * Guards in_use; waiting sessions sleep on it and are woken by notifyAll when a run ends.
 */
final Object lock = new Object();
int in_use = 0;
volatile long down_until = 0;          // Step away for a while after a failure.
volatile String last_error = "";
volatile long last_error_time = 0;
final java.util.concurrent.atomic.AtomicLong requests = new java.util.concurrent.atomic.AtomicLong(),
   clean = new java.util.concurrent.atomic.AtomicLong(), infected = new java.util.concurrent.atomic.AtomicLong(),
   errors = new java.util.concurrent.atomic.AtomicLong(), bytes = new java.util.concurrent.atomic.AtomicLong();
/**
 * Running average that gives each new run weight 1/8; see finish().
 */
volatile long avg_ms = 0;

public CommandEngine(Properties cfg) {
   command = cfg.getProperty("command", "").trim();
   args = cfg.getProperty("args", "{file}");
   // Unparsable tokens are skipped, so "0,x" yields {0}, and an all-invalid string yields an empty
   // set that matches no code.
   clean_codes = codes(cfg.getProperty("clean_codes", "0"));
   infected_codes = codes(cfg.getProperty("infected_codes", "1"));
   Pattern p = null;
   String tp = cfg.getProperty("threat_pattern", "").trim();
   if(!tp.equals("")) {
      // An invalid pattern is ignored, leaving threat null, so infected verdicts then carry an
      // empty threat name.
      try { p = Pattern.compile(tp); } catch(Exception e1) {}
   }
   threat = p;
   // Clamped to at least 1, so a configured "0" becomes 1 second.
   timeout_s = Math.max(1, IcapEngine.parseInt(cfg.getProperty("timeout_s", "300"), 300));
   max_at_once = Math.max(1, IcapEngine.parseInt(cfg.getProperty("max_connections", "4"), 4));
   String n = cfg.getProperty("name", "").trim();
   // Falls back to the program's file name, e.g. "/opt/scan/run" gives "run".
   name = n.equals("") ? new File(command).getName() : n;
}
static Set<Integer> codes(String s) {                    // Anything from "0" to "0,1" to "0 1".
   Set<Integer> set = new HashSet<Integer>();
   // A leading separator produces an empty first token, e.g. " 0,1" splits to "", "0", "1"; the
   // check below skips it.
   String[] parts = s.split("[,\\s]+");
   for(int x=0; x<parts.length; x++) {
      try { if(!parts[x].trim().equals("")) set.add(Integer.parseInt(parts[x].trim())); } catch(NumberFormatException e) {}
   }
   return set;
}
// The args string turned into an argument vector. Double quotes keep
// spaces together; nothing else is interpreted.
List<String> argv(String file) {
   List<String> list = new ArrayList<String>();
   list.add(command);
   StringBuilder cur = new StringBuilder();
   boolean quoted = false, any = false;
   // Example: args -q "{file}" --x with file /s/a.bin gives [command, "-q", "/s/a.bin", "--x"].
   for(int x=0; x<args.length(); x++) {
      char ch = args.charAt(x);
      if(ch == '"') {
         quoted = !quoted;
         // Setting any means a bare pair of quotes still produces an empty argument rather than
         // nothing.
         any = true;
      }
      else if(Character.isWhitespace(ch) && !quoted) {
         // {file} is replaced inside each token, so a form like --in={file} also works.
         if(any || cur.length() > 0) list.add(cur.toString().replace("{file}", file));
         cur.setLength(0);
         any = false;
      }
      else
         cur.append(ch);
   }
   if(any || cur.length() > 0) list.add(cur.toString().replace("{file}", file));
   // Tested on the raw args string, so {file} anywhere, even inside quotes, stops the path from
   // being appended.
   if(args.indexOf("{file}") < 0) list.add(file);            // Without {file} the file goes last.
   return list;
}

public String name() { return name; }
public String type() { return "command"; }
public boolean isUp() { return System.currentTimeMillis() >= down_until; }
/**
 * Counts an error and keeps isUp() false for the next 30 seconds; the engine comes back on its own
 * afterwards.
 */
public void markDown(String why) { down_until = System.currentTimeMillis() + 30000; last_error = why; last_error_time = System.currentTimeMillis(); errors.incrementAndGet(); }
public String signatureTag() { return ""; }
public void close() {}

public Properties describe() {
   Properties p = new Properties();
   p.put("engine", name); p.put("type", "command");
   p.put("address", command);
   File f = new File(command);
   if(command.equals(""))
      p.put("error", "no program set");
   else if(!f.isFile())
      p.put("error", "no such program: " + command);
   else if(!f.canExecute())
      p.put("error", "not executable: " + command);
   // ok reflects only the three file checks above; the program is not run here.
   p.put("ok", p.containsKey("error") ? "false" : "true");
   p.put("args", args);
   return p;
}

public Properties status() {
   Properties p = new Properties();
   p.put("name", name); p.put("type", "command");
   p.put("address", command);
   p.put("up", "" + isUp());
   p.put("down_until", "" + down_until);
   p.put("last_error", last_error);
   p.put("last_error_time", "" + last_error_time);
   p.put("requests", "" + requests.get());
   p.put("clean", "" + clean.get());
   p.put("infected", "" + infected.get());
   p.put("errors", "" + errors.get());
   p.put("bytes", "" + bytes.get());
   p.put("avg_ms", "" + avg_ms);
   // Read under the lock because in_use is a plain field changed by finishing sessions.
   synchronized(lock) { p.put("in_use", "" + in_use); }
   p.put("limit", "" + max_at_once);
   return p;
}

/** The working folder: "cmd" under the staging area, locked down to its
 * owner where the file system allows it. */
static File folder() throws IOException {
   File f = new File(Spool.stagingFolder(), "cmd");
   if(!f.isDirectory()) {
      f.mkdirs();
      // Permissions are set only when the folder is first seen missing.
      try { java.nio.file.Files.setPosixFilePermissions(f.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwx------")); } catch(Exception e) { /* Unsupported OS, the staging area's permissions have to do. */ }
   }
   return f;
}

public ScanSession open(ScanContext ctx) throws IOException {
   File f = new File(command);
   // An empty or missing program marks the engine down before any file is created.
   if(command.equals("") || !f.isFile()) { markDown("no such program: " + command); throw new IOException("no such program: " + command); }
   String ext = ctx == null ? "" : ctx.extension();
   // The extension is kept only if it is 1 to 8 lowercase letters or digits, e.g. "pdf" gives
   // ".pdf", while "PDF" or "tar.gz" gives ".bin".
   File file = new File(folder(), Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(System.nanoTime())
      + (ext.matches("[a-z0-9]{1,8}") ? "." + ext : ".bin"));
   OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 65536);
   try { java.nio.file.Files.setPosixFilePermissions(file.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")); } catch(Exception e) {}
   return new Session(file, out);
}

class Session implements ScanSession {
   final File file;
   final OutputStream out;
   long sent = 0;
   ScanVerdict verdict = null;
   boolean done = false;
   Session(File file, OutputStream out) { this.file = file; this.out = out; }
   public void write(byte[] b, int off, int len) throws ScanRejectedException {
      // Once a verdict exists (a write failure or abort), every later write rethrows it.
      if(verdict != null) throw new ScanRejectedException(verdict);
      try {
         out.write(b, off, len);
         sent += len;
      }
      catch(IOException e) {
         verdict = ScanVerdict.error(name, "writing the file to scan: " + e.getMessage());
         cleanup();
         throw new ScanRejectedException(verdict, e);
      }
   }
   public ScanVerdict early() { return verdict; }
   /**
    * The done flag lets this run once even though write failures, finish() and abort() all reach
    * it.
    */
   void cleanup() { if(done) return; done = true; try { out.close(); } catch(IOException e1) {} file.delete(); }
   public ScanVerdict finish() {
      // After a write failure or abort, the stored verdict is returned without running the program
      // or touching the counters.
      if(verdict != null) return verdict;
      long t0 = System.currentTimeMillis();
      try {
         out.close();
         // At most max_at_once commands run at the same time; wait up to
         // timeout_s for a free slot.
         synchronized(lock) {
            // The deadline is fixed before the loop, so repeated or early wakeups cannot stretch
            // the total wait past timeout_s.
            long deadline = System.currentTimeMillis() + (long) timeout_s * 1000L;
            while(in_use >= max_at_once) {
               long left = deadline - System.currentTimeMillis();
               if(left <= 0) throw new IOException("all " + max_at_once + " runs of " + name + " are busy");
               // wait releases the lock, letting finishing sessions decrement in_use and notify.
               lock.wait(left);
            }
            in_use++;
         }
         try {
            verdict = run();
         }
         finally {
            // Released in finally, so a run that throws still frees its slot and wakes waiters.
            synchronized(lock) { in_use--; lock.notifyAll(); }
         }
      }
      catch(Exception e) {
         // Exceptions, including a busy timeout or interruption, become an error verdict, which
         // marks the engine down below.
         verdict = ScanVerdict.error(name, e.getClass().getSimpleName() + ": " + e.getMessage());
      }
      finally {
         cleanup();
      }
      requests.incrementAndGet();
      bytes.addAndGet(sent);
      if(verdict.isClean())
         CommandEngine.this.clean.incrementAndGet();
      else if(verdict.kind.equals("infected"))
         CommandEngine.this.infected.incrementAndGet();
      else
         markDown(verdict.detail);     // Any other outcome is a failure of the engine.
      long ms = System.currentTimeMillis() - t0;
      // Example: with avg_ms 100 and a 180 ms run, (700 + 180) / 8 = 110; the first run sets the
      // average directly.
      avg_ms = avg_ms == 0 ? ms : (avg_ms * 7 + ms) / 8;
      return verdict;
   }

   ScanVerdict run() throws Exception {
      ProcessBuilder pb = new ProcessBuilder(argv(file.getPath()));
      // Merging stderr into stdout lets the single reader thread drain both streams.
      pb.redirectErrorStream(true);
      Process p = pb.start();
      final InputStream in = p.getInputStream();
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      Thread reader = new Thread(() -> {                // Drains the merged output so the process cannot block on a full pipe; keeps the first 64 KB.
         byte[] b = new byte[8192];
         try { int n; while((n = in.read(b)) >= 0) { if(output.size() < 65536) output.write(b, 0, Math.min(n, 65536 - output.size())); } } catch(IOException e1) {}
      }, "scan command output");
      reader.setDaemon(true);
      reader.start();
      // On timeout the process is killed; the daemon reader thread is left to end with the pipe.
      if(!p.waitFor(timeout_s, java.util.concurrent.TimeUnit.SECONDS)) {
         p.destroyForcibly();
         return ScanVerdict.error(name, "no answer in " + timeout_s + " s");
      }
      // The join is bounded, so a lingering pipe cannot hold the slot, though the captured output
      // may then be partial.
      reader.join(2000);
      int code = p.exitValue();
      String text = output.toString("UTF-8");
      // Clean codes are checked first, so a code listed in both sets counts as clean.
      if(clean_codes.contains(code))
         return ScanVerdict.clean(name);
      if(infected_codes.contains(code)) {
         String t = "";
         if(threat != null) {
            Matcher m = threat.matcher(text);
            // Uses group 1 if the pattern has a group, else the whole match, e.g. "FOUND: (\S+)"
            // on "x FOUND: Foo" gives "Foo".
            if(m.find()) t = m.groupCount() >= 1 ? m.group(1) : m.group();
         }
         return ScanVerdict.infected(name, t, "exit code " + code);
      }
      String last = text.trim();
      // Keeps only the last 300 characters and flattens newlines so the detail fits on one line.
      if(last.length() > 300) last = last.substring(last.length() - 300);
      return ScanVerdict.error(name, "exit code " + code + (last.equals("") ? "" : ": " + last.replace('\n', ' ')));
   }

   public void abort() {
      // An earlier verdict, such as a write failure, is kept rather than overwritten.
      if(verdict == null) verdict = ScanVerdict.error(name, "abandoned");
      cleanup();
   }
}
}
