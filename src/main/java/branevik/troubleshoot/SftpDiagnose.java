/*
 * Runs an SSH probe for an SFTP url at an admin's request, or saves an earlier result into a case.
 * A diagnose request checks the url and optional case, passes every key not in OWN to the probe as
 * client configuration, logs the verdict, and keeps the probe's text in RECENT under a
 * random-suffixed id that is returned to the caller. A later request that carries that id as save
 * writes the kept text into a case folder, but only for the admin who ran it and only within KEEP.
 * keep and recent are synchronized on the class because RECENT is shared by all requests.
 */
package branevik.troubleshoot;

import com.branevik.client.File_S;
import com.branevik.client.SshProbe;
import com.branevik.client.VRL;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;

/** Runs an SshProbe against an SFTP url, logs its verdict, and keeps the text for a
 * while so it can be saved into a case. */
public class SftpDiagnose
{
    /* request keys that are ours and not passed on as client configuration */
    static final String[] OWN = {"url", "command", "c2f", "tries", "case", "random", "save"};
    
    /* how long a result is kept for a later save */
    static final long KEEP = 30 * 60 * 1000L;
    
    /**
     * Maps a result id to {admin, time in ms as text, host, probe text}; insertion order makes the
     * first key the oldest entry.
     */
    static final java.util.LinkedHashMap RECENT = new java.util.LinkedHashMap();

    /* Written as .txt into the case folder, with the host in the name. */
    static String save(String case_id, String host, String text)
            throws Exception
    {
        // Host characters other than letters, digits, dots and hyphens become '_', and the time is
        // to the second, so two saves for one host in the same second share a name and the later
        // overwrites.
        String name = "sftp-diagnose-" + host.replaceAll("[^A-Za-z0-9.-]", "_") + "-" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date()) + ".txt";
        String folder = Cases.folder(case_id);
        // A missing case folder throws; run turns that into a no_case reply.
        if((new File_S(folder)).isDirectory() == false)
        {
            throw new IllegalArgumentException("No such case.");
        }
        try(java.io.FileOutputStream out = new java.io.FileOutputStream(new File_S(folder + name)))
        {
            out.write(text.getBytes("UTF-8"));
        }
        return name;
    }
    
    /* Keeps a result under a new id, dropping expired entries first. */
    static synchronized String keep(String by, String host, String text)
    {
        long now = System.currentTimeMillis();
        java.util.Iterator i = SftpDiagnose.RECENT.values().iterator();
        while(i.hasNext())
        {
            // Entries older than KEEP are purged on every keep call.
            if(now - Long.parseLong(((String[]) i.next())[1]) > SftpDiagnose.KEEP)
            {
                i.remove();
            }
        }
        /* at most 50 entries, the oldest go first */
        while(SftpDiagnose.RECENT.size() >= 50)
        {
            // Removing the first key evicts the oldest entry, so the map holds at most 50 after
            // the put below.
            SftpDiagnose.RECENT.remove(SftpDiagnose.RECENT.keySet().iterator().next());
        }
        String id = Long.toString(now, 36) + SftpDiagnose.randomPart();
        SftpDiagnose.RECENT.put(id, new String[]{by, String.valueOf(now), host, text});
        return id;
    }
    
    /* A random suffix, so an id can't be guessed from the time alone. */
    static String randomPart()
    {
        // Masking with Long.MAX_VALUE clears the sign bit, so the base-36 text never starts with a
        // minus sign.
        return Long.toString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE, 36);
    }
    
    static synchronized String[] recent(String id)
    {
        String[] r = (String[]) SftpDiagnose.RECENT.get(id);
        // Expiry is checked here too, since entries are purged only when keep runs.
        return r != null && System.currentTimeMillis() - Long.parseLong(r[1]) <= SftpDiagnose.KEEP ? r : null;
    }
    
    public static String run(java.util.Properties request, String by)
    {
        /* A save only takes a result kept for the same admin. */
        if(request.getProperty("save", "").equals("") == false)
        {
            String[] r = SftpDiagnose.recent(request.getProperty("save", ""));
            // The admin must match the one recorded by keep, so one admin cannot save another
            // admin's result.
            if(r == null || r[0].equals(by) == false)
            {
                return TroubleshootCommands.error("no_result", "That diagnose is no longer kept: run it again.");
            }
            if(Cases.validId(request.getProperty("case", "")) == false)
            {
                return TroubleshootCommands.error("no_case", "No such case.");
            }
            try
            {
                JSONObject o = new JSONObject();
                o.put("saved", SftpDiagnose.save(request.getProperty("case", ""), r[2], r[3]));
                return o.toJSONString();
            }
            catch(Exception e)
            {
                return TroubleshootCommands.error("no_case", String.valueOf(e.getMessage()));
            }
        }
        String url = request.getProperty("url", "");
        VRL vrl;
        try
        {
            vrl = new VRL(url);
        }
        catch(Exception e)
        {
            return TroubleshootCommands.error("bad_url", "Not a url: " + e.getMessage());
        }
        if(vrl.getProtocol().equalsIgnoreCase("sftp") == false)
        {
            return TroubleshootCommands.error("not_sftp", "Diagnose is for SFTP items; this url is " + vrl.getProtocol() + ".");
        }
        String case_id = request.getProperty("case", "").trim();
        // An empty case is allowed and means no save; a non-empty one must be valid before the
        // probe runs.
        if(case_id.equals("") == false && Cases.validId(case_id) == false)
        {
            return TroubleshootCommands.error("no_case", "No such case.");
        }
        /* everything else is passed to the probe as client configuration */
        java.util.Properties config = new java.util.Properties();
        java.util.Enumeration keys = request.keys();
        while(keys.hasMoreElements())
        {
            String key = String.valueOf(keys.nextElement());
            boolean own = false;
            for(int x = 0; x < SftpDiagnose.OWN.length && own == false; x++)
            {
                // Compared case-insensitively, so keys such as URL or Save are held back too.
                own = SftpDiagnose.OWN[x].equalsIgnoreCase(key);
            }
            if(own == false)
            {
                config.put(key, request.getProperty(key));
            }
        }
        // A per-thread system property keyed by the thread id is set for the length of the probe
        // and removed in finally, whatever the outcome.
        System.getProperties().put("crushmft.isTestCall" + Thread.currentThread().getId(), "true");
        try
        {
            SshProbe probe = new SshProbe(url, config);
            // tries must be exactly "true" to be taken as true.
            java.util.Properties result = probe.run(request.getProperty("tries", "false").equals("true"));
            // Requires the probe result to hold a verdict Properties; if it does not, the
            // exception lands in the catch below and the reply is failed.
            Log.log("SERVER", 0, "SFTP diagnose of " + vrl.getHost() + ":" + vrl.getPort() + " by " + by + (request.getProperty("tries", "false").equals("true") ? ", with tries" : "") + ": " + ((java.util.Properties) result.get("verdict")).getProperty("text", ""));
            String text = probe.text();
            if(case_id.equals("") == false)
            {
                // A save failure here also ends in the failed reply, even though the probe
                // finished.
                result.put("saved", SftpDiagnose.save(case_id, vrl.getHost(), text));
            }
            // Kept whether or not it was saved, so the same result can later be saved into another
            // case.
            result.put("result_id", SftpDiagnose.keep(by, vrl.getHost(), text));
            result.put("text", text);
            return ((JSONObject) TroubleshootCommands.json(result)).toJSONString();
        }
        catch(Exception e)
        {
            Log.log("SERVER", 1, e);
            return TroubleshootCommands.error("failed", String.valueOf(e.getMessage()));
        }
        finally
        {
            System.getProperties().remove("crushmft.isTestCall" + Thread.currentThread().getId());
        }
    }
}
