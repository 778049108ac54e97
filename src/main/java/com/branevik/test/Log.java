/*
 * Formats log lines with the current config name, a timestamp and an optional section, prints
 * them, and puts them on the shared logDisk queue. The worker started by the singleton constructor
 * drains that queue through append_log, which reopens the file for each line. During class setup,
 * backup_log rotates any previous BraneVikTest.log into the log folder. store_session_log writes
 * one session's lines to their own file and copies that file into a success or failed folder. The
 * static msg, append_log and setter methods share the Log.class lock.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.Worker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Queues log lines in memory and appends them to BraneVikTest.log from one background worker, so
 * callers never wait on the disk.
 */
public class Log
{
    public static final String  log_dir     = Utils.dir(System.getProperty("crushmft.test.log_dir", "./"));
    public static final String  sessions_dir     = Utils.dir(System.getProperty("crushmft.test.sessions_dir", "./sessions/"));
    
    
    /**
     * Built during class initialization, after log_dir and sessions_dir are set, so backup_log and
     * the worker see those paths.
     */
    private static Log          sing_obj    = new Log();
    public static final Vector  logDisk     = new Vector();
    /**
     * SimpleDateFormat is not thread-safe, so every use here sits under the Log.class lock.
     */
    public static SimpleDateFormat  logDateFormat = new SimpleDateFormat("MM/dd/yyyy_hh:mm:ss.SSS_aa", Locale.US);
    
    /**
     * Shown in each line in place of BraneVik_Test when it is not empty.
     */
    public static String        current_config = ""; // Configuration file in the current processed.
    public static String        log_section = ""; // Section of log
    public static String        server_name = "localhost"; // Server name
    
    static long  max_log_size = 10;
    /**
     * Number of rotated files kept, named BraneVikTest_0.log up to BraneVikTest_(count-1).log in
     * the log folder.
     */
    static int  max_log_count = 100;
    
    public Log()
    {
        backup_log();
        try
        {
            // One worker is the only consumer of logDisk in this code, so lines reach the file in
            // queue order.
            Worker.startWorker(new Runnable()
            {
                public void run()
                {
                    Thread.currentThread().setName("BraneVik Test Logger.");
                    while (true)
                    {
                        // Polls the queue, writing one line per pass and sleeping 300 ms only when
                        // the queue is empty.
                        if (logDisk.size() > 0)
                            Log.append_log(logDisk.remove(0).toString());
                        else
                            try
                            {
                                Thread.sleep(300);
                            }
                            catch (Exception exception)
                            {
                            }
                    }
                }
            }, "BraneVik Test Logger.");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public static void msg(Vector log)
    {
        // The batch goes out under the "Client log" section, and the old section is restored
        // afterwards; each switch also logs "end" and "start" markers.
        String current_section = getLogSection();
        setLogSection("Client log");
        for(int x=0; x<log.size(); x++)
        {
            Log.msg("" + log.get(x));
        }
        // The caller's vector is emptied so the same lines are not logged again on a later call.
        log.clear();
        setLogSection(current_section);
    }
    
    public static void msg(Exception e)
    {
        // Writes the exception with the thread name, then one line per stack frame as
        // class.method_:_line.
        StackTraceElement[] ste = e.getStackTrace();
        Log.msg(Thread.currentThread().getName() + "_:_" + e.toString());
        for(int x=0; x<ste.length; x++)
            Log.msg(ste[x].getClassName() + "." + ste[x].getMethodName() + "_:_" + ste[x].getLineNumber());
    }
    
    /**
     * The line looks like "|_BraneVik_Test_|_<time>_|_<section>_|_text". The section part is left
     * out when it is empty. Synchronized so the queue and the console get lines in the same order.
     */
    public static synchronized void msg(String s)
    {
        String log = "|_" + (current_config.equals("")?"BraneVik_Test":current_config) + "_|_" + Log.logDateFormat.format(new Date())
        + "_|_" + (log_section.equals("") ? "" : log_section + "_|_") + s;
        Log.logDisk.add(log);
        System.out.println(log);
    }
    
    public static void backup_log()
    {
        // Rotation target folder; created on demand so the renames below have a place to land.
        if (!new File(log_dir + "log/").exists())
            new File(log_dir + "log/").mkdirs();
        File f = new File(log_dir + "BraneVikTest.log");
        if (f.exists())
        {
            int maxCount = max_log_count;
            // When max_log_count is 100, this deletes only _99; the next loop then shifts _98 to
            // _99 and so on down to _0 to _1, oldest first, so no rename lands on an existing
            // file. After that, the live log becomes _0.
            for (int x = maxCount - 1; x < 100; x++)
                new File(log_dir + "log/" + "BraneVikTest_" + x + ".log").delete();
            for (int x = maxCount - 1; x > 0; x--)
                new File(log_dir + "log/" + "BraneVikTest_" + (x - 1) + ".log").renameTo(new File(log_dir + "log/" + "BraneVikTest_" + x + ".log"));
    
            f.renameTo(new File(log_dir + "log/" + "BraneVikTest_" + "0.log"));
        }
    }
    
    public static synchronized void append_log(String s)
    {
        RandomAccessFile logFile = null;
        try
        {
            // Opened and closed for each line and positioned at the end, so the write always
            // appends. Being synchronized, calls never interleave their bytes.
            logFile = new RandomAccessFile(log_dir + "BraneVikTest.log", "rw");
            logFile.seek(logFile.length());
            logFile.write((s + "\r\n").getBytes("UTF8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (logFile != null)
                try
                {
                    logFile.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
    }
    
    public static String store_session_log(Vector log, Properties p)
    {
        String f_session_log = "";
        RandomAccessFile logFile = null;
        try
        {
            String stamp;
            // Takes the same lock as msg because logDateFormat is shared.
            synchronized (Log.class)
            {
                stamp = logDateFormat.format(new Date());
            }
            // Slashes, colons and dots in the stamp become underscores, so the time forms one
            // folder name, which is split by outcome.
            String session_log_path = sessions_dir + server_name + "/test_" 
                + stamp.replace('/', '_').replace(':', '_').replace('.', '_') + "/" 
                + (p.getProperty("success", "false").equals("true") ? "success" : "failed") + "/";
            
            File_S f = new File_S(session_log_path);
            f.mkdirs();
            // Without an index property, a 10-character boundary from Common names the file.
            String base_name = "session_" + p.getProperty("index", Common.makeBoundary(10)) + ".log";
            // An existing file is removed first because RandomAccessFile in "rw" mode does not
            // truncate, and older, longer content would otherwise stay at the tail.
            if (new File_S(session_log_path + base_name).exists())
                new File_S(session_log_path + base_name).delete();
            logFile = new RandomAccessFile(session_log_path + base_name, "rw");
            for(int x=0; x<log.size(); x++)
                logFile.write((log.get(x) + "\r\n").getBytes("UTF8"));
            if (p.getProperty("success", "false").equals("true"))
            {
                File_S fs = new File_S(sessions_dir + server_name + "_success/");
                if(!fs.exists()) fs.mkdirs();
                String fs_path = fs.getPath();
                // Adds the separator so the base name joins as a child of the folder.
                if(!fs_path.endsWith("/"))
                    fs_path += "/";
                Common.copy(session_log_path + base_name, fs_path + base_name, true);
            }
            else
            {
                File_S ff = new File_S(sessions_dir + server_name + "_failed/");
                if(!ff.exists()) ff.mkdirs();
                String ff_path = ff.getPath();
                if(!ff_path.endsWith("/"))
                    ff_path += "/";
                Common.copy(session_log_path + base_name, ff_path + base_name, true);
            }
            // Set only after writing and copying succeed; on any exception the method returns "".
            f_session_log = session_log_path + base_name;
        }
        catch (Exception e)
        {
            Log.msg(e);
        }
        finally
        {
            if (logFile != null)
                try
                {
                    logFile.close();
                }
                catch (Exception e)
                {
                    Log.msg(e);
                }
         }
        return f_session_log;
    }
    
    /**
     * @return current configuration
     */
    public static String getCurrentConfig()
    {
        return current_config;
    }
    /**
     * Sets new configuration to log
     * @param new_config
     */
    public static synchronized void setCurrentConfig(String new_config)
    {
        current_config = new_config;
    }
    
    /**
     * @return log section name
     */
    public static String getLogSection()
    {
        return log_section;
    }
    /**
     * Sets the section name for log
     * @param new_section
     */
    public static synchronized void setLogSection(String new_section)
    {
        // The "end" marker is logged under the old section before the switch, and "start" under
        // the new one; msg can re-enter because both hold the same class lock.
        if(!log_section.equals(""))
            Log.msg("end");
        log_section = new_section;
        if(!new_section.equals(""))
            Log.msg("start");
    }
}
