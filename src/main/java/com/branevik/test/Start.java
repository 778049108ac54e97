/*
 * Sets crushmft system properties, loads configuration Properties from "./" or from each argument,
 * and tests them in order, checking the stop file before each one. testServer runs
 * TestBraneVikServer only when test_enabled is true, after pointing Log's server and config names
 * at that server. At the end, main clears the config name, waits for the log queue to drain and
 * exits.
 */
package com.branevik.test;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class Start
{
    public static final String version = "1.0.0";
    
    public static void main(String[] args)
    {
        try
        {
            // crushmft.users is only defaulted, so a value passed with -D is kept.
            System.getProperties().put("crushmft.max_threads", "20000");
            if(System.getProperty("crushmft.users") == null)
                System.getProperties().put("crushmft.users", "./");
            System.getProperties().put("crushmft.version", "27");
            
            // This first Log call loads Log, which rotates the previous log file and starts its
            // writer.
            Log.msg("=============================== Start Test. Version : " + version + " ===============================");
            Log.msg("Load configuration files.");
            Vector configs = new Vector();
            if(args.length == 0)
            {
                configs = Utils.loadConfigs("./");
            }
            else
            {
                for(int x=0; x<args.length; x++)
                    configs.addAll(Utils.loadConfigs(args[x]));
            }
            if (configs != null)
                Log.msg("Found " + configs.size() + " configuration file");
            
            //Test each configuration file
            for (int x = 0; x < configs.size(); x++)
            {
                // The stop file is checked only between configurations, so a server test already
                // running is finished first.
                if (!isStopRequested())
                {
                    Properties p = (Properties) configs.get(x);
                    // A null or non-Properties entry ends main at once, and the finally block then
                    // exits without the queue wait below.
                    if (p != null && p instanceof Properties)
                        testServer(p);
                    else
                        return;
                }
                else
                {
                    Log.msg("Stop requested. Skipping the remaining configurations.");
                    break;
                }
            }
            // Cleared so the closing lines carry "BraneVik_Test" again.
            Log.setCurrentConfig("");
            if (isStopRequested())
                Log.msg("Test stopped on request.");
            Log.msg("============================== End Test. Version : " + version + "   ================================");
            //make sure that all messages in the queue were flushed to file
            int count = 0;
            // Waits at most 1000 polls of 100 ms, about 100 seconds, for the writer to empty
            // logDisk.
            while (Log.logDisk.size() != 0 && (count++ < 1000))
            {
                Thread.sleep(100);
            }
            System.exit(0);
        }
        catch (Exception e)
        {
            Log.msg(e);
        }
        finally
        {
            // Reached after a caught exception or the early return, so both paths also end with
            // status 0.
            System.exit(0);
        }
    }
    /**
     * @return true if system property 'crushmft.test.stop_file' names a file that exists
     */
    public static boolean isStopRequested()
    {
        String stop_file = System.getProperty("crushmft.test.stop_file", "");
        return (!stop_file.equals("") && (new File(stop_file)).exists());
    }
    
    /**
     * Runs the tests on the server described in the config properties object,
     * when test_enabled is true.
     * 
     * @param config configuration for the server
     */
    public static void testServer(Properties config)
    {
        try
        {
            if (config.getProperty("test_enabled", "false").equals("true"))
            {
                // server_name is copied even when empty, because store_session_log builds paths
                // from it. The config name is replaced only when non-empty, so an unnamed server
                // keeps the previous header.
                Log.server_name = config.getProperty("server_name", "");
                Log.msg("CONFIGURATION FILE : @@@@@ " + config.getProperty("server_name", "") + " @@@@@");
                if(!config.getProperty("server_name", "").equals(""))
                    Log.setCurrentConfig(config.getProperty("server_name", ""));
                TestBraneVikServer test_server = new TestBraneVikServer(config);
                test_server.test();
                // Clearing the section logs "end" for whatever section the test left open.
                Log.setLogSection("");
            }
            else
            {
                Log.msg("Test is not enabled for configuration: " + config.getProperty("server_name", ""));
            }
        }
        catch (Exception e)
        {
            Log.msg(e);
        }
    }
}
