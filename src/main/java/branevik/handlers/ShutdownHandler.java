/*
 * Registers itself as a JVM shutdown hook and tears the server down in a fixed order: an optional
 * wait for active jobs, then logins, the AS2 hook, the job broker, shared sessions, the activity
 * store, the search index and logging. The static shutdown flag records that teardown ran, and
 * both entry points lock on the class, so the hook skips teardown after a direct shutdown_now
 * call.
 */
package branevik.handlers;

import com.branevik.job.JobBroker;
import com.branevik.job.orch.HostClient;

import branevik.activity.Activity;
import branevik.handlers.log.LogTargets;
import branevik.server.AdminControls;
import branevik.server.As2V2Hook;
import branevik.server.ServerStatus;

import java.util.Date;
import java.util.Properties;

public class ShutdownHandler extends Thread {
	public static boolean shutdown = false;
	public static ShutdownHandler instance = null;

	public ShutdownHandler() {
		instance = this;
		// Creating an instance is enough to register the hook, and the most recently created one
		// is kept in instance.
		Runtime.getRuntime().addShutdownHook(this);
	}

	public synchronized void run() {
		// This is the same lock that static synchronized shutdown_now takes, so the flag check and
		// the teardown cannot interleave with a direct call.
		synchronized (ShutdownHandler.class) {
			if(ShutdownHandler.shutdown == false) {
				shutdown_now(true);
			}
		}
		String msg = new Date() + ":ShutdownHandler:Shutting down JVM now!";
		System.out.println(msg);
		// Runtime.exit blocks indefinitely once shutdown hooks are running, so it is called on a
		// new thread, letting this hook return.
		new Thread(new Runnable(){
			public void run() {
				System.exit(0);
			}
		}).start();
	}
	public static void tell_launcher_stop_timeout() {
		if(System.getProperty("crushmft.launcher")==null) return;
		
		try {
			// The printed timeout is the job wait plus 60 seconds, for example 300 becomes 360.
			System.out.println("BRANEVIK_LAUNCHER:stop_timeout_secs="+(ServerStatus.LG("active_jobs_shutdown_wait_secs") + 60L));
		} catch (Exception e) {
			Log.log("SERVER",1,e);
		}
	}

	public static synchronized void shutdown_now(boolean kick_users) {
		try {
			String msg = "";
			// In auto update mode, wait for active jobs to finish, up to active_jobs_shutdown_wait_secs
			if(ServerStatus.siBG("auto_update_mode") && !(JobBroker.orch instanceof HostClient)){
				long start = System.currentTimeMillis();
				msg = new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:checking active jobs size...";
				System.out.println(msg);
				Log.log("SERVER", 0, msg);

				int last_size = 0;
				try {
					last_size = JobBroker.getActiveJobs(false).size();
				}catch(Exception ig) {
					ig.printStackTrace();
				}
				
				// Polls once a second until no jobs remain, the elapsed time reaches the limit
				// (re-read on each pass), or counting fails, which counts as zero.
				while(last_size > 0 ) {
					if((System.currentTimeMillis() - start) < (ServerStatus.LG("active_jobs_shutdown_wait_secs") * 1000L)) {
						msg = new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:checking active jobs size...:" + last_size;
						System.out.println(msg);
						Log.log("SERVER", 0, msg);
						try { Thread.sleep(1000); } catch (InterruptedException e) {}
					}else {
						break;
					}
					try {
						last_size = JobBroker.getActiveJobs(false).size();
					}catch(Exception ig) {
						ig.printStackTrace();
						last_size = 0;
					}
				}
			}

			System.out.println(new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:stopping logins");
			AdminControls.stopLogins(new java.util.Properties(), "(CONNECT)");
			
			As2V2Hook.shutdown();

			System.out.println(new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:stopping job broker");
			// A broker failure is logged and swallowed so the remaining steps still run.
			try {
				JobBroker.sendJobbrokerCommand("shutdown", null);
			}catch(Throwable t) {
				msg = new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:stopping job broker failed, continuing the shutdown:" + t;
				System.out.println(msg);
				Log.log("SERVER", 0, msg);
				Log.log("SERVER",0,t);
			}
			msg = new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:shutting down sharedSessions";
			System.out.println(msg);
			Log.log("SERVER",0,msg);
			SharedSession.shutdown(kick_users);
			
			msg = new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:shutting down the activity store";
			System.out.println(msg);
			Log.log("SERVER",0,msg);
			Activity.shutdown();
			
			msg = new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:closing the search index";
			System.out.println(msg);
			Log.log("SERVER",0,msg);
			SearchIndex.close();

			msg = new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:shutting down logging";
			System.out.println(msg);
			Log.log("SERVER",0,msg);
			if(ServerStatus.thisObj.loggingProvider1!=null)
				ServerStatus.thisObj.loggingProvider1.flushNow();
			LogTargets.flush();

			msg = new Date() + ":unloadBraneVik:ShutdownHandler.shutdown_now:shutting down logging...complete.";
			System.out.println(msg);
		} finally {

			// Set even when a step throws, so the flag means teardown was attempted, not that it
			// succeeded.
			shutdown = true;
		}
	}

}
