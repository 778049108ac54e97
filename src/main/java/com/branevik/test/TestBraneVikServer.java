/*
 * Runs one client session per configured url through login, list, upload, download, byte
 * comparison and delete, recording each step in that session's log. The log is stored with a
 * success flag. test skips blank entries and, once a stop is requested, every entry after it, then
 * logs a summary; session returns whether its flag ended "true".
 */
package com.branevik.test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

/**
 * Tests the server one configuration names: for each url of its "urls" (separated by ";", each
 * with the account in it), a session logs in, lists its root, uploads a file named for this test
 * instance, reads it back, compares it and deletes it. Each session's log is stored as a success
 * or a failure.
 */
public class TestBraneVikServer
{
    final Properties config;
    
    public TestBraneVikServer(Properties config)
    {
        this.config = config;
    }
    
    public void test() throws Exception
    {
        // "urls" wins over "url"; with neither, the single empty entry is skipped.
        String[] urls = config.getProperty("urls", config.getProperty("url", "")).split(";");
        int failed = 0;
        for (int x = 0; x < urls.length; x++)
        {
            if (urls[x].trim().equals("") || Start.isStopRequested())
                continue;
            Log.setLogSection("Session " + x);
            if (!session(urls[x].trim(), x))
                failed++;
        }
        Log.setLogSection("Summary");
        // The session count is every entry of the split, skipped ones included.
        Log.msg(urls.length + " session(s), " + failed + " failed");
    }
    
    boolean session(String url, int index)
    {
        Vector log = new Vector();
        Properties p = new Properties();
        p.put("index", "" + index);
        GenericClient c = null;
        try
        {
            VRL vrl = new VRL(url);
            c = Common.getClient(url, "TEST:", log);
            // Only the exact value "true" turns on acceptAnyCert.
            if (config.getProperty("accept_any_cert", "false").equals("true"))
                c.setConfig("acceptAnyCert", "true");
            log.addElement("login " + vrl.safe() + ": " + c.login(vrl.getUsername(), vrl.getPassword(), ""));
            // A trailing slash is ensured so the test file name can be appended directly.
            String folder = vrl.getPath().endsWith("/") ? vrl.getPath() : vrl.getPath() + "/";
            Vector list = new Vector();
            c.list(folder, list);
            log.addElement("listed " + list.size() + " item(s) in " + folder);
            String path = folder + TestNames.user(index) + ".txt";
            // The content carries the current millis, so each run writes different bytes and a
            // stale file would not compare equal.
            byte[] data = ("test file of " + TestNames.user(index) + " " + System.currentTimeMillis()).getBytes("UTF8");
            try (OutputStream out = c.upload(path, 0, true, true); InputStream in = new ByteArrayInputStream(data))
            {
                in.transferTo(out);
            }
            byte[] back;
            try (InputStream in = c.download(path, 0, -1, true))
            {
                back = in.readAllBytes();
            }
            if (!java.util.Arrays.equals(data, back))
                throw new Exception("The file read back differs from the one written: " + path);
            log.addElement("uploaded and read back " + path + " (" + data.length + " bytes)");
            // A delete that returns false counts as a failure, just like an exception.
            if (!c.delete(path))
                throw new Exception("Could not delete " + path);
            log.addElement("deleted " + path);
            p.put("success", "true");
        }
        catch (Exception e)
        {
            // Any exception from any step ends the session as failed, and its text is logged.
            log.addElement("FAILED: " + e);
            p.put("success", "false");
        }
        finally
        {
            // Logout runs whether the session passed or failed, and its errors are ignored.
            try
            {
                if (c != null)
                    c.logout();
            }
            catch (Exception e)
            {
            }
        }
        Log.store_session_log((Vector) log.clone(), p);
        Log.msg(log);
        return p.getProperty("success").equals("true");
    }
}
