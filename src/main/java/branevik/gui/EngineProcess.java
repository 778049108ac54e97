package branevik.gui;

import com.branevik.client.Common;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One hidden engine child process.  Commands and their JSON results travel
 * over the child's stdin/stdout, one base64-framed line each way.  Anything the
 * engine writes that does not carry a result frame is kept as log text.
 */
public class EngineProcess
{
    final Process proc;
    final OutputStream to_child;
    final LinkedList<String> output = new LinkedList<String>();
    final Map<String, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<String, CompletableFuture<JSONObject>>();
    final AtomicLong ids = new AtomicLong();
    public final long started = System.currentTimeMillis();
    public final String purpose;
    volatile boolean stopping = false;

    static final int MAX_LINES = 3000;

    EngineProcess(List<String> cmd, String purpose) throws Exception
    {
        this.purpose = purpose;
        Common.check_exec();
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(new File("./"));
        pb.redirectErrorStream(true);
        proc = pb.start();
        to_child = proc.getOutputStream();
        Thread reader = new Thread(new Runnable(){public void run(){read();}});
        reader.setName("EngineProcess:" + purpose + ":reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Start an engine child with the "-panel_engine" argument and a headless JVM.
     * xmx_mb of null/empty lets the child pick its own heap default.
     */
    public static EngineProcess start(String purpose, String xmx_mb) throws Exception
    {
        List<String> extra = new ArrayList<String>();
        extra.add("-Djava.awt.headless=true");
        if (xmx_mb != null && !xmx_mb.equals(""))
            extra.add("-Xmx" + xmx_mb + "m");
        List<String> cmd = Common.launcher_copy(ControlPanel.javaCommand(extra, xmx_mb != null && !xmx_mb.equals(""), new String[]{"-panel_engine"}));
        return new EngineProcess(cmd, purpose);
    }

    void read()
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF8"));
            String line;
            while ((line = in.readLine()) != null)
            {
                if (line.startsWith("\u0001CRUSHFTP_PANEL "))
                {
                    // result frame: "\1BRANEVIK_PANEL <id> <base64 json>" or "\1BRANEVIK_PANEL <id>"
                    String rest = line.substring("\u0001CRUSHFTP_PANEL ".length());
                    String[] parts = rest.split(" ", 2);
                    CompletableFuture<JSONObject> f = waiting.remove(parts[0]);
                    if (f != null)
                    {
                        try
                        {
                            String js = parts.length > 1? new String(Base64.getDecoder().decode(parts[1]), "UTF8") : "";
                            f.complete(js.equals("") ? new JSONObject() : (JSONObject)JSONValue.parseWithException(js));
                        }
                        catch (Exception ex)
                        {
                            f.completeExceptionally(ex);
                        }
                    }
                }
                else
                {
                    synchronized (output)
                    {
                        output.addLast(line);
                        while (output.size() > MAX_LINES)
                            output.removeFirst();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // process/stream closed
        }
        for (CompletableFuture<JSONObject> f : waiting.values())
            f.completeExceptionally(new Exception("The " + purpose + " process ended."));
        waiting.clear();
    }

    public boolean alive()
    {
        return proc.isAlive();
    }

    public long pid()
    {
        return proc.pid();
    }

    public Integer exitCode()
    {
        return proc.isAlive() ? null : proc.exitValue();
    }

    /**
     * Send one command to the child and wait for its reply frame.
     *
     * @return the reply object; a reply with "ok" false throws instead.
     */
    public JSONObject call(String command, JSONObject args, long timeout_ms) throws Exception
    {
        if (!proc.isAlive())
            throw new Exception("The " + purpose + " process is not running.");
        String id = "" + ids.incrementAndGet();
        CompletableFuture<JSONObject> f = new CompletableFuture<JSONObject>();
        waiting.put(id, f);
        String line = id + " " + command + " " + Base64.getEncoder().encodeToString((args == null ? new JSONObject() : args).toJSONString().getBytes("UTF8")) + "\n";
        synchronized (to_child)
        {
            to_child.write(line.getBytes("UTF8"));
            to_child.flush();
        }
        JSONObject r;
        try
        {
            r = f.get(timeout_ms, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException ex)
        {
            waiting.remove(id);
            throw new Exception(command + " did not answer in " + (timeout_ms / 1000) + " seconds.");
        }
        catch (ExecutionException ex)
        {
            throw new Exception(ex.getCause().getMessage());
        }
        if (Boolean.FALSE.equals(r.get("ok")))
            throw new Exception(r.get("message") + "");
        return r;
    }

    /**
     * Ask the child to shut down cleanly, then force it if it lingers.
     */
    public void stop(long wait_ms)
    {
        stopping = true;
        try { to_child.close(); } catch (Exception ex) { }
        try
        {
            if (!proc.waitFor(wait_ms, TimeUnit.MILLISECONDS))
            {
                proc.destroy();
                if (!proc.waitFor(5, TimeUnit.SECONDS))
                    proc.destroyForcibly();
            }
        }
        catch (InterruptedException ex)
        {
            proc.destroyForcibly();
        }
    }

    public List<String> tail(int lines)
    {
        synchronized (output)
        {
            int from = Math.max(0, output.size() - lines);
            return new ArrayList<String>(output.subList(from, output.size()));
        }
    }
}
