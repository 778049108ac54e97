/*
 * Runs one job, described as Properties, from a trigger's info to its saved history. run() copies
 * the settings and builds a tracker (status, active rows, errors, flow), or reloads one from an
 * inprogress file. It then calls doTasks twice: once to queue the starting step on a pending
 * queue, and once to drive the loop that takes queued steps. runConnection starts each task on a
 * worker thread, and the thread queues its next step back and wakes the loop, so tracker, info,
 * the queue and the threads list are shared and guarded by locks on the tracker and the queue.
 * State is flushed to disk between steps so a run can be restored. A run asked to move saves its
 * place and throws Left, which skips the normal closeout.
 */
package QualaLor;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.Variables;
import com.branevik.client.Worker;
import com.branevik.job.JobBroker;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.items.ItemList;
import com.branevik.job.items.ItemSpace;
import com.branevik.rbac.RunAuthority;
import com.branevik.utils.fips.Fips;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import tasks.As2Task;
import tasks.As4Task;
import tasks.BranchTask;
import tasks.BreakpointTask;
import tasks.CMSTask;
import tasks.CompressTask;
import tasks.CopyTask;
import tasks.DecompressTask;
import tasks.DeleteTask;
import tasks.EmailTask;
import tasks.ExcludeTask;
import tasks.ExecuteTask;
import tasks.FileParserTask;
import tasks.FindCacheTask;
import tasks.FindTask;
import tasks.GlacierTask;
import tasks.HttpTask;
import tasks.JMSTask;
import tasks.JumpTask;
import tasks.KafkaTask;
import tasks.KillTask;
import tasks.LinkTask;
import tasks.LoopTask;
import tasks.MakeDirectoryTask;
import tasks.MalwareScanTask;
import tasks.MicrosoftMailsTask;
import tasks.MoveTask;
import tasks.PgpTask;
import tasks.PopImapTask;
import tasks.PreviewTask;
import tasks.RaspberryPi;
import tasks.RenameTask;
import tasks.SQLTask;
import tasks.SortTask;
import tasks.Task;
import tasks.TunnelTask;
import tasks.UnzipTask;
import tasks.UserVariableTask;
import tasks.UsersListTask;
import tasks.WaitTask;
import tasks.WriteFileTask;
import tasks.ZipTask;

/**
 * One instance holds one job's settings; the static maps below are keyed by run id and shared by
 * every run in the JVM.
 */
public class Start implements Serializable{
	/**
	 * run() copies this into its own jobSettings under temp_job_lock; msg reads its debug flag,
	 * which defaults to on when absent.
	 */
	Properties settings = new Properties();
	String version = "7.0";
	/**
	 * Shared by all instances: guards the enabled check, the settings read and clone at run start,
	 * and the timestamped name built for an event run.
	 */
	public static Object temp_job_lock = new Object();

	/**
	 * Fixed per instance and paired with the per-run uid2 in the PREPARING, START and STOP
	 * messages, so log lines of one run can be matched.
	 */
	String uid1 = Common.makeBoundary(3);
	/**
	 * "tasks" and "connections" start as empty strings, not Vectors; run() and doTasks test
	 * connections with instanceof Vector, so a job with no connections is treated as an old job
	 * and its tasks are chained in order.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		p.put("enabled", "true");
		p.put("debug", "false");
		p.put("save_history", "true");
		p.put("save_state", "true");
		p.put("version", version);
		p.put("tasks", "");
		p.put("connections", "");
		p.put("startPointPosition", "100,100");
		p.put("endPointPosition", "300,300");
		p.put("log_enabled", "true");
		return p;
	}
	/**
	 * Properties.clone is shallow: nested Vectors such as tasks stay shared with the caller's
	 * object.
	 */
	public void setSettings(Properties p) throws Exception{
		settings = (Properties)p.clone();
	}

	/*
	 * Checks the run ids and the job name before they are used in paths
	 * under jobs/. Returns null when they are fine, otherwise the reason.
	 */
	public static String badJobPath(Properties settings){
		/*
		 * A run id names the run's save files (inprogress/<id>.XML and the
		 * history), so it is tested as one file name, never a path.
		 */
		String[] ids = new String[]{"new_job_id_run", "new_job_id"};
		// Both run-id keys are tested. An empty id passes, because a new run gets its id later.
		// "run_7-a" passes; "../x" fails, since '.' and '/' are outside the allowed class. Control
		// characters in the echoed value become '?' so the reason stays on one log line.
		for(int x = 0; x < ids.length; x++){
			String id = settings.getProperty(ids[x], "");
			if(id.equals("") == false && id.matches("[A-Za-z0-9_-]{1,64}") == false)
				return "the run id in " + ids[x] + " is not 1 to 64 letters, digits, '_' or '-': " + id.replaceAll("[\\x00-\\x1f]", "?");
			}
		// An empty name is accepted here; the event path in run() fills a name in and then checks
		// again.
		String name = settings.getProperty("scheduleName", "");
		if(name.equals(""))
			return null;
		String why = "the job name is not a folder under jobs/: " + name.replaceAll("[\\x00-\\x1f]", "?");
		// A leading slash or backslash would make the name an absolute path instead of a folder
		// under jobs/.
		if(name.startsWith("/") || name.startsWith("\\"))
			return why;
		// Backslashes become slashes before splitting, so "a\..\b" splits into a, .., b and is
		// refused; the trim also catches " .. ".
		String[] parts = name.replace('\\', '/').split("/");
		for(int x = 0; x < parts.length; x++){
			if(parts[x].trim().equals(".."))
				return why;
			}
		// Both paths are resolved and the job path must lie strictly below jobs/ plus a separator.
		// A name of "." resolves to the jobs folder itself, which lacks the trailing separator, so
		// it is refused too.
		try{
			String jobs = new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/").getCanonicalPath();
			String job = new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + name).getCanonicalPath();
			if(job.startsWith(jobs + File_S.separator) == false)
				return why;
			}
		catch(Exception e){
			// A path that cannot be resolved counts as refused, and the exception text is added to
			// the reason.
			return why + " (" + e + ")";
			}
		return null;
		}
	/**
	 * On a bad path this logs to the server log and to the run's messages, then throws, which ends
	 * the run in run()'s catch. With scheduleName blanked, the closeout test at 584 skips the
	 * inprogress cleanup, so no file is touched under the refused name.
	 */
	static void refuseBadJobPath(Properties settings, Task t_msg) throws Exception{
		String bad = badJobPath(settings);
		if(bad == null)
			return;
		settings.put("scheduleName", ""); // a bad name is thrown away, so no later step can touch a path with it
		Common.log("SERVER", 0, "QualaLor:run refused: " + bad);
		t_msg.msg("QualaLor:run refused: " + bad);
		throw new Exception("QualaLor:run refused: " + bad);
		}
	public Properties getSettings(){
		// The version is put back on every read, since setSettings can replace the whole object
		// without it.
		settings.put("version", version);
		return settings;
	}
	/**
	 * Always returns null; results go back through info (new_job_id, log_file, tracker when
	 * return_tracker is "true", run_left when the run moved). Only an info whose action is "event"
	 * starts a run; for any other action the try block does nothing and the closeout finds no
	 * tracker.
	 */
	public Object run(Properties info){
		String uid2 = Common.makeBoundary(3);
		Properties jobSettings = null;

		synchronized(temp_job_lock){
			if(settings.getProperty("enabled", "true").equalsIgnoreCase("true") == false)
				return null;
			// When Common.V() is at least 10 and a bridge exists, the settings are re-read through
			// the bridge's readJobXMLObject by reflection; a failure is only logged and the older
			// settings are used.
			if(Common.V() >= 10){
				try{
					Task temp = new Task();
					if(temp.task_bridge != null)
						settings = (Properties)temp.task_bridge.getClass().getDeclaredMethod("readJobXMLObject", new Class[]{Properties.class}).invoke(temp.task_bridge, new Object[]{settings});
					}
				catch(Exception e){
					msg(e);
					}
				}
			// This clone is shallow: the tasks and connections Vectors are shared with settings.
			// The link tasks added at 430 and 444 and the start connection rewritten at 435
			// therefore show in settings until the undo steps after the run remove them.
			jobSettings = (Properties)settings.clone();
			}
		// The group is taken from the job only when the trigger gave none; a group the trigger
		// gave wins.
		if(info.getProperty("limited_admin_group", "").trim().equals("") && Task.limitedGroupOf(jobSettings).equals("") == false) // A job made by a limited admin runs within that admin's group.
			info.put("limited_admin_group", Task.limitedGroupOf(jobSettings));
		// The authority keys are copied into jobSettings so they are saved with the tracker;
		// runConnection puts them back into info before each task, also after a restore.
		keepRunKeys(info, jobSettings);
		Properties tracker = null;
		Vector tasks1 = null;
		boolean killTracker = false;
		Left run_left = null;
		Properties pools = new Properties();
		try{
			if(info.getProperty("action", "").equals("event") == true){

				// Lists under 10000 items are deep-copied. Larger lists are used as given, so
				// later changes to the source list can show in this run.
				if(info.containsKey("items")){
					Vector items_tmp = (Vector)info.get("items");
					if(items_tmp.size() < 10000)
						info.put("items", Common.CLONE(items_tmp)); // make the event items a copy of the files as they were instead of a link to the list that keeps changing.
					}
				String username = info.getProperty("trigger_name", "Plugin_to_run");
				String user_ip = null;
				// restore_job moves from the event into info and is then removed from the event,
				// so a later run handed the same event object is not taken as a restore.
				if(info.containsKey("event") == true){
					Properties event = (Properties)info.get("event");
					info.put("restore_job", event.getProperty("restore_job", "false"));
					if(event.containsKey("trigger_name") == true && info.containsKey("trigger_name") == false)
						info.put("trigger_name", event.getProperty("trigger_name"));
					event.remove("restore_job");
					}
				Task t_msg = new Task(new Properties(), new Vector(), info, new Vector());
				t_msg.tracker = tracker;
				t_msg.msg("PREPARING SCHEDULE:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName"));
				Common.log("SERVER", 0, "PREPARING SCHEDULE:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName"));
				// An empty name, or a six-character name starting with "__", is taken as a
				// placeholder and replaced with a generated name. For example, "__ab12" is
				// replaced, and "__daily" (seven characters) is kept.
				if(jobSettings.getProperty("scheduleName", "").trim().equals("")
					|| (jobSettings.getProperty("scheduleName", "").trim().startsWith("__") && jobSettings.getProperty("scheduleName", "").trim().length() == 6)){
					// The pattern gives month, day, year, hour, minute, second and milliseconds,
					// so the name built at 211 is "__" followed by the user name, "_" and that
					// stamp.
					SimpleDateFormat sdf = new SimpleDateFormat("MMddyyHHmmssS");
					Properties event = (Properties)info.get("event");
					// The event's own run id is kept when it has one, so the trigger can know the
					// id in advance; otherwise a 20-character id is made.
					jobSettings.put("new_job_id", event.getProperty("new_job_id", Common.makeBoundary(20)));
					try{
						jobSettings.put("scheduleName", (event.getProperty("scheduleName", "__" + Common.makeBoundary(4))));
						if(info.containsKey("user_info")){
							Properties user_info = (Properties)info.get("user_info");
							username = user_info.getProperty("user_name", "UNKNOWN_USERNAME");
							user_ip = user_info.getProperty("user_ip", "UNKNOWN_USER_IP");
							}
						// The 1 ms sleep under the shared lock makes two events for the same user
						// get different millisecond stamps and so different job folders.
						synchronized(temp_job_lock){
							Thread.sleep(1);
							jobSettings.put("scheduleName", "__" + username + "_" + sdf.format(new Date()));
							}
						}
					catch(Exception e){
						Common.log("SERVER", 0, "QualaLor:event setup failed:" + e);
						Common.log("SERVER", 0, e);
						t_msg.msg("QualaLor:event setup failed:" + e);
						t_msg.msg(e);
						throw e;
						}
					// The user name becomes part of the folder name, so the new name is checked
					// before any folder is made with it.
					refuseBadJobPath(jobSettings, t_msg);
					t_msg.msg("PREPARED SCHEDULE:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName"));
					Common.log("SERVER", 0, "PREPARED SCHEDULE:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName"));
					// The job folder and its job.XML are written only when state or history is
					// kept, and job.XML only when absent, so an existing definition is never
					// overwritten here.
					if(jobSettings.getProperty("save_state", "true").equals("true") || jobSettings.getProperty("save_history", "true").equals("true")){
						t_msg.msg("PREPARING EVENT DIR1:" + uid1 + ":" + uid2 + ":" + System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", ""));
						Common.log("SERVER", 0, "PREPARING EVENT DIR1:" + uid1 + ":" + uid2 + ":" + System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", ""));
						new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "")).mkdirs();
						if(new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/job.XML").exists() == false){
							if(Common.V() >= 10){
								try{
									Task temp = new Task();
									String path = System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/job.XML";
									// The snapshot turns lists held on disk into saved references,
									// so the whole list is not written into job.XML.
									Properties temp_settings = (Properties)snapshot(jobSettings);
									if(temp.task_bridge != null)
										temp.task_bridge.getClass().getDeclaredMethod("writeXMLObject", new Class[]{String.class, Object.class, String.class}).invoke(temp.task_bridge, new Object[]{path, temp_settings, "tracker"});
									}
								catch(Exception e){
									msg(e);
									}
								}
		                    else{
		                    	Common.writeXMLObject(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/job.XML", jobSettings, "tracker");
		                    }
							}
						}
					}
				// This covers names that were not replaced, such as a configured job's own name;
				// after the event branch above it is a second check of the same name.
				refuseBadJobPath(jobSettings, t_msg);

				Vector connections = null;
				Vector pending_connections = new Vector();
				// A fresh list per run: doTasks records its size at the start of the waiting loop,
				// and each task Runnable is added by runConnection and removed when its thread
				// ends.
				info.put("running_threads", new Vector());
				// When connections are not a Vector they stay null, and doTasks then builds a
				// chain through the tasks in their listed order.
				if(jobSettings.get("connections") instanceof Vector){
					connections = (Vector)jobSettings.get("connections");
					}
				if(info.getProperty("restore_job", "false").equals("true")){
					new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/").mkdirs();
					// The state file is named by new_job_id, or by new_job_id_run when that is
					// absent. An id ending in "_new" would point at the temporary file that
					// flushTrackerToDisk writes before its rename, not at a saved state, so after
					// a 10 second pause that file is deleted and the restore fails.
					File_S f = new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/" + jobSettings.getProperty("new_job_id", jobSettings.getProperty("new_job_id_run")) + ".XML");
					if(f.getName().endsWith("_new.XML")){
						msg("Corrupt XML resume file for job:" + f);
						Thread.sleep(10000);
						f.delete();
						throw new Exception("Corrupt XML resume file for job:" + f);
						}
					// With a bridge the file is read through it, and on a remote runner without
					// one through JobFilesHandler. A failure in the outer read deletes the
					// unreadable file and rethrows, so the same corrupt file is not retried.
					try{
						if(Common.V() >= 10){
							try{
								Task temp = new Task();
								if(temp.task_bridge != null)
									tracker = (Properties)temp.task_bridge.getClass().getDeclaredMethod("readJobXMLObject", new Class[]{File_S.class}).invoke(temp.task_bridge, new Object[]{f});
								else if(inRunner())
									tracker = (Properties)JobFilesHandler.readXMLObject(f);
								}
							catch(Exception e){
								msg(e);
								}
							}
						else
							tracker = (Properties)Common.readXMLObject(f);
						}
					catch (Exception e) // corrupt file
						{
						msg("Corrupt XML resume file for job:" + f + ":" + e);
	                    f.delete();
						throw e;
						}
					info.remove("restore_job");

					// this run's own ran_on_engine wins over the one saved in the tracker's settings
					String engine_here = jobSettings.getProperty("ran_on_engine", "");
					// From here the run uses the settings saved with the tracker, with their tasks
					// and connections, not the current job definition.
					jobSettings = (Properties)tracker.get("settings");
					if(engine_here.equals("") == false)
						jobSettings.put("ran_on_engine", engine_here);
					
					// Errors from before the restart are dropped so they do not mark the restarted
					// run as completed-errors. restoredState clears move markers and final_status;
					// while final_status is set, flushTrackerToDisk writes nothing.
					tracker.remove("errors");
					restoredState(tracker);
					// The item space is reopened and saved list references are loaded back into
					// the tracker before any row's items are read.
					restoreSpace(tracker, jobSettings);
					JobBroker.addRunningTask(tracker);

					tasks1 = (Vector)jobSettings.get("tasks");
					// FindCache tasks in read mode are run on this thread, with no items, before
					// any row resumes, so the lists they cache are in place for the tasks that
					// follow.
					for(int x = 0; x < tasks1.size(); x++){
						Properties p = (Properties)tasks1.elementAt(x);
						if(p.getProperty("type").equalsIgnoreCase("FindCache") && p.getProperty("cache_mode", "read").equalsIgnoreCase("read")){
							Task t = new FindCacheTask(p, new Vector(), info, new Vector());
							t.tracker = tracker;
							t.run();
							}
						}
					// The saved connections are taken off the tracker; doTasks puts the live ones
					// back on its next flush.
					connections = (Vector)tracker.remove("connections");
					Vector active_items = (Vector)tracker.get("active_items");
					/*
					 * Rows still at 'active' are run again: a loop's row is
					 * settled and left to its loop, any other row is restarted
					 * at its task with the items it had.
					 */
					FlowScope restore_scope = FlowScope.root(pending_connections, tasks1, tracker);
					restore_scope.save_lists = storeJobItems();
					// The saved fork state is rebuilt first. The saved loops are kept aside to be
					// matched to rows, and the forks, joins and loops lists are emptied so the
					// rebuilt scope records them anew.
					Properties flow = (tracker.get("flow") instanceof Properties ? (Properties)tracker.get("flow") : new Properties());
					Vector saved_loops = (flow.get("loops") instanceof Vector ? (Vector)flow.get("loops") : new Vector());
					String restore_problem = restore_scope.restoreForks(flow);
					flow.put("forks", new Vector());
					flow.put("joins", new Vector());
					flow.put("loops", new Vector());
					tracker.put("flow", flow);
					// A fork that cannot be rebuilt fails the whole restore, with the reason kept
					// on the tracker as its error.
					if(restore_problem != null){
						tracker.put("error", restore_problem);
						throw new Exception(restore_problem);
						}
					// info's "items" follows each row that has items, so after the loop it holds
					// the items of the last such row.
					for(int x = 0; x < active_items.size(); x++){
						Properties active_item = (Properties)active_items.elementAt(x);
						if(active_item.containsKey("items"))
							info.put("items", active_item.get("items"));
						if(active_item.containsKey("items") == false)
							active_item.put("items", new Vector());
						if(active_item.containsKey("newItems") == false)
							active_item.put("newItems", new Vector());
						// An active row is marked done before it is rerun, and the rerun writes a
						// fresh row through runConnection, so the task has one active row and not
						// two.
						if(active_item.getProperty("status").equals("active")){
							active_item.put("status", "done");
							// A loop's row is not rerun here; the loop reruns its pass itself.
							if(active_item.getProperty("loop", "").equals("") == false){
								FlowScope.clearReleasedRow(active_item);
								}
							else{
								// A single success connection to the row's task makes doTasks
								// queue exactly that task as the next step.
								Vector new_connections = new Vector();
								Properties new_connection = new Properties();
								new_connections.addElement(new_connection);
								new_connection.put("type", "success");
								new_connection.put("connectionID", active_item.getProperty("connectionId"));
								// When restoring the row releases a join, the path carries the
								// joined items, and those replace info's items.
								FlowPath path = restore_scope.restoreRow(active_item, (Vector)active_item.get("items"));
								FlowScope.clearReleasedRow(active_item);
								if(path.released_join != null)
									info.put("items", path.items);

								// A saved loop matches when its task and its fork string equal the
								// row's; if more than one matches, the last one wins.
								for(int xx = 0; xx < saved_loops.size(); xx++){ // the saved loop this row was in, matched by task and forks
									Properties sl = (Properties)saved_loops.elementAt(xx);
									if(sl.getProperty("task", "").equals(active_item.getProperty("connectionId")) && sl.getProperty("forks", "").equals(active_item.getProperty("forks", "")))
										path.restore_loop = sl;
									}

								// Progress is handed on only when the row saved some;
								// runConnection uses it once and then clears it on the path.
								if(active_item.getProperty("progress", "").equals("") == false){
									path.resume_progress = active_item.getProperty("progress"); // the task saved its progress: it can resume where it left off
									path.resume_items = (active_item.get("newItems") instanceof Vector ? (Vector)active_item.get("newItems") : new Vector());
									}

								// With waitThreads false doTasks only queues this step; the single
								// waiting loop at 484 runs every queued step.
								doTasks(new_connections, tasks1, tracker, path.items, info, new Vector(), new Date(), false, pending_connections, 500, pools, true, path);
								
								// Rows marked move_queued were held back by leave() and never ran.
								// Once taken they are removed, and the index steps back so the row
								// that slides into this slot is not skipped.
								if(active_item.getProperty("move_queued", "").equals("true")) // a held-back row is taken now, so it is not kept
									active_items.removeElementAt(x--);
								}
							}
						}
					restore_scope.resume();
					}
				else{
					// A run id given as new_job_id_run is used; otherwise a 20-character id is
					// made. The id names the state file, the item space and the log.
					tracker = new Properties();
					if(jobSettings.containsKey("new_job_id_run"))
						tracker.put("id", jobSettings.getProperty("new_job_id_run"));
					else
		    			tracker.put("id", Common.makeBoundary(20));
					// The item space is made before anything else, since its folder and key are
					// stored on the tracker by id.
					makeSpace(tracker, jobSettings);
					// The folder above the log_location system property is used as it is when
					// named "logs", and otherwise gets a logs/ below it; jobs/ is then added. The
					// logs_folder system property, when set, replaces that base.
					File log_dir = new File_S(Common.all_but_last(System.getProperty("crushmft.log_location", "./"))).getCanonicalFile();
					String job_log_path = System.getProperty("crushmft.logs_folder", log_dir.getPath() + (log_dir.getName().equalsIgnoreCase("logs") ? "/" : "/logs/")) + "jobs/";
			        File_S logFiles = new File_S(job_log_path);
			        logFiles.mkdirs();
			        // Later sources override earlier ones: the default "{scheduleName}_{id}.log",
			        // then info, then the bridge's job_log_name setting, then the job's own. A job
			        // "daily" with run id X under the default gives "daily_X.log".
			        String job_log_name = info.getProperty("job_log_name", "{scheduleName}_{id}.log");
			        if(Common.V() >= 10){
			        	try{
			        		String tmp_name = null;
			        		Task temp = new Task();
			        		if(temp.task_bridge != null){
			        			tmp_name = (String)temp.task_bridge.getClass().getDeclaredMethod("SG", new Class[]{String.class}).invoke(temp.task_bridge, new Object[]{"job_log_name"});
			        		}
			        		if(tmp_name != null && tmp_name.trim().equals("") == false)
			        			job_log_name = tmp_name;
			        	}
			        	catch(Exception e){ msg(e); }
			        }
			        job_log_name = jobSettings.getProperty("job_log_name", job_log_name); // a job's own log-file name wins
			        // Three spellings of the job-name variable are filled, with the name reduced
			        // to file-safe characters; the id is put in as it is.
			        job_log_name = (Common.replace_str(job_log_name, "{scheduleName}", Common.safe_filename_characters(jobSettings.getProperty("scheduleName", "job"))));
			        job_log_name = (Common.replace_str(job_log_name, "{schedul_name}", Common.safe_filename_characters(jobSettings.getProperty("scheduleName", "job"))));
			        job_log_name = (Common.replace_str(job_log_name, "{name}", Common.safe_filename_characters(jobSettings.getProperty("scheduleName", "job"))));
			        job_log_name = (Common.replace_str(job_log_name, "{id}", tracker.getProperty("id")));
			        Task tt = new Task(new Properties(), new Vector(), info, new Vector());
			        if(tt.task_bridge != null){
			    	    	// The bridge expands its other variables first, and date variables are
			    	    	// filled after that.
			    	    	job_log_name = "" + tt.task_bridge.getClass().getDeclaredMethod("change_vars_to_values_static", new Class[]{String.class, Properties.class, Properties.class}).invoke(tt.task_bridge, new Object[]{job_log_name, null, null});
			    	    }
					Variables vars = new Variables();
					vars.setDate(new Date());
					job_log_name = vars.replace_vars_line_date(job_log_name, new Properties(), "{", "}");
			        // When the name holds folders, such as "{scheduleName}/{id}.log", those
			        // folders are created under the jobs log folder.
			        if(Common.all_but_last(job_log_path + Common.dots(job_log_name)).endsWith(job_log_path) == false){
			        	new File_S(Common.all_but_last(job_log_path + Common.dots(job_log_name))).mkdirs();
			        }
			        tracker.put("log_file", job_log_path + Common.dots(job_log_name));
			        info.put("log_file", tracker.getProperty("log_file"));

					tracker.put("scheduleName", jobSettings.getProperty("scheduleName", ""));
					tracker.put("status", "running");
					tracker.put("settings", jobSettings);
					tracker.put("active_items", new Vector());
					tracker.put("start", "" + System.currentTimeMillis());
					tracker.put("totals", "moved");
					
					tasks1 = (Vector)jobSettings.get("tasks");

					// With link_after_start set, a Link task pointing at the current first task is
					// put in front, and the job's start connection is pointed at it. After the
					// run, the start connection and task list are set back.
					if(!jobSettings.getProperty("link_after_start", "").trim().equals("")) {
						String first_task_connection_id = "EndPoint";
						if(tasks1.size()>0) {
							Properties first_task = (Properties)tasks1.get(0);
							first_task_connection_id = first_task.getProperty("connectionID", "EndPoint");
						}
						// With no tasks, the link task's connections go straight to EndPoint.
						Properties task = create_start_end_task(true, jobSettings.getProperty("link_after_start", "").trim(), first_task_connection_id, jobSettings.getProperty("startPointPosition", "0,0"));
						tasks1.add(0, task);
						
						for(int x = 0; x < connections.size(); x++) {
							Properties p = (Properties)connections.get(x);
							if(p.getProperty("type", "").trim().equals("start")) {
								p.put("connectionID", task.getProperty("connectionID", ""));
								break;
							}
						}
						
					}

					// The link-before-end task is added last. runConnection sends steps that would
					// end (no connection, or one to EndPoint) to this task instead.
					if(!jobSettings.getProperty("link_before_end", "").trim().equals("")) {
						Properties task = create_start_end_task(false, jobSettings.getProperty("link_before_end", "").trim(), "EndPoint", jobSettings.getProperty("endPointPosition", "0,0"));
						tasks1.add(task);
					}

					JobBroker.addRunningTask(tracker);
					Vector items = (Vector)info.get("items");
					// The trigger's items are taken into the run's item space as a list that can
					// spill to disk, or an empty list is taken when none were given.
					items = ItemList.adopt(ItemSpace.get(tracker.getProperty("id")), items == null ? new Vector() : items, System.getProperty("crushmft.remote_job_broker", "false").equals("true"));
					info.put("items", items);
					
					tt.tracker = tracker;
					tt.msg("START:" + uid1 + ":" + uid2 + ":" + jobSettings.getProperty("scheduleName", "") + ":" + tt.replace_vars("{hostname}", tt.items, tt.info));
					
					if(info.containsKey("user_info") && info.get("user_info") != null && info.get("user_info") instanceof Properties && ((Properties)info.get("user_info")).getProperty("user_name", "").equals("") == false) {
						tt.msg("|EVENT: " + info.getProperty("event_name", "")
							+ " |Type : " + info.getProperty("event_type", "")
							+ " |User name : " + ((Properties)info.get("user_info")).getProperty("user_name", "")
							+" |");
					}

					tt.msg("QualaLor items size=" + items.size());
					// A single item with no url is given a placeholder url before the tasks run.
					if(items.size() == 1){
						Properties p = (Properties)items.elementAt(0);
						if(p.containsKey("url") == false)
							p.put("url", "virtual://nothing");
						}

					Vector threads = new Vector();
					// This only queues the start connection; the tasks run in the waiting call at
					// 484.
					doTasks(connections, tasks1, tracker, items, info, threads, new Date(), false, pending_connections, 500, pools, true);
					}

			if(info.containsKey("user_info")){
				Properties user_info = (Properties)info.get("user_info");
				// The user's log path is stored once; a restored tracker keeps the path it already
				// has.
				if(tracker.containsKey("user_log_path") == false)
					tracker.put("user_log_path", user_info.getProperty("user_log_path") + user_info.getProperty("user_log_file"));
				}
			info.put("new_job_id", tracker.getProperty("id"));
			tracker.put("activity_trigger", username != null ? "event" : jobSettings.getProperty("type", "schedule"));
			if(username != null)
				tracker.put("activity_trigger_user", username);
			// Marks this thread's pending queue as the main one. Only the doTasks call that sees
			// its own queue here may leave the runner; the finally clears it, since worker threads
			// can be reused.
			main_queue.set(pending_connections);
			try{
				// The waiting mode runs queued steps until nothing is queued, held or running, or
				// until the run is cancelled or leaves.
				doTasks(connections, tasks1, tracker, null, info, new Vector(), new Date(), true, pending_connections, 500, pools, true);
				}
			finally{
				main_queue.remove();
				}
			// Only a run still marked running becomes completed; cancelled, error or moved
			// statuses are kept.
			if(tracker.getProperty("status", "").equals("running"))
				tracker.put("status", "completed");
			}
			}
		catch(Left e){ // the run has left this runner
			run_left = e;
			}
		catch(Throwable e){
			// A first Find that finds nothing (findCount at most 1) marks the run to be dropped:
			// no error history is saved for an empty poll.
			if((""+e).indexOf("No stable items were found.") >= 0 || (""+e).indexOf("No items were found.") >= 0){
				if(tasks1!=null && tasks1.size()>0 && Integer.parseInt(info.getProperty("findCount", "0"))<=1) killTracker=true;
				}
			Properties alert = new Properties();
			alert.put("msg", "pluginMessage_" + e);
			if(Common.System2.get("alerts_queue") != null)
				((Vector)Common.System2.get("alerts_queue")).addElement(alert);
			// A cancelled run keeps its status; any other failure marks the run as an error.
			if(tracker != null && tracker.getProperty("status", "").equalsIgnoreCase("cancelled") == false)
				tracker.put("status", "error");
			msg(e);
			// The failure goes into the job log only when a log exists and the run did not just
			// find no items.
			if(tracker != null && tracker.containsKey("log_file") && ("" + e).indexOf("No stable items were found.") < 0 && ("" + e).indexOf("No items were found.") < 0){
				try{
					Task t_err = new Task(new Properties(), new Vector(), info, new Vector());
					t_err.tracker = tracker;
					t_err.msg(e); 
				} catch (Throwable e1) {
					
				}
			}
		}
		if(run_left != null)
			return leaveRun(info, tracker, pools, run_left);
		closePools(pools);
		
		// Undoes the link-after-start insertion on the shared settings. The start connection gets
		// back the link task's success target, and the link task is removed from position 0.
		if(tasks1 != null && !jobSettings.getProperty("link_after_start", "").trim().equals("")
				&& tasks1.size()>0) {
			Properties first_task = (Properties)tasks1.get(0);
			String real_first_task_connection_id = "";
			if(first_task.getProperty("name", "").equals("!!!Link after start task!!!")) {
				Vector first_task_connections = (Vector)first_task.get("connections");
				if(first_task_connections != null)
					for(int x = 0; x < first_task_connections.size(); x++) {
						Properties p = (Properties)first_task_connections.get(x);
						if(p.getProperty("type", "").trim().equals("success")) {
							real_first_task_connection_id = p.getProperty("connectionID", "");
							break;
						}
					}
				if(!real_first_task_connection_id.equals("")){
					Vector connections = new Vector();
					if(jobSettings.get("connections") instanceof Vector)
						connections = (Vector)jobSettings.get("connections");
					
					for(int x = 0; x < connections.size(); x++) {
						Properties p = (Properties)connections.get(x);
						if(p.getProperty("type", "").trim().equals("start")) {
							p.put("connectionID", real_first_task_connection_id);
							break;
						}
					}
					tasks1.remove(0);
				}
				
			}
		}

		// Removes the first link-before-end task by name. It was appended to the shared task list
		// at 444.
		if(tasks1 != null && !jobSettings.getProperty("link_before_end", "").trim().equals("")) {
			for(int x = 0; x < tasks1.size(); x++) {
				Properties before_end_task = (Properties)tasks1.elementAt(x);
				if(before_end_task.getProperty("name", "").trim().equalsIgnoreCase("!!!Link before end task!!!")) {
					tasks1.remove(x);
					break;
				}
			}
		}
		
		try{
			if(tracker != null && info.getProperty("return_tracker", "false").equals("true"))
				info.put("tracker", tracker);
			/*
			 * Calc real job status -- if there are no errors we are good!
			 */
			if(tracker != null && tracker.getProperty("status", "").equals("polling"))
				killTracker = true;
			if(tracker != null && !killTracker){
				// Any recorded error turns the status into completed-errors. A Find whose only
				// error is that no stable items were found, on the first find, also drops the run.
				Vector errors = (Vector)tracker.get("errors");
				if(errors != null && errors.size() > 0)
					tracker.put("status", "completed-errors");
				if(tasks1!=null && tasks1.size()>0 && ("" + errors).indexOf("No stable items were found.") >= 0 && Integer.parseInt(info.getProperty("findCount", "0"))<=1)
					killTracker=true;
			}
		}catch(Exception e){
			msg(e);
			Common.log("SERVER", 1, "JOB CLOSEOUT STATUS EVALUATION FAILURE"); 
			Common.log("SERVER", 1, e); 
		}
		try{
			// Only a job with a name has state files, and they exist only when state or history is
			// kept. Under the tracker lock, the run's state file, its temporary file and any
			// leftover temp files of this run id are deleted.
			if(jobSettings.getProperty("scheduleName", "").equals("") == false){
		        	if(tracker != null && (jobSettings.getProperty("save_state", "true").equals("true") || jobSettings.getProperty("save_history", "true").equals("true"))){
		        		Task t_msg = new Task(new Properties(), new Vector(), info, new Vector());
		        		t_msg.tracker = tracker;
		        		synchronized(tracker){
				        	// A run that moved keeps "moved" as its final status.
				        	if(tracker.getProperty("final_status", "").equals("") == false) // a moved run keeps the status it left with
				        		tracker.put("status", tracker.getProperty("final_status"));
		        			t_msg.msg("PREPARING EVENT DIR2:" + System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", ""));
				        	Common.log("SERVER", 0, "PREPARING EVENT DIR2:" + System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", ""));
				        	new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/").mkdirs();
			        		new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + ".XML").delete();
			        		new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML").delete();
			        		// remove this run's leftover temp files from the state writers; other runs' files are left alone
			        		String inprogress_path = System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/";
			        		String[] left = new File_S(inprogress_path).list();
			        		for(int x = 0; left != null && x < left.length; x++){
			        			// Only names starting with this run's id are matched, so another
			        			// run's files in the same folder are left.
			        			if(left[x].startsWith(tracker.getProperty("id") + ".XML.tmp_") || left[x].startsWith(tracker.getProperty("id") + "_new.XML.tmp_"))
			        				new File_S(inprogress_path + left[x]).delete();
			        			}
		        			}
		        		}
		        // Tries to delete the job folder; it is not recreated unless history is saved
		        // below.
		        new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/").delete();
		}
		}catch(Exception e){
			msg(e);
			Common.log("SERVER", 1, "JOB INPROGRESS CLEANUP FAILURE"); 
			Common.log("SERVER", 1, e); 
		}

        try{
        	if(tracker != null){
        		boolean override_save = false;
        		// A run with errors has its history saved, but only while save_history is on. The
        		// flag matters only in the check at 620.
        		if(jobSettings.getProperty("save_history", "true").equalsIgnoreCase("true") && tracker.getProperty("status", "").equalsIgnoreCase("completed-errors")) // a run with errors has its history saved
        			override_save = true;
        		tracker.put("end", "" + System.currentTimeMillis());
        		// Lists are taken out of info and the activity rows before the history is written,
        		// so the history file holds plain lists or counts.
        		detachLists(info, tracker);
				if(jobSettings.getProperty("save_history", "true").equals("false") && override_save == false)
					Thread.sleep(3000);
				// The run leaves the broker's running list before its history file is written.
				JobBroker.removeRunningTask(tracker);
				if(tracker.get("flow") != null)
					tracker.put("flow", reducedFlow(tracker.get("flow")));
				// The space is closed below, so its key and folder are not kept on the history
				// record.
				tracker.remove("item_space_key"); // the space closes below: the key is not kept on the record
				tracker.remove("item_space_folder");
				// The run's entries in the static throttling maps are removed so they do not build
				// up across runs.
				loop_flush.remove(tracker.getProperty("id", ""));
				state_saves.remove(tracker.getProperty("id", ""));
				SimpleDateFormat yyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
				// The history file is jobs/<name>/<run id>_<yyMMddHHmmss>.XML. Its path is stored
				// on the tracker so later readers can find it.
				String history_obj_path = System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/" + tracker.getProperty("id") + "_" + yyMMddHHmmss.format(new Date()) + ".XML";
				tracker.put("history_obj_path", history_obj_path);
				// A dropped run, or one with history turned off and no errors, writes no history
				// file.
				if(killTracker == false && (jobSettings.getProperty("save_history", "true").equalsIgnoreCase("true") || override_save)){
		        		new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/").mkdirs();
		                		
				        	if(Common.V() >= 10){
					        	try{
					        		Task temp = new Task();
									Properties temp_tracker = (Properties)snapshot(tracker);
					        		if(temp.task_bridge != null)
					        			temp.task_bridge.getClass().getDeclaredMethod("writeXMLObject", new Class[]{String.class, Object.class, String.class, String.class}).invoke(temp.task_bridge, new Object[]{history_obj_path, temp_tracker, "tracker", "true"});
								}
								catch(Exception e){
									msg(e);
								}
				        	}
				        	else
				        		Common.writeXMLObject(history_obj_path, tracker, "tracker");
				}

				// The bridge's job cache is given a summary built from the history path and the
				// tracker, whether or not the file was written.
				try{
					Task temp = new Task();
					if(temp.task_bridge != null)
		    	    	temp.task_bridge.getClass().getDeclaredMethod("updateSpecificJobCache", new Class[]{Properties.class, String.class, String.class}).invoke(temp.task_bridge, new Object[]{JobFilesHandler.makeSummaryJob(new File_S(history_obj_path), tracker, tracker.getProperty("id")), new File_S(history_obj_path).getPath(), "true"});
				}
				catch(Exception e){
					msg(e);
				}
				}
				}catch(Exception e){
				msg(e);
				Common.log("SERVER", 1, "JOB CLOSEOUT FAILURE"); 
				Common.log("SERVER", 1, e); 
			}
        try{
    		// The item space is closed after the history is written, since the history's list
    		// references were taken from it first.
    		ItemSpace space = tracker == null ? null : ItemSpace.get(tracker.getProperty("id"));
        	if(space != null)
        		space.close();
        }catch(Exception e){
        	msg(e);
        	}
		// The activity event is sent and the job log is closed last, after every closeout step has
		// written its messages.
		activityRun(tracker, jobSettings);
		if(tracker != null)
			JobLog.close(tracker.getProperty("log_file"));
        return null;
	}

/*
 * Tells the activity archive that a run ended, when the bridge has one.
 */
	static void activityRun(Properties tracker, Properties jobSettings){
		try{
			if(tracker == null || jobSettings == null)
				return;
			Task temp = new Task();
			if(temp.task_bridge == null)
				return;
			Properties ev = new Properties();
			ev.put("kind", "run");
			// The job is named by scheduleName, then by name, then by an empty string.
			ev.put("job", jobSettings.getProperty("scheduleName", jobSettings.getProperty("name", "")));
			ev.put("job_id", tracker.getProperty("id", ""));
			ev.put("trigger", tracker.getProperty("activity_trigger", jobSettings.getProperty("type", "")));
			ev.put("trigger_user", tracker.getProperty("activity_trigger_user", ""));
			ev.put("status", tracker.getProperty("status", ""));
			ev.put("start", tracker.getProperty("start", ""));
			// A run that never reached closeout has no end time, so the current time is used.
			ev.put("end", tracker.getProperty("end", "" + System.currentTimeMillis()));
			Properties sum = new Properties();
			JobFilesHandler.addTransferStats(sum, tracker);
			ev.put("items_out", sum.getProperty("files_transferred", "0"));
			ev.put("bytes", sum.getProperty("bytes_transferred", "0"));
			Object items = tracker.get("items");
			if(items instanceof Vector)
				ev.put("items_in", "" + ((Vector)items).size());
			Object errors = tracker.get("errors");
			if(errors instanceof Vector)
				ev.put("errors", "" + ((Vector)errors).size());
			ev.put("error", tracker.getProperty("error", tracker.getProperty("last_error", "")));
			temp.task_bridge.getClass().getDeclaredMethod("activity", new Class[]{Properties.class}).invoke(temp.task_bridge, new Object[]{ev});
		}
		catch(NoSuchMethodException e){
			// the bridge has no activity archive
		}
		catch(Throwable e){
			Common.log("SERVER", 2, e);
		}
	}

	public void doTasks(Vector connections, Vector tasks, Properties tracker, Vector items_original, Properties info, Vector threads, Date d, boolean waitThreads, Vector pending_connections, int readyToExitMax, Properties pools, boolean block_canceling) throws Exception
		{
		// The same as the full form, with no flow path: a new step gets a fresh root scope.
		doTasks(connections, tasks, tracker, items_original, info, threads, d, waitThreads, pending_connections, readyToExitMax, pools, block_canceling, null);
		}
	
	/**
	 * Two modes. With waitThreads false it checks the flow, saves the state and queues one entry
	 * (connections, items, path) on pending_connections. With waitThreads true it loops: it takes
	 * queued steps, starts them through runConnection, removes finished tasks, applies runtime
	 * limits and move requests, and ends when nothing is queued, held or running.
	 */
	public void doTasks(Vector connections, Vector tasks1, Properties tracker, Vector items_original, Properties info, Vector threads, Date d, boolean waitThreads, Vector pending_connections, int readyToExitMax, Properties pools, boolean block_canceling, FlowPath path) throws Exception{
		Vector running_threads=(Vector)info.get("running_threads");
		Vector active_items = (Vector)tracker.get("active_items");
		// Restored and new runs keep their settings on the tracker; this object's settings are
		// used only when the tracker has none.
		Properties jobSettings = (tracker != null) && (tracker.get("settings") != null) ? (Properties)tracker.get("settings") : settings;
		// Writes jumpCount back as a number, so a value that is not numeric fails here before any
		// step runs.
		info.put("jumpCount", "" + Integer.parseInt(info.getProperty("jumpCount", "0")));
		if(!waitThreads){
			// Builds a chain for a job without connections. For tasks A, B and C, the start leads
			// to id0, A has id0 and succeeds to id1, B has id1 and succeeds to id2, and C has id2
			// and succeeds to id3. No task has id3, so C's success ends the line. Each fail_jump
			// names a task, matched case-insensitively, and becomes a failure connection to that
			// task's id.
			if(connections == null){ // an old job without connections: chain the tasks in order
				Vector v = new Vector();
				Properties pp = new Properties();
				pp.put("type", "start");
				String last_id = Common.makeBoundary(11);
				pp.put("connectionID", last_id);
				v.addElement(pp);
				 jobSettings.put("connections", v);
				 connections = v;
				 Properties id_lookup = new Properties();
				 for(int x = 0; x < tasks1.size(); x++){
						Properties p=(Properties)tasks1.elementAt(x);
						p.put("connectionID", last_id);
						id_lookup.put(p.getProperty("name").toUpperCase(), last_id);
						v = new Vector();
						pp = new Properties();
						pp.put("type", "success");
						last_id = Common.makeBoundary(11);
						pp.put("connectionID", last_id );
						v.addElement(pp);
						 p.put("connections", v);
					}
				 for(int x = 0; x < tasks1.size(); x++){
						Properties p=(Properties)tasks1.elementAt(x);
						if(p.getProperty("fail_jump", "").trim().equals("") == false){
							String fail_jump = p.getProperty("fail_jump", "");
							p.remove("fail_jump");
							Vector stepConnections = (Vector)p.get("connections");
							pp = new Properties();
							pp.put("type", "failure");
							pp.put("connectionID", id_lookup.getProperty(fail_jump.toUpperCase()));
							stepConnections.addElement(pp);
							 }
					}
				 }
			// The flow check runs on every queued step; the connections are checked only for a new
			// root, not for a step that continues an existing path.
			String refused = FlowCheck.check(tasks1, path == null ? connections : null);
			if(refused != null){
				Task t_msg = new Task(new Properties(), new Vector(), info, new Vector());
				t_msg.tracker = tracker;
				t_msg.msg(refused);
				tracker.put("error", refused);
				throw new Exception(refused);
				}
            // The connections are put on the tracker and the state is flushed before the step is
            // queued, so the saved state already shows the step.
            synchronized(tracker){
                if(connections != null)
                    tracker.put("connections", connections); // so that the jobs editor can open up the job by reading the tracker.

            	flushTrackerToDisk(tracker);
            	}
			// A step without a path starts a root scope whose save_lists follows the
			// store_job_items setting.
			if(path == null){
				FlowScope scope = FlowScope.root(pending_connections, tasks1, tracker);
				scope.save_lists = storeJobItems();
				path = scope.newPath(null, items_original);
				}
			Properties pend = new Properties();
			pend.put("connections2", connections);
			pend.put("new_items", items_original);
			pend.put("path", path);
			pending_connections.addElement(pend);
			}
		else if(waitThreads){
			long hours=0, minutes=0, seconds=0;
			long job_milliseconds=0,task_milliseconds=0;
			long start_time=System.currentTimeMillis();// get the starting time, for max runtime of entire job
			try{
				// Blank limits count as zero. When the job sets no limit, the inherited
				// job_max_runtime values in info apply. Example: 1 hour and 30 minutes gives
				// 3600000 + 1800000 = 5400000 ms; minutes of -90 give 90 seconds, 90000 ms.
				if(jobSettings.getProperty("max_runtime_hours", "0").trim().equals(""))jobSettings.put("max_runtime_hours", "00");
				if(jobSettings.getProperty("max_runtime_minutes", "0").trim().equals(""))jobSettings.put("max_runtime_minutes", "00");
				hours= Long.parseLong(jobSettings.getProperty("max_runtime_hours", "0"));
				minutes= Long.parseLong(jobSettings.getProperty("max_runtime_minutes", "0"));
				
				if(hours==0 && minutes==0 && 
						!(info.getProperty("job_max_runtime_hours", "").equals("") && info.getProperty("job_max_runtime_minutes", "").equals(""))){ // if this is zero, then use the inherited job settings.
					if(info.getProperty("job_max_runtime_hours", "").equals(""))info.put("job_max_runtime_hours", "00");
					if(info.getProperty("job_max_runtime_minutes", "").equals(""))info.put("job_max_runtime_minutes", "00");
					hours=Long.parseLong(info.getProperty("job_max_runtime_hours", "0"));
					minutes= Long.parseLong(info.getProperty("job_max_runtime_minutes", "0"));
				}
				if(minutes<0){ // negative minutes are taken as seconds
					seconds=minutes*-1; minutes=0;
				}
				
				job_milliseconds=(seconds*1000)+(hours*3600000)+(minutes*60000);
				
				// The per-task limit comes only from info and stays off when both its fields are
				// blank; negative minutes again mean seconds.
				if(!(info.getProperty("task_max_runtime_hours", "").equals("") && info.getProperty("task_max_runtime_minutes", "").equals(""))){ // if this is blank, then disable this check
					long task_hours=0, task_minutes=0, task_seconds=0;
					if(info.getProperty("task_max_runtime_hours", "").equals(""))info.put("task_max_runtime_hours", "00");
					if(info.getProperty("task_max_runtime_minutes", "").equals(""))info.put("task_max_runtime_minutes", "00");

					task_hours= Long.parseLong(info.getProperty("task_max_runtime_hours", "0"));
					task_minutes= Long.parseLong(info.getProperty("task_max_runtime_minutes", "0"));
					if(task_minutes<0){ // negative minutes are taken as seconds
						task_seconds=task_minutes*-1; task_minutes=0;
					}
					
					task_milliseconds=(task_seconds *1000)+(task_hours*3600000)+(task_minutes*60000);					
				}
		       
			}
			catch(Exception e){
				msg(e);
				}
			// readyToExit counts idle passes in a row. With nothing queued, held or running the
			// loop still makes readyToExitMax passes (500 from run()) before the while condition
			// lets it end, unless the size check at 882 ends it first.
			int readyToExit = 0;
			long last_progress_check = 0; // progress is checked once a second and saved only when it changed
			long last_progress_save = System.currentTimeMillis();
			String last_progress_sig = "";
			// The loop ends when running_threads is back to the size it had when this call
			// started, so threads already running before it are not waited for.
			int start_running_threads_size = running_threads.size();
			String nameOfThreadAtStart = Thread.currentThread().getName();
			boolean main = (main_queue.get() == pending_connections); // only the main loop can leave for another runner
			// Each held entry is {target id, items, path}: a step that was ready while the run was
			// moving but was not started.
			Vector held = new Vector(); // steps held back while the run is moving
			String named_status = null; // the thread name is only changed when the loop state changes
			int named_threads = -1;
			int named_pending = -1;
			int named_ready = -1;
			int quiet_looks = 0;

			while(tracker.getProperty("status", "").equalsIgnoreCase("cancelled") == false && (threads.size()>0 || pending_connections.size()>0 || held.size()>0 || (readyToExit < readyToExitMax))){
				// The job limit fires once (it is zeroed), marks the run cancelled, logs, and
				// sends both the plugin alert and the max-runtime alert; the cancelled status then
				// ends the while loop.
				if(job_milliseconds>0 && ((System.currentTimeMillis()-start_time) > job_milliseconds)){ // check job runtime
					long limit_ms = job_milliseconds;
					job_milliseconds = 0;
					String line="Job runtime reached! Canceling job. " + Common.format_time_pretty(limit_ms / 1000);
					Task t = new Task(new Properties(), new Vector(), info, new Vector());t.tracker = tracker;t.msg(line);
					tracker.put("status", "cancelled");
					jobErrorAlert(line, tracker);
					maxRuntimeAlert(line, "job", null, limit_ms, tracker);
				}
				// The move was called off while steps were held, so the held steps now start here.
				// A step whose connection starts nothing ends its line.
				if(main == true && moving(tracker) == false && held.size() > 0){ // the move was called off: the held steps run here
					while(held.size() > 0){
						Object[] h = (Object[])held.remove(0);
						FlowPath step = (FlowPath)h[2];
						step.at = (String)h[0];
						step.items = (Vector)h[1];
						if(!runConnection((Vector)h[1], info, threads, tasks1, (String)h[0], active_items, tracker, this, d, pending_connections, pools, running_threads, step))
							step.scope.ended(step, (Vector)h[1], true);
						}
					}
				else if(main == true && moving(tracker) == true && pending_connections.size() == 0){
					// Nothing is held and no task is alive, so there is nothing to carry over: the
					// move is dropped and the status goes back to running.
					if(held.size() == 0 && liveTasks(threads) == 0){
						synchronized(tracker){ // nothing is left to move: the run goes on here
							tracker.remove("move_now");
							if(tracker.getProperty("status", "").equals("moving"))
								tracker.put("status", "running");
							}
						}
					else{
						// The run leaves once every live task is between items, or at once when
						// move_now is set. leave() always throws Left, which ends this loop.
						boolean boundary = atBoundary(threads);
						if(boundary || tracker.containsKey("move_now")){
							leave(tracker, info, tasks1, threads, held, boundary);
							}
						}
					}
				
				/*
				 * if there are no threads running or pending then exit thread.
				 */
				if(running_threads.size() == start_running_threads_size && pending_connections.size() == 0 && threads.size()==0 && held.size()==0){
					break;
					}

				if(pending_connections.size() > 0){
					while(pending_connections.size() > 0){
						Properties queuedStep=(Properties)pending_connections.remove(0);// next step
						msg("Processing next Job step:" + info.getProperty("jumpCount", "0"));
						// The activity row of the task that queued this step, if any, so the
						// chosen targets can be added to its next_id.
						Properties activity = (Properties)queuedStep.get("activity");
						Vector stepConnections = (Vector)queuedStep.remove("connections2");
						Vector new_items=(Vector)queuedStep.remove("new_items");
						FlowPath step = (FlowPath)queuedStep.remove("path");
						if(new_items==null)new_items=new Vector();
						if(step == null){
							FlowScope scope = FlowScope.root(pending_connections, tasks1, tracker);
							scope.save_lists = storeJobItems(); 
							step = scope.newPath(null, new_items);
							}
						synchronized(tracker){
							// a step whose state was already saved by its task is not saved again
							boolean saved = "true".equals(queuedStep.get("state_saved")) && (connections == null || tracker.get("connections") == connections);
							if (connections != null) // so that the jobs editor can open up the job by reading the tracker.
								tracker.put("connections", connections);

							if(!saved)
								flushTrackerToDisk(tracker); // run state flushed to disk before next step happens.
							// jumpCount counts steps taken; runConnection refuses to go past
							// 500000, which catches a job looping without end.
							info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) + 1));
							}
						FlowScope pass = step.scope.passScope();
						boolean started = false;
						// Only success and start connections are followed, and only the first one
						// that starts a task. A second one is only logged, so each line runs one
						// way.
						for(int x = 0; x < stepConnections.size(); x++){
							Properties p = (Properties)stepConnections.elementAt(x);
							if(p.getProperty("type", "").equals("success") || p.getProperty("type", "").equals("start")){
							String target = p.getProperty("connectionID", "");
							if(started) { msg("Ignoring a second next step to " + target + ": v27 runs one line per dot."); }
							else { if(pass != null) { // inside a loop's pass only the loop's steps run
								// Inside a loop's pass, blank, undefined or loop-id targets are
								// skipped. A target outside the loop ends the pass through breakTo
								// instead of being run.
								if(target.equals("") || target.equals("undefined") || target.equals(pass.loop_id)) continue;
								if(pass.graph.inLoop(target, pass.loop_id) == false) { pass.breakTo(target); continue; }
							}
								if(activity != null) activity.put("next_id", activity.getProperty("next_id") + "," + target);
								step.at = target; step.items = new_items;
								// While the run is moving, the step is held with its target and
								// items instead of being started.
								if(main == true && moving(tracker) == true) // the run is moving: the step is held back instead of being run
									{ held.addElement(new Object[]{target, new_items, step}); started = true; }
								else started = runConnection(new_items, info, threads, tasks1, target, active_items, tracker, this, d, pending_connections, pools, running_threads, step);
							}}
							}
						// A line whose connections started nothing is ended on its scope, which
						// lets joins and loops count it as finished.
						if(!started) step.scope.ended(step, new_items, true); // this line has nowhere left to run to
					}
				}
				else{
					boolean break_now_now = false;
					// Walks backwards so removing a finished task does not skip the one after it.
					for(int xx = threads.size() - 1; xx >= 0; xx--){
						Task t_temp = null;
						try { t_temp = (Task)threads.elementAt(xx); } catch (Exception e) {}
						if(t_temp.task_thread_status!=null && t_temp.task_thread_status.getProperty("alive","").equals("false")) threads.removeElementAt(xx); 
						else if(task_milliseconds>0 && !(t_temp instanceof LoopTask) && ((System.currentTimeMillis()-Long.parseLong(t_temp.activity.getProperty("started_time",""+System.currentTimeMillis())))>task_milliseconds)){ // check task runtime
							long limit_ms = task_milliseconds;
							task_milliseconds = 0;
							String line="Job task runtime reached! Canceling job. " + Common.format_time_pretty(limit_ms / 1000);
							Task t = new Task(new Properties(), new Vector(), info, new Vector());t.tracker = tracker;t.msg(line);
							tracker.put("status", "cancelled");
							jobErrorAlert(line, tracker);
							maxRuntimeAlert(line, "task", t_temp.prefs, limit_ms, tracker);
						}
						t_temp.waitingForExit = true;
						// On cancel, a task thread still alive is interrupted so a blocking task
						// can stop.
						if(t_temp.task_thread_status != null && t_temp.tracker.getProperty("status", "").equalsIgnoreCase("cancelled") && t_temp.task_thread_status.getProperty("alive", "").equals(""))
							{
							Thread task_thread = (Thread)t_temp.task_thread_status.get("thread");
							if(task_thread != null)task_thread.interrupt();
							}
						// When the status is canceling and cancels are not blocked, the loop ends
						// without waiting for the tasks; run() passes true, so this never happens
						// from there.
						if(t_temp.task_thread_status != null && t_temp.tracker.getProperty("status", "").equalsIgnoreCase("canceling") && t_temp.task_thread_status.getProperty("alive", "").equals("") && block_canceling == false)
							{
							break_now_now = true;
							}
						}
					if(break_now_now == true)
						{
						break;
						}

					// The idle count resets whenever anything is running or queued, so
					// readyToExitMax counts passes in a row.
					if(threads.size()==0 && pending_connections.size()==0) { readyToExit++; }
					else{ readyToExit=0; }
					// Once a second, a state save that was put off is written. The progress of the
					// running tasks is joined into a signature and saved only when it changed and
					// at least progress_save_seconds (default 30) have passed since the last such
					// save.
					if((System.currentTimeMillis() - last_progress_check) > 1000){
						last_progress_check = System.currentTimeMillis();
						if(stateSaveDue(tracker))
							flushTrackerToDisk(tracker, true); // a state save that was put off is written once its interval has passed
						StringBuffer sig = new StringBuffer();
						for(int xx = 0; xx < threads.size(); xx++){
							try{
								Task t_p = (Task)threads.elementAt(xx);
								if(t_p.activity != null && t_p.activity.containsKey("progress"))
									sig.append(t_p.activity.getProperty("progress")).append(';');
								}
							catch(Exception e){}
							}
						long every = 30000;
						try{ every = 1000 * Long.parseLong(System.getProperty("crushmft.qualalor.progress_save_seconds", "30").trim()); }catch(Exception e){}
						if(sig.length() > 0 && (sig.toString().equals(last_progress_sig) == false)
							&& (System.currentTimeMillis() - last_progress_save) >= every){
							last_progress_sig = sig.toString();
							last_progress_save = System.currentTimeMillis();
							flushTrackerToDisk(tracker, true);
							}
						}
					}

				
				boolean success = false;
				// The loop waits on the queue only when nothing is pending, no task just ended,
				// and it is not about to leave. The wait is 10 ms, or 100 ms after 20 passes
				// without change while nothing is held. The notifyAll at the end of each task
				// thread cuts the wait short.
				synchronized(pending_connections){
					for(int xx = 0; success == false && xx<threads.size(); xx++){
						Task t_temp=(Task)threads.elementAt(xx);
						if(t_temp.task_thread_status!=null && t_temp.task_thread_status.getProperty("alive","").equals("false"))
							 {
							success=true;
						 }
					}
					boolean leaving = (threads.size()==0 && readyToExit >= readyToExitMax);
					boolean done = running_threads.size() == start_running_threads_size && threads.size() == 0 && held.size() == 0;
					if(pending_connections.size() == 0 && success == false && leaving == false && done == false)
						pending_connections.wait(quiet_looks >= 20 && held.size() == 0 ? 100 : 10); // a loop that has seen no change for a while waits longer
					}
				String status_now = tracker.getProperty("status", "");
				int threads_now = threads.size();
				int pending_now = pending_connections.size();
				// The thread name is rewritten only when status, counts or idle count change, and
				// quiet_looks counts the passes without change.
				if(status_now.equals(named_status) && threads_now == named_threads && pending_now == named_pending && readyToExit == named_ready)
					quiet_looks++;
				else{
					quiet_looks = 0;
					named_status = status_now;
					named_threads = threads_now;
					named_pending = pending_now;
					named_ready = readyToExit;
					Thread.currentThread().setName(nameOfThreadAtStart+":status="+status_now+", threads="+threads_now+", pending_connections="+pending_now+", readyToExit="+readyToExit);
					}
				}
			Task t = new Task(new Properties(), new Vector(), info, new Vector());
			t.tracker = tracker;
			// STOP carries uid1 so it pairs with the run's PREPARING and START lines.
			t.msg("STOP:" + uid1 + ":" + jobSettings.getProperty("scheduleName"));
			
			Thread.currentThread().setName(nameOfThreadAtStart);

			}
		}

	/*
	 * Loop flush throttling by run id. Entry is {running loop count, time of the last flush}.
	 */
	public static Hashtable loop_flush = new Hashtable();
/*
 * Timed state saves by run id. Entry is {time of the last save, 1 when a save was put off}.
 */
	public static ConcurrentHashMap<String, long[]> state_saves = new ConcurrentHashMap<String, long[]>();
	/**
	 * Holds the pending queue of the main waiting loop on the thread that runs it; doTasks
	 * compares against it to decide whether it may leave the runner.
	 */
	static final ThreadLocal main_queue = new ThreadLocal();
	static{
		// Set once when the class loads, so the flow merge code has its list helper before any run
		// starts.
		FlowMerge.lists = new ItemFlow();
		}
	/**
	 * Read on each call. "2.5" gives 2500 ms, a value that does not parse gives 10000, and 0 or
	 * less turns the timed put-off off (the every > 0 test in flushTrackerToDisk).
	 */
	static long stateSaveMs(){
		try{
			return (long)(1000.0 * Double.parseDouble(System.getProperty("crushmft.qualalor.state_save_seconds", "10").trim()));
		}
		catch(Exception e){
			return 10000;
			}
		}
	/**
	 * True when a save for this run was put off and the interval has since passed; a run with no
	 * entry has nothing pending.
	 */
	static boolean stateSaveDue(Properties tracker){
		long[] st = state_saves.get(tracker.getProperty("id", ""));
		if(st == null)
			return false;
		synchronized(st){
			return st[1] == 1 && (System.currentTimeMillis() - st[0]) >= stateSaveMs();
			}
		}
	/**
	 * Defaults to true; when false, activity rows keep only counts and the flow scopes get
	 * save_lists false.
	 */
	public static boolean storeJobItems(){
		return System.getProperty("crushmft.qualalor.store_job_items", "true").equalsIgnoreCase("true");
		}

	/**
	 * Counts the loops running in a run. While the count is above zero, unforced flushes are
	 * throttled; it never goes below zero. The change is followed by a forced flush, which passes
	 * the loop throttle but can still be put off by the timed save.
	 */
	public void loopRunning(Properties tracker, boolean started) throws Exception{
		String id = tracker.getProperty("id", "");
		synchronized(loop_flush){
			long[] state = (long[])loop_flush.get(id);
			if(state == null){
				state = new long[]{0, 0};
				loop_flush.put(id, state);
				}
			state[0] += started ? 1 : -1;
			if(state[0] < 0)
				state[0] = 0;
			}
		flushTrackerToDisk(tracker, true);
		}
	public void flushTrackerToDisk(Properties tracker) throws Exception{
		flushTrackerToDisk(tracker, false);
		}
	public void flushTrackerToDisk(Properties tracker, boolean force) throws Exception{
		flushTrackerToDisk(tracker, force, null);
		}
	
	/**
	 * A write passes three gates in order: the loop throttle, the timed put-off, then save_state
	 * and final_status. It writes <id>_new.XML and moves it over <id>.XML, atomically when the
	 * file system allows, so the live file is replaced whole. extra_rows, used by leave(), adds
	 * rows to the saved copy and skips the timed put-off.
	 */
	public void flushTrackerToDisk(Properties tracker, boolean force, Vector extra_rows) throws Exception{
		/*
		 * While a loop is running the state is flushed at most once per
		 * crushmft.qualalor.loop_flush_ms, unless forced.
		 */
		long[] state = (long[])loop_flush.get(tracker.getProperty("id", ""));
		if(state != null)
			synchronized(state){
				long now = System.currentTimeMillis();
				// Example: one loop running, last flush 500 ms ago, limit 2000 ms by default, not
				// forced: the flush is skipped and the time of the last flush is left as it was.
				if(force == false && state[0] > 0 && (now - state[1]) < Long.parseLong(System.getProperty("crushmft.qualalor.loop_flush_ms", "2000")))
					return;
				state[1] = now;
				}
		long every = stateSaveMs();
		String run_id = tracker.getProperty("id", "");
		// Force does not bypass this gate. A run's first save creates its entry with the current
		// time, so the first save is put off too, and the main loop's once-a-second check writes
		// it once the interval has passed.
		if(every > 0 && extra_rows == null && run_id.equals("") == false && tracker.getProperty("final_status", "").equals("")){
			long now = System.currentTimeMillis();
			long[] st = state_saves.computeIfAbsent(run_id, k -> new long[]{now, 0});
			synchronized(st){
				if((now - st[0]) >= every){
					st[0] = now;
					st[1] = 0;
					}
				else{
					st[1] = 1; // put off: a later save writes it
					return;
					}
				}
			}
		synchronized(tracker){ // several task threads can flush at the same time
		Properties jobSettings = (tracker != null) && (tracker.get("settings") != null) ? (Properties)tracker.get("settings") : settings;

		// Nothing is written for a run that has its final status; leave() sets one only after its
		// own save.
		if(jobSettings.getProperty("save_state", "true").equals("true") && tracker.getProperty("final_status", "").equals(""))
		{
			new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName") + "/inprogress/").mkdirs();
        	if(Common.V() >= 10){
	        	try{
        			// A snapshot is written rather than the live tracker, since task threads keep
        			// changing it. savedState clears the move markers on the copy only.
        			Properties temp_tracker = (Properties)snapshot(tracker);
	        		savedState(temp_tracker, extra_rows);
		        	String path = System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML";
	        		// A remote runner writes through writeRunState, and when that reports false,
	        		// or any write fails there, the live file is left as it was.
	        		if(inRunner()){
	        			if(JobFilesHandler.writeRunState(path, temp_tracker, "tracker") == false)
	        				return;
	        			}
	            	else{
		        		Task temp = new Task();
		        		if(temp.task_bridge != null)
		    	    	   temp.task_bridge.getClass().getDeclaredMethod("writeXMLObject", new Class[]{String.class, Object.class, String.class}).invoke(temp.task_bridge, new Object[]{path, temp_tracker, "tracker"});
	            		}
				}
				catch(Exception e){
					msg(e);
					if(inRunner())
						return;
					}
	        	}
            else
            	Common.writeXMLObject(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML", tracker, "tracker");

        	// The run finished during the write: the new file is deleted so no state file is left
        	// behind.
        	if(tracker.getProperty("final_status", "").equals("") == false){ // the run finished while this was written: the new file is dropped
        		new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML").delete();
        		return;
        		}
        	File_S live_file = new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + ".XML");
        	File_S new_file = new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + "_new.XML");
    		try{ Files.move(new_file.toPath(), live_file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
    		catch(Exception e){ try{ Files.move(new_file.toPath(), live_file.toPath(), StandardCopyOption.REPLACE_EXISTING); }catch(Exception e2){ msg(e2); live_file.delete(); new_file.renameTo(live_file); } }
        	}
		}
	}
	
public void jobErrorAlert(String line, Properties tracker) {

	try{
		// The alert text is "pluginMessage_" plus the job name and the line, and is passed with
		// the job settings to the bridge by reflection; failures are only logged.
		Properties jobSettings = (tracker != null) && (tracker.get("settings") != null) ? (Properties)tracker.get("settings") : settings;
		Task t = new Task();
		if(t.task_bridge != null)
			t.task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert", new Class[]{String.class, Properties.class}).invoke(t.task_bridge, new Object[]{"pluginMessage_" + jobSettings.getProperty("scheduleName") + ":" + line, jobSettings});

}catch(Exception e){
	msg(e);
	}
}

public void maxRuntimeAlert(String line, String limit_type, Properties task, long limit_ms, Properties tracker) {
	try{
		// Builds an alert for the max-runtime alert; the task name is blank for the job limit.
		Properties jobSettings = (tracker != null) && (tracker.get("settings") != null) ? (Properties)tracker.get("settings") : settings;
		Properties alert = new Properties();
		alert.put("scheduleName", jobSettings.getProperty("scheduleName", ""));
		alert.put("job_id", tracker == null ? "" : tracker.getProperty("id", ""));
		alert.put("limit_type", limit_type); // "job" for the run's cap, "task" for one step's cap
		alert.put("max_runtime", Common.format_time_pretty(limit_ms / 1000));
		alert.put("task_name", task == null ? "" : task.getProperty("name", ""));
		alert.put("alert_msg", line);
		Task t = new Task();
		if(t.task_bridge != null)
			t.task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert", new Class[]{String.class, Properties.class}).invoke(t.task_bridge, new Object[]{"job_max_runtime", alert});

}catch(Exception e){
	msg(e);
	}
}
	/**
	 * Adds a marker and wakes the wait in runConnection. It is called when the task is ready and
	 * again as the task thread ends, so the wait also ends when the thread fails before adding its
	 * task.
	 */
	static void taskAdded(Vector added_task){
		synchronized(added_task){ added_task.addElement(""); added_task.notifyAll(); }
	}
	static final String[] RUN_KEYS = new String[]{"limited_admin_group", "rbac_authority", "rbac_profile_rule"}; // keys of the run's authority kept in its settings
	/**
	 * A blank or missing key is removed, so an authority left from an earlier run on the same
	 * settings object does not carry over.
	 */
	static void keepRunKeys(Properties info, Properties jobSettings){
		for(int x = 0; x < RUN_KEYS.length; x++){
			Object o = info.get(RUN_KEYS[x]);
			if(o != null && (o.equals("") == false))
				jobSettings.put("run_" + RUN_KEYS[x], o);
			else
				jobSettings.remove("run_" + RUN_KEYS[x]);
			}
		}
	/**
	 * Only puts keys back and never removes any, so a key already in info and absent from the
	 * settings stays.
	 */
	static void restoreRunKeys(Properties info, Properties jobSettings){
		for(int x = 0; jobSettings != null && x < RUN_KEYS.length; x++){
			Object o = jobSettings.get("run_" + RUN_KEYS[x]);
			if(o != null)
				info.put(RUN_KEYS[x], o);
			}
		}
	/**
	 * Starts the task for nextId on a worker thread and blocks until the thread has added its task
	 * or ended. It returns true whenever nextId is neither blank nor EndPoint, even when no task
	 * has that id; false tells the caller the line has nowhere to run.
	 */
	public boolean runConnection(Vector items, Properties info,Vector threads,Vector tasks,String nextId, Vector active_items, Properties tracker, Start thisObj, Date d, Vector pending_connections, Properties pools, Vector running_threads, final FlowPath path) throws Exception
		{
		// Empty until the task thread signals; the waiting loop at 1690 checks its size.
		final Vector added_task = new Vector();
		final Properties jobSettings = (tracker != null) && (tracker.get("settings") != null) ? (Properties)tracker.get("settings") : settings;
		Runnable r = new Runnable(){
			public void run(){
			 
				Task t = null;
				// While false, the finally block ends the path; once true, the fork or the main
				// loop owns the next step.
				boolean handed_off = false; // true once the next step belongs to the main loop or a fork
				final Object[] java_items = new Object[1]; // the items a Java task was given, or the reason it could not be given them
				try{
					Properties p = null;
					// The first task whose trimmed connectionID equals nextId is run; later ones
					// with the same id are never reached.
					for(int x = 0; x < tasks.size(); x++){
						Properties p_temp = (Properties)tasks.elementAt(x);
						if(p_temp.getProperty("connectionID", "").trim().equals(nextId)){
							p = p_temp;
							break;
							}
						}
					// An unknown id ends the thread quietly; the finally block then ends the line
					// on its scope.
					if(p == null){
						String next_id = nextId == null ? "" : nextId;
						if(next_id.equals("undefined"))
							next_id = "";
						msg("Next ID wasn't found." + (next_id.equals("") ? "" : " Exiting thread:" + nextId));
						return;
						}
					Properties p_job = p;

					// Variable replacement works on a copy so the job definition keeps its
					// variables; connections are still read from and written to the original,
					// p_job.
					Properties p_copy = (Properties)Common.CLONE(p_job);
					if(p_copy != null)
						p = p_copy;

					if(Integer.parseInt(info.getProperty("jumpCount", "0")) > 500000)
						throw new Exception("Task is looping!  Maximum jump count of 500,000 reached.");
					msg("Running task type=" + p.getProperty("type") + "name=" + p.getProperty("name", "") + " items=" + items.size() + " jumps=" + info.getProperty("jumpCount", "0"));
					Thread.currentThread().setName("Job task:" + jobSettings.getProperty("scheduleName", "") + ":" + tracker.getProperty("id") + ":type=" + p.getProperty("type") + "name=" + p.getProperty("name", "") + " items=" + items.size() + " jumps=" + info.getProperty("jumpCount", "0"));

					// The authority saved with the run is put back into info before the task's
					// rights are checked, so a restored run is checked as its first run was.
					restoreRunKeys(info, jobSettings); // the run's own authority is put back before the task is checked
					RunAuthority.checkTask(info, p);
					// Task types are matched case-insensitively; each task gets the same items,
					// info and threads list.
					if(p.getProperty("type").equalsIgnoreCase("Rename")){
						t = new RenameTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Move")){
						t = new MoveTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Copy")){
						t = new CopyTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Execute")){
						t = new ExecuteTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Delete")){
						t = new DeleteTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Exclude")){
						t = new ExcludeTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Wait")){
						t = new WaitTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Jump")){
						t = new JumpTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Link")){
						t = new LinkTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Breakpoint")){
						t = new BreakpointTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Email")){
						t = new EmailTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Preview")){
						t = new PreviewTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("MalwareScan")){
						t = new MalwareScanTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("As2")){
						t = new As2Task(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("As4")){
						t = new As4Task(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Pgp")){
						t = new PgpTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("PopImap")){
						t = new PopImapTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("MakeDirectory")){
						t = new MakeDirectoryTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("SQL")){
						t = new SQLTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("FileParser")){
						t = new FileParserTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Http")){
						t = new HttpTask(p, items, info, threads);
						}

					else if(p.getProperty("type").equalsIgnoreCase("Tunnel")){
						t = new TunnelTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("WriteFile")){
						t = new WriteFileTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Unzip")){
						t = new UnzipTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Zip")){
						t = new ZipTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("UsersList")){
						t = new UsersListTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("UserVariable")){
						t = new UserVariableTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Find")){
						t = new FindTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("FindCache")){
						t = new FindCacheTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Compress")){
						t = new CompressTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Decompress")){
						t = new DecompressTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Kill")){
						t = new KillTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Sort")){
						t = new SortTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("RaspberryPi")){
						t = new RaspberryPi(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Kafka")){
						t = new KafkaTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Glacier")){
						t = new GlacierTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Cms")){
						t = new CMSTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("MicrosoftMails")){
						t = new MicrosoftMailsTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("JMS")){
						t = new JMSTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Branch")){
						t = new BranchTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Loop")){
						t = new LoopTask(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Java") && p.getProperty("full_class","").indexOf("Raspberry") >= 0){
						t = new RaspberryPi(p, items, info, threads);
						}
					else if(p.getProperty("type").equalsIgnoreCase("Java")){
						/*
						 * A custom task class gets its items as a plain Vector,
						 * loaded into memory when they are on disk.
						 */
						java_items[0] = javaItems(items, p);
						try{
							if(java_items[0] instanceof Vector)
								//java class is loaded as Task
								t = (Task)Common.common_classLoader.loadClass(p.getProperty("full_class")).getConstructor(new Class[]{Properties.class, Vector.class, Properties.class, Vector.class}).newInstance(new Object[]{p, java_items[0], info, threads});
							else{
								/*
								 * The items would not fit in memory: the task fails with the reason.
								 */
								final String too_big = java_items[0] + "";
								java_items[0] = new Vector();
								// When the items do not fit, a task that fails with that reason
								// takes the Java task's place, and java_items is reset to an empty
								// Vector.
								t = new Task(p, items, info, threads){
									public void run(){
										error = new Exception(too_big);
										msg(too_big);
										log(false, too_big, null);
										}
									};
								}
							}
						catch(Exception e){
							msg(e);
							e.printStackTrace();
							t = failingTask(p, items, info, threads,
									"The Java task \"" + p.getProperty("name", "") + "\" could not start its class "
									+ p.getProperty("full_class", "") + ": " + e);
							}
						// For a loaded Java task, each String value in its prop_item rows is
						// expanded with the task's items and info, and changed values are logged;
						// this edits the copied prefs.
						if(t != null && (t instanceof FailingTask) == false){
							t.tracker = tracker;
							msg("Converting variable names...");
							Vector v = (Vector)p.get("prop_item");
							for(int x = 0; v != null && x < v.size(); x++){
								Properties pp = (Properties)v.elementAt(x);
								Enumeration keys = pp.keys();
								while(keys.hasMoreElements()){
									String key = "" + keys.nextElement();
									if(pp.get(key) != null && pp.get(key) instanceof String){
										String val = pp.getProperty(key);
										String val2 = t.replace_vars(val, t.items, t.info);
										if(val.equals(val2) == false)
											msg("Converted " + key + "=" + val + "->" + val2);
										pp.put(key, val2);
										}
									}
								}
							}
						}
					else{
						/*
						 * Unknown task type: a task that fails with the reason.
						 */
						t = failingTask(p, items, info, threads,
								"No task of the type \"" + p.getProperty("type", "")
								+ "\": this CrushMFT has no such task, so \""
								+ p.getProperty("name", "") + "\" failed.");
						}
					// Checked before the task is wired in, so a cancel or move found here stops
					// this step before it gets an activity row.
					checkStatus(tracker, t);
					Vector stepConnections = (Vector)p_job.get("connections");
					// A task without connections gets an empty list stored on the job's task,
					// which the link-before-end routing below can add to.
					if(stepConnections == null){
						stepConnections = new Vector();
						p_job.put("connections", stepConnections);
						}
					if(t != null){
						ItemSpace space = ItemSpace.get(tracker.getProperty("id"));
						// A task that starts with a plain, empty Vector for its output gets a list
						// in the run's item space instead, so a large output can spill to disk;
						// Java tasks keep their Vector.
						if(java_items[0] == null && space != null && t.newItems != null && t.newItems.getClass() == Vector.class && t.newItems.size() == 0)
							t.newItems = ItemList.of(space);
						// Saved progress is used once: only a resumable task takes it, and it is
						// cleared so later tasks on the same path start fresh.
						if(path.resume_progress != null){
							if(t.resumable())
								resumeTask(t, path.resume_progress, path.resume_items, space);
							path.resume_progress = null;
							path.resume_items = null;
							}
						if(t instanceof FindTask)
							info.put("findCount", "" + (Integer.parseInt(info.getProperty("findCount", "0")) + 1));
						t.path = path;
						path.items = items;
						threads.addElement(t);
						// The row records the job's task, the items in and out, the status and the
						// connection id; this is what a restore reads back.
						Properties activity = new Properties();
						t.activity = activity;
						activity.put("prefs", p_job);
						activity.put("type", "task");
						info.put("items", java_items[0] instanceof Vector ? (Vector)java_items[0] : items);
						activity.put("items", items);
						activity.put("newItems", t.getNewItems());
						activity.put("status", "active");
						activity.put("connectionId", nextId);
						if(path.forks.size() > 0){
							activity.put("forks", path.forkString());
							activity.put("branch", path.dotPath());
							}
						FlowPath.Frame frame = path.loop();
						if(frame != null){
							activity.put("loop", frame.id);
							// The row keeps the loop's id and its pass counted from 1, so a
							// restore can tell which pass a row was in.
							activity.put("pass", "" + (frame.index + 1)); // counted from 1
							activity.put("loops", path.loopString());
							}
						msg("Processing id :" + nextId + " for task type:" + p.getProperty("type"));
						active_items.addElement(activity);
						t.setTasks(tasks);
						t.setStart(thisObj);
						t.tracker = tracker;
						t.pools = pools;
						// Debug is on unless the job sets it to anything but "true", or when the
						// job_logs_debug system property is on.
						t.debug = jobSettings.getProperty("debug", "true").equals("true") || System.getProperty("crushmft.job_logs_debug", "false").equals("true");
						t.msg("Starting...", false);
						t.msg("Source filter=" + t.prefs.getProperty("sourceFilter", "") + ", Process First=" + t.prefs.getProperty("process_first", "false"), false);
						checkStatus(tracker, t);
						replaceScriptVars(t.prefs, t, items, info);
						// Each task runs single-threaded inside its own step.
						t.prefs.put("multiThreaded", "false");
						// The thread is recorded so a cancel or a forced move can interrupt this
						// task.
						t.task_thread_status.put("thread", Thread.currentThread()); // needed for task kill, so that the task can be interrupted
						// The caller in runConnection is released here, before the task runs, so
						// the main loop can go on while the task works.
						taskAdded(added_task);
						// The state is saved with the new active row before the task runs; outside
						// loops the save is forced past the loop throttle.
						flushTrackerToDisk(tracker, !activity.containsKey("loop"));
						t.activity.put("started_time", "" + System.currentTimeMillis()); // put in starting time for this task, for max task runtime
						t.go(d);
						JobLog.flush(tracker.getProperty("log_file"));
						// A run leaving this runner stops here: the task's output is not handed
						// on, and the finally block does not end the path.
						if(leavingRun(tracker))
							return; // the run is leaving this runner
						// A Java task's plain output is taken back into the item space.
						if(java_items[0] instanceof Vector && space != null)
							t.newItems = ItemList.adopt(space, t.newItems == null ? new Vector() : t.newItems, true);
						Vector newItems = t.getNewItems();
						info.put("newItems", newItems);
						checkStatus(tracker, t);

						boolean in_pass = path.scope.passScope() != null;
						if(t.error != null)
							path.addError(t.error.getMessage() != null ? t.error.getMessage() : t.error + "");
						// A Breakpoint whose only connection is a failure follows that connection
						// as a success and records no error.
						boolean fake_break_error = (t instanceof BreakpointTask) && stepConnections.size() == 1
							&& ((Properties)stepConnections.elementAt(0)).getProperty("type").equalsIgnoreCase("failure"); // a breakpoint whose only connection is a failure one follows it without recording an error
						if(t.error == null && fake_break_error == false){// if task did not have an error, run next task
							activity.put("status", "done");
							activity.remove("progress");
							if(t.next_connections != null) // connections chosen by the task itself
								stepConnections = t.next_connections;
							}
						else{ // task has error, find next task
							// Errors are gathered in one Vector, shared by info and the tracker;
							// closeout counts it to choose completed-errors.
							if(fake_break_error == false){
								if(info.containsKey("errors") == false)
									info.put("errors", new Vector());
								if(info.containsKey("error_tasks") == false)
								info.put("error_tasks", new Vector());
								Vector errors = (Vector)info.get("errors");
								tracker.put("errors", errors);
								Vector error_tasks = (Vector)info.get("error_tasks");
								info.put("last_error", t.error); 
								errors.addElement(t.error); error_tasks.addElement(t.prefs);
			
								// When the bridge has a JOB_FAILURE template, each field is
								// expanded with the task's new items, or with a placeholder item
								// when there are none. The To address is taken from the template's
								// emailReplyTo.
								try{
									Task temp = new Task();
					        		if(temp.task_bridge != null){
					        			msg("Load JOB_FAILURE email template.");
					        			Properties template = (Properties)temp.task_bridge.getClass().getDeclaredMethod("getEmailTemplate", new Class[]{String.class}).invoke(temp.task_bridge, new Object[]{"JOB_FAILURE"});
					        			if(template != null){
					        				msg("Send JOB_FAILURE email.");
					        				Vector v = new Vector();
					        				v.addAll(t.newItems);
					        				if(v.size() == 0){
					        					Properties fake_item = new Properties();
					        					fake_item.put("url", "virtual://nothing");
					        					v.addElement(fake_item);
					        					}
					        				String from = t.replace_vars(template.getProperty("emailFrom", ""), v, t.info);
					        				String to = t.replace_vars(template.getProperty("emailReplyTo", ""), v, t.info);
					        				String cc = t.replace_vars(template.getProperty("emailCC", ""), v, t.info);
					        				String bcc = t.replace_vars(template.getProperty("emailBCC", ""), v, t.info);
					        				String subject = t.replace_vars(template.getProperty("emailSubject", ""), v, t.info);
					        				String body = t.replace_vars(template.getProperty("emailBody", ""), v, t.info);
					        				String emailResult = "" + temp.task_bridge.getClass().getDeclaredMethod("sendEmail", new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, File_B[].class, Vector.class, Vector.class}).invoke(temp.task_bridge, new Object[]{to, cc, bcc, from, "", subject, body, new File_B[]{}, new Vector(), new Vector()});
					        				msg(emailResult);
					        				}
					        			}
									}
									catch(Exception e){
										msg(e);
									}
									
								}
								Vector connections_temp = new Vector();
								// Each failure connection is cloned and retyped as success, so the
								// job definition is unchanged, and is kept only when a task has
								// its target id. A failure link to EndPoint is dropped.
								for(int xx = 0; xx < stepConnections.size(); xx++){ // failure connections to existing tasks are followed as success ones since the task failed.
									Properties p1 = (Properties)stepConnections.elementAt(xx);
									if(p1.getProperty("type").equalsIgnoreCase("failure") || p1.getProperty("type").equalsIgnoreCase("fail")){
										p1 = (Properties)p1.clone();p1.put("type", "success");
										for(int x1 = 0; x1 < tasks.size(); x1++){
											Properties pp = (Properties)tasks.elementAt(x1);
											if(pp.getProperty("connectionID").equals(p1.getProperty("connectionID", "")))
												connections_temp.addElement(p1);
											}
										}
									}
								// With no usable failure link, outside a loop's pass, the error
								// goes to every task named "Default Failure". The Default Failure
								// task and the link-before-end task never route to it.
								if(connections_temp.size() == 0 && !in_pass
										&& t.prefs.getProperty("name", "").equals("Default Failure")==false  && !t.prefs.getProperty("name", "").equals("!!!Link before end task!!!")) {
									for(int x1 = 0; x1 < tasks.size(); x1++){ // no failure connection: go to the "Default Failure" task
										Properties pp = (Properties)tasks.elementAt(x1);
										if(pp.getProperty("name", "").trim().equalsIgnoreCase("Default Failure")){
											Properties connection = new Properties();
											connection.put("type", "success");
											connection.put("connectionID", pp.getProperty("connectionID"));
											connections_temp.addElement(connection);
											}
										}
									}
			
								stepConnections = connections_temp;
								// An error no connection handles is kept on the path as unhandled.
								if(t.error != null && stepConnections.size() == 0)
									path.unhandled.addElement(t.error.getMessage() != null ? t.error.getMessage() : t.error + ""); // no connection handles this error
								activity.put("status", "done");
								activity.remove("progress");
								if(fake_break_error == false)
									activity.put("error", t.error + "");
								}
						if(t instanceof BranchTask)
							activity.put("branch_sent", ((BranchTask)t).sentSummary());
						FlowScope.clearReleasedRow(activity);
						/*
						* Keep only counts in the activity tracker when job items are not stored, for memory efficiency.
						*/
						if(!System.getProperty("crushmft.qualalor.store_job_items", "true").equalsIgnoreCase("true")){
							Vector items3 = new Vector();
							Properties fake_item = new Properties();
							fake_item.put("url", "SUMMARY INFO ONLY");
							fake_item.put("incoming_count", ""+items.size());
							fake_item.put("outgoing_count", ""+newItems.size());
							items3.addElement(fake_item);
							activity.put("newItems", items3);
							activity.put("items", items3);
						}else{
							finishRowList(activity, "items", items);
							finishRowList(activity, "newItems", newItems);
						}
						// The finished row is saved before the next step is queued.
						flushTrackerToDisk(tracker, !activity.containsKey("loop"));
						if(t.end_here == false && (t instanceof BranchTask) && t.error == null){
							BranchTask bt = (BranchTask)t;
							Vector ports = new Vector();
							// Ports are numbered from 1. Only ports that have a list and a target
							// are forked, and each target is added to the row's next_id.
							for(int port = 1; port <= bt.branch_lists.size(); port++){
								Vector list = (Vector)bt.branch_lists.elementAt(port - 1);
								String target = BranchTask.lineTarget(p_job, port);
								if(list != null && target != null){
									ports.addElement(new Object[]{port, target, list});
									activity.put("next_id", activity.getProperty("next_id") + "," + target);
									}
								}
							path.scope.fork(path, nextId, t.prefs.getProperty("branch_run", "parallel"), ports);
							handed_off = true; // the branch lines belong to the fork now
							}
						else if(t.end_here == false){
							boolean routed = false;
							if(in_pass == false){ // inside a loop's pass the link-before-end task is not routed to
								if(stepConnections.size() == 0){
									for(int x = 0; x < tasks.size(); x++){
										Properties before_end_task = (Properties)tasks.elementAt(x);
										if(before_end_task.getProperty("name", "").trim().equalsIgnoreCase("!!!Link before end task!!!")){
											Properties connection = new Properties();
											connection.put("type", "success");
											connection.put("connectionID", before_end_task.getProperty("connectionID", ""));
											stepConnections.add(connection);
											routed = true;
											}
										}
									}
								else{
									for(int x = 0; x < stepConnections.size(); x++){
										Properties p1 = (Properties)stepConnections.get(x);
										if(p1.getProperty("link_before_end_true", "").equals("true") == false && (p1.getProperty("connectionID", "").equals("EndPoint") || p1.getProperty("connectionID", "").equals("null"))){
											for(int xx = 0; xx < tasks.size(); xx++){
												Properties before_end_task = (Properties)tasks.elementAt(xx);
												if(before_end_task.getProperty("name", "").trim().equalsIgnoreCase("!!!Link before end task!!!")){
													if(p1.getProperty("type", "").equals("null")) p1.put("type", "success");
													p1.put("connectionID", before_end_task.getProperty("connectionID", ""));
													routed = true;
													}
												}
											}
										}
									}
								}
							Properties pend = new Properties();
							pend.put("connections2", stepConnections);
							pend.put("new_items", t.getNewItems());
							pend.put("activity", activity);
							pend.put("path", path);
							// A step the task just saved is marked so the main loop skips its
							// save; a rerouted or loop step is still saved there.
							if(routed == false && activity.containsKey("loop") == false)
								pend.put("state_saved", "true"); // the state was just saved above
							FlowScope.queue(pending_connections, pend);
							handed_off = true; // the next step belongs to the main loop now
							} // end next step
						} // end-if task wasn't null
					// Checked again after the task so a cancel during the task stops the run here.
					checkStatus(tracker, t, thisObj);
				} 
				catch(Throwable e1){
					msg(e1);e1.printStackTrace();
					// Throwables that are not Exceptions, such as Errors, are recorded as run
					// errors; Exceptions from this thread are only logged.
					if(e1 instanceof Exception == false){
						try {
							Vector errors = (Vector)info.get("errors");
							if(errors == null) errors = new Vector();
							info.put("errors", errors);
							tracker.put("errors", errors);
							errors.addElement(new Exception((t == null ? "" : t.prefs.getProperty("name", "") + ": ") + e1));
							if(t != null && t.activity != null) t.activity.put("error", e1 + "");
						} catch (Throwable e2) {}
					}
				}
				finally {
					// The line is ended unless the fork or the main loop took it, or the run is
					// leaving. A task that set end_here ends its line without passing it on.
					if(handed_off == false && leavingRun(tracker) == false) path.scope.ended(path, t != null ? t.getNewItems() : items, t == null || t.end_here == false);
					// Marks the task finished for the main loop, liveTasks and atBoundary, and
					// drops the thread so it is not interrupted later.
					if(t != null && t.task_thread_status != null){t.task_thread_status.put("alive","false");t.task_thread_status.remove("thread");}//set alive to false, tells us this is no longer running
					running_threads.remove(this);
					taskAdded(added_task);
					synchronized(pending_connections){
						pending_connections.notifyAll(); // wake the main loop
					}
				}
				}
			};
		// Checked before a thread is started, so a paused run waits here and a cancelled run
		// throws before any task starts.
		checkStatus(tracker, null, thisObj);
		int loops = 1;
		boolean success = false;
		if(nextId != null && !nextId.equals("") && nextId.equalsIgnoreCase("EndPoint")==false)
			{
			running_threads.addElement(r);
			// The Runnable is counted in running_threads before it starts, so the main loop cannot
			// end while the thread is being set up.
			Worker.startWorker(com.branevik.job.svc.RunContext.wrap(r), "Job task:" + jobSettings.getProperty("scheduleName", "") + ":" + tracker.getProperty("id")); // the task's thread stays bound to the run between its tasks
			success = true;
			// Waits for the task thread's signal. Waits grow from 1 ms to 100 ms, and a cancel
			// found between waits throws out of this method.
			while(true){ // wait until the task thread has added its task
					synchronized(added_task){
						if(added_task.size()>0)break;
					}
					checkStatus(tracker, null, thisObj);
					synchronized(added_task){
						if(added_task.size()==0)added_task.wait(loops);
					}
					if(loops<100)loops++;
				}
			}
		added_task.clear();
		return success;
	}

	/*
	 * The items handed to a Java task: a plain Vector. Items on disk are
	 * loaded into memory, or the reason they can not be is returned.
	 */
	static Object javaItems(Vector items, Properties p){
		// Items already in a plain Vector are passed as they are; only an ItemList on disk is
		// checked for memory.
		if(items == null)
			return new Vector();
		if((items instanceof ItemList) == false)
			return items;
		ItemList l = (ItemList)items;
		if(l.onDisk()){
			long need = l.memoryEstimate();
			Runtime rt = Runtime.getRuntime();
			// Memory is collected before measuring, so free reflects what is really available.
			System.gc();
			long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
			Common.log("SERVER", 0, "Java task " + p.getProperty("name", "") + ": loading all " + l.size() + " items into memory, about " + need / 1048576 + " MB.");
			// 64 MB is kept free. Example: 200 MB needed with 250 MB free is refused, since 200
			// exceeds 250 - 64 = 186.
			if(need > free - 67108864) // keep 64 MB free
				return "Java task " + p.getProperty("name", "") + " needs all " + l.size() + " items in memory, about " + need / 1048576 + " MB, and the job engine has " + free / 1048576 + " MB free of " + rt.maxMemory() / 1048576 + " MB. Raise the job engine\'s memory or reduce the list.";
			}
		return l.toVector();
		}

	/*
	 * Resumes a task part-way through its items: the progress string names
	 * how many items it had already put out, and those are handed back.
	 */
	static void resumeTask(Task t, String progress, Vector saved, ItemSpace space){
		int out = 0;
		// The third colon-separated field of progress is how many items were already put out.
		// "a:b:25" gives 25, and the first 25 saved new items become the task's output. A field
		// that does not parse, or fewer saved items than that, means no resume.
		try { out = Integer.parseInt(progress.split(":", -1)[2]); }
		catch(Exception e){ return; }
		if(saved == null || saved.size() < out)
			return;
		Vector list = space == null ? new Vector() : ItemList.of(space);
		// A list on disk is sliced; a list in memory is copied item by item into a list in the
		// item space.
		if(saved instanceof ItemList && ((ItemList)saved).onDisk())
			list = ((ItemList)saved).slice(0, out);
		else
			for(int x = 0; x < out; x++)
				list.addElement(saved.elementAt(x));
		t.newItems = list;
		t.resume = progress;
		}

	/*
	 * The folder of a run's item space: under the job's inprogress folder,
	 * or under crushmft.qualalor.item_folder when that is set.
	 */
	static String itemFolder(Properties tracker, Properties jobSettings){
		String f = System.getProperty("crushmft.qualalor.item_folder", "").trim();
		// Example: with the item_folder system property "/data/items", run id R gives
		// "/data/items/R.items/"; unset, the folder is jobs/<name>/inprogress/R.items/.
		if(f.equals(""))
			return System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + ".items/";
		f = f.replace('\\', '/');
		return f + (f.endsWith("/") ? "" : "/") + tracker.getProperty("id") + ".items/";
		}
	static int itemSpill(Properties jobSettings){
		// 0 keeps every list in memory. The default spill size is 10000, and that is also used
		// when the item_list_spill system property does not parse.
		if(jobSettings.getProperty("item_lists_in_memory", "false").equalsIgnoreCase("true"))
			return 0; // the job keeps its lists in memory
		try { return Integer.parseInt(System.getProperty("crushmft.qualalor.item_list_spill", "10000").trim()); }
			catch(Exception e){ return 10000; }
		}

	/*
	 * A new run's item space; its folder and its key are kept in the tracker.
	 */
	static ItemSpace makeSpace(Properties tracker, Properties jobSettings) throws Exception{
		// The key is stored as hex, sealed by keepItemKey, so a restore on this or another runner
		// can reopen the same space.
		String folder = itemFolder(tracker, jobSettings);
		ItemSpace s = ItemSpace.create(tracker.getProperty("id"), new File_S(folder), itemSpill(jobSettings));
		tracker.put("item_space_folder", folder);
		tracker.put("item_space_key", keepItemKey(s.keyHex()));
		return s;
		}
	/*
	 * The item space key is stored encrypted, except in FIPS mode on an
	 * engine without the key for stored secrets, where it is kept as it is
	 * behind the "kept:" prefix. That is logged once.
	 */
	static boolean item_key_kept_said = false;
	static final String ITEM_KEY_KEPT = "kept:";
	/**
	 * The key is sealed with the engine's secret key. In FIPS mode on an engine without that key
	 * it is kept as it is behind "kept:", and this is logged once per JVM.
	 */
	static String keepItemKey(String hex) throws Exception{
		if(Fips.on() && Common.hasSecretKey() == false){
			Fips.inForce("links.secrets", "this engine has no key for stored secrets (an engine on another machine): a run's item space key is kept unsealed in its run state");
			if(item_key_kept_said == false){
				item_key_kept_said = true;
				Common.log("SERVER", 0, "FIPS mode: this job engine has no key for stored secrets (an engine on another machine is never given the server's), so a run's item space key is kept in its run state as it is, as the run state's URLs are here. Jobs whose tasks hold stored secrets run on the server's own engine.");
				}
			return ITEM_KEY_KEPT + hex;
			}
		return Common.encryptDecrypt(hex, true);
	}
	/**
	 * A "kept:" value is returned without its prefix; any other value is unsealed.
	 */
	static String itemKey(String stored) throws Exception{
		if(stored.startsWith(ITEM_KEY_KEPT))
			return stored.substring(ITEM_KEY_KEPT.length());
		return Common.encryptDecrypt(stored, false);
	}
	static void restoreSpace(Properties tracker, Properties jobSettings) throws Exception{
		String key = tracker.getProperty("item_space_key", "");
		// A run saved with no item space gets a new, empty one.
		if(key.equals("")){ // a run saved without an item space
			makeSpace(tracker, jobSettings);
			return;
			}
		String beside = System.getProperty("crushmft.jobs_location", "./") + "jobs/" + jobSettings.getProperty("scheduleName", "") + "/inprogress/" + tracker.getProperty("id") + ".items/";
		String saved = tracker.getProperty("item_space_folder", "");
		/*
		 * The folder beside the run state first, then the saved folder, then the one this runner would use.
		 */
		String folder = new File_S(beside).isDirectory()
			? beside
			: (saved.equals("") == false && new File_S(saved).isDirectory()) ? saved : itemFolder(tracker, jobSettings);
		tracker.put("item_space_folder", folder);
		ItemSpace s = ItemSpace.open(tracker.getProperty("id"), new File_S(folder), ItemSpace.keyFromHex(itemKey(key)), itemSpill(jobSettings));
		// Missing list files end the restore with a reason naming the folder.
		try { restoreLists(tracker, s); }
		catch(IOException e){
			throw new Exception("This run's item lists are missing (" + folder + "), so it cannot be restarted: " + e.getMessage(), e);
			}
		}
	static void restoreLists(Object o, ItemSpace s) throws IOException{
		// Walks the tracker's Properties and Vectors, replacing each saved list reference with the
		// list loaded from the space, in place.
		if(o instanceof Properties){
			Properties p = (Properties)o;
			Object[] keys = p.keySet().toArray();
			for(int x = 0; x < keys.length; x++){
				Object v = p.get(keys[x]);
				if(ItemList.isReference(v))
					p.put(keys[x], ItemList.load(s, (Properties)v));
				else
					restoreLists(v, s);
				}
			}
		else if(o instanceof Vector){
			Vector v = (Vector)o;
			for(int x = 0; x < v.size(); x++){
				Object e = v.elementAt(x);
				if(ItemList.isReference(e))
					v.setElementAt(ItemList.load(s, (Properties)e), x);
				else
					restoreLists(e, s);
				}
			}
		}
	/*
	 * Takes the run's item lists out of info and the activity rows at the
	 * end of the run: lists in memory become plain Vectors, lists on disk
	 * are handed to a kept space, loaded, or replaced by their count.
	 */
	static void detachLists(Properties info, Properties tracker){
		// Items are wanted unless the job_want_items key in info is "false". A kept space
		// registered for this run is taken out of keep_lists once here.
		boolean want = info.getProperty("job_want_items", "true").equals("false") == false;
		ItemSpace keep = (ItemSpace)ItemSpace.keep_lists.remove(tracker.getProperty("id", ""));
		String[] keys = new String[]{"items", "newItems"};
		for(int x = 0; x < keys.length; x++){
			Object o = info.get(keys[x]);
			if(o instanceof ItemList){
				ItemList l = (ItemList)o;
				// A list in memory becomes a plain Vector. A list on disk is handed to the kept
				// space when it is newItems, is reduced to its count when a space is kept or items
				// are not wanted, and is otherwise loaded whole.
				if(!l.onDisk()){
					info.put(keys[x], l.toVector());
				}
				else if(keep != null && keys[x].equals("newItems")){
					info.put(keys[x], ItemList.adopt(keep, l));
				}
				else if(keep != null || want == false){
					info.put(keys[x] + "_count", "" + l.size());
					info.put(keys[x], new Vector());
				}
				else{
					info.put(keys[x], l.toVector());
				}
			}
		}
		Object[] ikeys = info.keySet().toArray();
		for(int x = 0; x < ikeys.length; x++)
			if(ikeys[x].toString().startsWith("cache_") && (info.get(ikeys[x]) instanceof ItemList))
				info.remove(ikeys[x]); // a find-cache list belongs to the run and ends with it
		Object activity = tracker.get("active_items");
		if((activity instanceof Vector) == false)
			return;
		// Rows are read from a copy of the list so rows added meanwhile do not upset the walk;
		// only the ItemList values on each row are reduced.
		Object[] rows = ((Vector)activity).toArray();
		for(int x = 0; x < rows.length; x++){
			if((rows[x] instanceof Properties) == false)
				continue;
			Properties row = (Properties)rows[x];
			for(int xx = 0; xx < keys.length; xx++){
				Object o = row.get(keys[xx]);
				if(o instanceof ItemList)
					finishRowList(row, keys[xx], (Vector)o);
				}
			}
		}
	/*
	 * The most items an activity row keeps a copy of.
	 */
	public static int previewMax(){
		// Defaults to 1000; a value that does not parse throws.
		return Integer.parseInt(System.getProperty("crushmft.qualalor.clone_activity_max", "1000"));
		}
	/*
	 * Puts a list's counts on an activity row, with a copy of the list or of its first items.
	 */
	public static void finishRowList(Properties activity, String key, Vector list){
		if(list == null)
			return;
		int max = previewMax();
		int size = list.size();
		long[] totals = totals(list);
		activity.put(key + "_count", "" + size);
		activity.put(key + "_files", "" + totals[0]);
		activity.put(key + "_bytes", "" + totals[1]);
		// Example with max 1000: 999 items are copied whole (when clone_activity is on), 1000
		// items are copied as the first 1000 with no _more flag, and 1500 items keep the first
		// 1000 and set _more.
		if(size < max){
			activity.remove(key + "_more");
			if (System.getProperty("crushmft.qualalor.clone_activity", "true").equals("true"))
				activity.put(key, Common.CLONE(list));
			}
		else{
			activity.put(key, Common.CLONE(head(list, max)));
			if(size > max)
				activity.put(key + "_more", "true"); // the row holds only the first items
			else
				activity.remove(key + "_more");
			}
		}
	public static long[] totals(Vector list){
		// Counts files and their bytes. Directories are skipped, and each size is read from
		// the_file_size, then size; a size that does not parse adds nothing.
		if(list instanceof ItemList)
			return ((ItemList)list).totals();
		long[] out = new long[]{0, 0};
		for(int x = 0; x < list.size(); x++){
			Object o = list.elementAt(x);
			if((o instanceof Properties) == false)
				continue;
			Properties item = (Properties)o;
			if(item.getProperty("type", "FILE").equalsIgnoreCase("DIR"))
				continue;
			out[0]++;
			try{ out[1] += Long.parseLong(item.getProperty("the_file_size", item.getProperty("size", "0"))); }
				catch(Exception e){}
			}
		return out;
		}
	public static Vector head(Vector list, int n){
		// Returns the first n items, or fewer when the list is shorter.
		if(list instanceof ItemList)
			return ((ItemList)list).head(n);
		Vector v = new Vector();
		for(int x = 0; x < list.size() && x < n; x++)
			v.addElement(list.elementAt(x));
		return v;
		}

	public static Object snapshot(Object o){
		// A copy is made to be written to disk while task threads keep changing the live tracker.
		return snapshot(o, new IdentityHashMap()); // an object met twice shares its one copy
		}
	static Object snapshot(Object o, IdentityHashMap seen){
		if(o == null)
			return null;
		Object done = seen.get(o);
		// An object already copied returns its copy, so shared parts stay shared and a cycle does
		// not recurse without end.
		if(done != null)
			return done;
		if(o instanceof ItemList){
			Properties ref = ((ItemList)o).checkpoint(); // a list on disk is saved as a reference
			// A list that gives no reference is copied item by item like any Vector.
			if(ref != null){
				seen.put(o, ref);
				return ref;
				}
			}
		if(o instanceof Properties){
			Properties src = (Properties)o;
			Properties out = new Properties();
			seen.put(o, out);
			/*
			 * A row with progress has its progress and its new items copied
			 * together, so they match.
			 */
			if(src.containsKey("progress") && (src.get("newItems") instanceof Vector)){
				Object[] entries;
				synchronized(src){
					out.put("progress", src.getProperty("progress"));
					Object lists = snapshot(src.get("newItems"), seen);
					if(lists != null)
						out.put("newItems", lists);
					entries = src.entrySet().toArray();
					}
				for(int x = 0; x < entries.length; x++){
					Map.Entry e = (Map.Entry)entries[x];
					if(e.getKey().equals("progress") || e.getKey().equals("newItems")) continue;
					Object val = snapshot(e.getValue(), seen);
					if(val != null) out.put(e.getKey(), val);
					}
				return out;
				}
			Object[] entries;
			synchronized(src){
				entries = src.entrySet().toArray();
				}
			/*
			 * An active row without progress keeps only the count of its new items.
			 */
			boolean activeRow = src.get("status") instanceof String
				&& src.getProperty("status").equals("active") && src.containsKey("connectionId")
				&& (src.get("newItems") instanceof Vector) && (src.containsKey("progress") == false);
			for(int x = 0; x < entries.length; x++){
				Map.Entry e = (Map.Entry)entries[x];
				if(activeRow && "newItems".equals(e.getKey())){
					out.put("newItems_count", "" + ((Vector)e.getValue()).size());
					continue;
					}
				Object val = snapshot(e.getValue(), seen);
				if(val != null)
					out.put(e.getKey(), val);
				}
			return out;
			}
		if(o instanceof Vector){
			Vector src = (Vector)o;
			Object[] elements;
			synchronized(src){
				elements = src.toArray();
			}
			Vector out = new Vector(elements.length);
			seen.put(o, out);
			for(int x = 0; x < elements.length; x++){
				Object val = snapshot(elements[x], seen);
				// Null results are skipped, so a copied list can be shorter than the source.
				if(val != null)
					out.addElement(val);
			}
			return out;
		}
		
		// Other values, such as Strings, are shared with the live object, not copied.
		return o;
		}

	public static Object reducedFlow(Object o){
		return FlowScope.reducedFlow(o);
		}

	/**
	 * For each key ending in "_script", variables are expanded line by line and any CR or LF in an
	 * expanded value becomes '_'; each line's own CR and LF are kept. Example: "echo {x}\r\n"
	 * keeps its "\r\n". A script holding "###EVERY_ITEM###" loses the marker, is trimmed and ends
	 * with CRLF, with its variables left for later.
	 */
	public void replaceScriptVars(Properties p, Task t, Vector items, Properties info){
		Enumeration keys = p.keys();
		while(keys.hasMoreElements()){
			/*
			 * There can be no extra newlines in the "_script" properties once
			 * the variables are expanded. A script containing
			 * "###EVERY_ITEM###" keeps its variables unexpanded here.
			 */
			String key = keys.nextElement().toString();
			if(!key.endsWith("_script"))
				continue;
			String val = p.getProperty(key);
			if(val.indexOf("###EVERY_ITEM###") >= 0)
				p.put(key, Common.replace_str(val, "###EVERY_ITEM###", "").trim() + "\r\n");
			else{
				try{
					String[] lines = val.split("\n", -1);
					StringBuffer filled = new StringBuffer();
					for(int x = 0; x < lines.length; x++){
						String line = lines[x];
						boolean cr = line.endsWith("\r");
						if(cr) line = line.substring(0, line.length() - 1);
						filled.append(t.replace_vars(line, items, info).replace('\r', '_').replace('\n', '_'));
						if(cr) filled.append("\r");
						if(x < lines.length - 1) filled.append("\n");
						}
					p.put(key, filled.toString());
				}catch(Exception e)
					{msg(e);}
				}
			}
		}

	/*
	 * Between-step check: a paused job waits, polling every 500ms; a
	 * cancelled or failed job throws; a moving job parks a parkable task,
	 * and a moved job throws.
	 */
	public static void checkStatus(Properties tracker, Task task) throws Exception
		{
		checkStatus(tracker, task, null);
		}
	public static void checkStatus(Properties tracker, Task task, Start thisObj) throws Exception{
		// "paused" is matched case-insensitively anywhere in the status, and the thread polls
		// until it is gone. With no task, thisObj writes the message, so it must be given then.
		if(tracker.getProperty("status", "").toLowerCase().indexOf("paused") >= 0){
			if(task != null) task.msg("Job paused.");
			else thisObj.msg("Job paused.");
			while(tracker.getProperty("status", "").toLowerCase().indexOf("paused") >= 0)
				Thread.sleep(500);
			if(task != null) task.msg("Job resumed.");
			else thisObj.msg("Job resumed.");
			}
		// Any status containing "cancel" or "error" throws, so "canceling" stops the next step
		// too.
		if(tracker.getProperty("status", "").indexOf("cancel") >= 0 || tracker.getProperty("status", "").indexOf("error") >= 0){
			if(task != null) task.msg("Job cancelled.");
			else thisObj.msg("Job cancelled.");
			throw new Exception("Task cancelled!");
			}
		String status = tracker.getProperty("status", "");
		// A moving run parks a task that can be parked until the move ends or is dropped, and then
		// checks again, which throws when the run has moved.
		if(status.equals("moving") && task != null && task.parkable()){
			task.parked = true; // the task waits while the run is moving
			try{
				while(tracker.getProperty("status", "").equals("moving"))
					Thread.sleep(100);
				}
			finally{
				task.parked = false;
				}
			checkStatus(tracker, task, thisObj);
			}
		else if(status.equals("moved")){
			if(task != null) task.msg("Job moved to another runner.");
			throw new Exception("Task moved!");
			}
		}

	/*
	 * Thrown when the run leaves this runner; 'how' tells where it stopped.
	 */
	public static class Left extends Exception{
		private static final long serialVersionUID = 1L;
		public final String how;
		Left(String why, String how){ super(why); this.how = how; }
		}
	static boolean moving(Properties tracker){
		String s = tracker.getProperty("status", "");
		// "moved" counts as moving too, so steps are held from the moment a move starts until the
		// run is gone.
		return s.equals("moving") || s.equals("moved");
		}
	public static boolean leavingRun(Properties tracker){
		// True from the moment leave() begins, before the status is set to moved.
		return tracker.containsKey("leaving") || tracker.getProperty("status", "").equals("moved");
		}
	/*
	 * True when this is a remote job runner.
	 */
	static boolean inRunner(){
		return System.getProperty("crushmft.remote_job_broker", "false").equals("true");
		}
	/*
	 * How many tasks have not finished yet.
	 */
	static int liveTasks(Vector threads){
		// A task with no thread status counts as live.
		int n = 0;
		Object[] all = threads.toArray();
		for(int x = 0; x < all.length; x++){
			Task t = (Task)all[x];
			if(t.task_thread_status == null || t.task_thread_status.getProperty("alive", "").equals("false") == false)
				n++;
			}
		return n;
		}
	/*
	 * True when every unfinished task is between two items.
	 */
	static boolean atBoundary(Vector threads){
		// With no live tasks this is true, so an idle run can always leave.
		Object[] all = threads.toArray();
		for(int x = 0; x < all.length; x++){
			Task t = (Task)all[x];
			if(t.task_thread_status == null || t.task_thread_status.getProperty("alive", "").equals("false") == false)
				{
				if(t.atItemBoundary() == false)
					return false;
				}
			}
		return true;
		}
	/*
	 * Prepares a copy of the tracker for saving: move markers are cleared
	 * and the extra rows are added to its active items.
	 */
	static void savedState(Properties copy, Vector extra_rows){
		// Applied to saved copies and to restored trackers, so move markers are never saved and a
		// restored run starts as running.
		String s = copy.getProperty("status", "");
		if(s.equals("moving") || s.equals("moved"))
			copy.put("status", "running");
		copy.remove("leaving");
		copy.remove("move_now");
		copy.remove("move_why");
		if(extra_rows == null || extra_rows.size() == 0) return;
		Vector rows = (copy.get("active_items") instanceof Vector) ? (Vector)copy.get("active_items") : new Vector();
		for(int x = 0; x < extra_rows.size(); x++)
			rows.addElement(snapshot(extra_rows.elementAt(x)));
		copy.put("active_items", rows);
		}

	/**
	 * final_status is cleared so the restored run's state can be saved again.
	 */
	static void restoredState(Properties tracker){
		savedState(tracker, null);
		tracker.remove("final_status");
		}

	/*
	 * Leaves this runner: stops the tasks at an item boundary when it can
	 * (else interrupts them), saves the run state with the held steps as
	 * active rows, marks the run moved and throws Left.
	 */
	void leave(Properties tracker, Properties info, Vector tasks1, Vector threads, Vector held, boolean boundary) throws Exception{
		// Set first so the task threads see leavingRun and stop handing steps on.
		tracker.put("leaving", "true");
		
		Object[] all = threads.toArray();
		boolean items = false;
		// Every task is asked to stop at its next item; a parked task means the run stops
		// mid-item, at an item boundary.
		for(int x = 0; x < all.length; x++){ Task t = (Task)all[x]; t.stopItems(); if(t.parked) items = true; }
		// Waits up to 30 seconds for all tasks to reach a boundary; if they have not, the run
		// leaves by repeating: the tasks are interrupted and rerun elsewhere.
		long until = System.currentTimeMillis() + 30000;
		while(boundary && atBoundary(threads) == false && System.currentTimeMillis() < until)
			Thread.sleep(50);
		if(boundary && atBoundary(threads) == false)
			boundary = false;
		
		Vector rows = new Vector();
		for(int x = 0; x < held.size(); x++){
			Object[] h = (Object[])held.elementAt(x);
			FlowPath step = (FlowPath)h[2];
			// Steps inside a loop's pass are not saved as rows, since the loop reruns its pass on
			// restore.
			if(step.scope.passScope() != null)
				continue; // steps inside a loop's pass are not saved as rows
			Properties p_job = null;
			for(int xx = 0; xx < tasks1.size(); xx++)
				if(((Properties)tasks1.elementAt(xx)).getProperty("connectionID", "").trim().equals((String)h[0]))
					p_job = (Properties)tasks1.elementAt(xx);
			if(p_job == null)
				continue;
			Properties row = new Properties();
			row.put("prefs", p_job);
			row.put("type", "task");
			row.put("items", h[1]);
			row.put("newItems", new Vector());
			row.put("status", "active");
			row.put("connectionId", h[0]);
			// move_queued marks a row that never ran; a restore runs it once and then removes it.
			row.put("move_queued", "true");
			if(step.forks.size() > 0){
				row.put("forks", step.forkString());
				row.put("branch", step.dotPath());
				}
			rows.addElement(row);
			}
		String how = boundary ? (items ? "item boundary" : "step boundary") : "repeat";
		String why = tracker.getProperty("move_why", "the runner asked");
		Task t_msg = new Task(new Properties(), new Vector(), info, new Vector());
		t_msg.tracker = tracker;
		t_msg.msg("MOVING: the run saves its place and leaves this runner (" + how + ", " + rows.size() + " step(s) held back): " + why);
		// The forced save with the held rows goes past both gates. final_status is set only
		// afterwards, so this save is the last one.
		flushTrackerToDisk(tracker, true, rows);
		synchronized(tracker){
			tracker.put("final_status", "moved");
			tracker.put("status", "moved");
			}
		if(boundary == false)
			for(int x = 0; x < all.length; x++){
				Task t = (Task)all[x];
				Thread th = (t.task_thread_status == null) ? null : (Thread)t.task_thread_status.get("thread");
				if(th != null) th.interrupt();
				}
		// Waits up to 10 seconds for every task thread to finish, then throws Left whether or not
		// they did.
		until = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < until){
			boolean alive = false;
			for(int x = 0; x < all.length; x++){
				Task t = (Task)all[x];
				if(t.task_thread_status != null && t.task_thread_status.getProperty("alive", "").equals("false") == false)
					alive = true;
				}
			if(alive == false)
				break;
			Thread.sleep(50);
			}
		throw new Left(why, how);
		}

	/*
	 * Ends a run that left this runner without closing it out.
	 */
	Object leaveRun(Properties info, Properties tracker, Properties pools, Left left){
		// Unlike a finished run, nothing is saved and the state files are left for the runner that
		// takes over.
		closePools(pools);
		String id = (tracker == null) ? "" : tracker.getProperty("id", "");
		try{
			Task t_msg = new Task(new Properties(), new Vector(), info, new Vector());
			t_msg.tracker = tracker;
			t_msg.msg("MOVED: the run left this runner (" + left.how + ").");
			}
		catch(Throwable e){}
		if(tracker != null)
			JobBroker.removeRunningTask(tracker);
		loop_flush.remove(id);
		state_saves.remove(id);
		try{
			ItemSpace space = ItemSpace.get(id);
			// The space is released rather than closed as at the end of a finished run.
			if(space != null)
				space.release();
			}
		catch(Throwable e){ msg(e); }
		// The caller learns from info that the run moved, and how.
		info.put("run_left", left.getMessage());
		info.put("run_left_how", left.how);
		if(tracker != null && info.getProperty("return_tracker", "false").equals("true"))
			info.put("tracker", tracker);
		if(tracker != null) JobLog.close(tracker.getProperty("log_file"));
		return null;
		}

	static void closePools(Properties pools){
		// Each pool is a Vector of clients; each client is closed and then logged out, with
		// failures ignored, and the pools map ends up empty.
		Enumeration keys = pools.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			Vector pool = (Vector)pools.remove(key);
			while(pool.size() > 0){
				GenericClient c = (GenericClient)pool.remove(0);
				try{ c.close(); }catch(Exception e){}
				try{ c.logout(); }catch(Exception e){}
				}
			}
		}

	public String get(String key){
		throw new RuntimeException("not used");
		}
	public void msg(String s){
		// Logging is on unless the settings set debug to anything but "true".
		if(settings.getProperty("debug", "true").equals("true")) Common.log("SERVER", 0, "QualaLor:" + s);
		}
	public void msg(Exception e){
		if(settings.getProperty("debug", "true").equals("true")) Common.log("SERVER", 0, e);
		}
	public void msg(Throwable e){
		if(settings.getProperty("debug", "true").equals("true")) Common.log("SERVER", 0, e);
		}
	public Properties getStatItem(Properties item, String alt_path, boolean success){
		Properties item2 = new Properties();
		item2.put("the_file_path", (alt_path != null ? (alt_path) : item.getProperty("path",item.getProperty("the_file_path", ""))));
		item2.put("the_file_name", item.getProperty("name", "NO_NAME"));
		item2.put("url", item.getProperty("url", "NO_URL"));
		// A failed item gets its speed negated: 512 becomes -512. A speed that does not parse
		// throws.
		int speed = Integer.parseInt(item.getProperty("the_file_speed", "1"));
		item2.put("the_file_speed", (!success ? "" + (speed * -1) : "" + speed));
		item2.put("the_file_size", item.getProperty("size", "0"));
		return item2;
		}
		
// load a Job
	public static Properties loadJob(String name) throws Exception
		{
		// With Common.V() at least 10 the job is read through the bridge, and without a bridge the
		// result is null; a read failure is thrown to the caller.
		Properties p=null;
		if(Common.V() >= 10)
        	{
        	try{
        		Task temp = new Task();
        		if(temp.task_bridge != null)
        			p=(Properties)temp.task_bridge.getClass().getDeclaredMethod("readJobXMLObject", new Class[]{File_S.class}).invoke(temp.task_bridge, new Object[]{new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + name + "/job.XML")});
				}
				catch(Exception e){
					throw e;
				}
        	}
            else
            	p = (Properties)Common.readXMLObject(new File_S(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + name + "/job.XML"));
		return p;
		}

// create a link task for the start or the end of a job
public  Properties create_start_end_task(boolean start, String link_task, String next_task, String position) {

	// Both the success and the failure connection go to next_task, so the job goes on whether or
	// not the link ran. An end task marks its connections link_before_end_true so runConnection
	// never routes them to itself. A start task is always placed at "0,0".
	Properties task=new Properties();
		task.put("connectionID",Common.makeBoundary(8));
		if(start) task.put("name","!!!Link after start task!!!");
		else task.put("name","!!!Link before end task!!!");
		task.put("link",link_task);
		task.put("skip_link_on_empty","false");
		task.put("run_job","false");
		task.put("run_job_items","true");
		task.put("run_job_async","false");
		task.put("type","Link");	
		task.put("sourceFilter","*");
		if(start) task.put("position","0,0");
		else task.put("position",position);
		task.put("zIndex","10");
		// Run is false and items are passed on, so the linked job's tasks run inside this flow;
		// random_id is also set.
		task.put("random_id","true");
		// success
		Vector task_connections=new Vector();
		Properties success_connection=new Properties();
		success_connection.put("type","success");
		success_connection.put("connectionID",next_task);
		if(!start) success_connection.put("link_before_end_true","true");
		task_connections.add(success_connection);
		// failure
		Properties failure_connection=new Properties();
		failure_connection.put("type","failure");
		failure_connection.put("connectionID",next_task);
		if(!start) failure_connection.put("link_before_end_true","true");
		task_connections.add(failure_connection);
		task.put("connections",task_connections);
		task.put("success_log", "false");
		task.put("success_log_file", "./success.log");
		task.put("success_log_line", "OK : {taskName}{r}{n}");
		task.put("failure_log_file", "./failure.log");
		task.put("failure_log_line", "FAIL : {taskName}{r}{n}");
		task.put("failure_log", "false");
		task.put("fail_jump", "");
		task.put("task_notes", "");
		
		
		return task;

	}

/*
 * A task that fails with the given reason and passes its items on.
 */
	static class FailingTask extends Task{
		/**
		 * The reason is fixed at construction; run() sets the error, logs it and copies every
		 * input item to newItems, so the failure routes still receive the items.
		 */
		final String why;
		FailingTask(Properties p, Vector items, Properties info, Vector threads, String why){
			super(p, items, info, threads);
			this.why = why;
			}
		public void run(){
			error = new Exception(why);
			msg(why);
			log(false, why, null);
			for(int x = 0; items != null && x < items.size(); x++)
				newItems.addElement(items.elementAt(x));
			}
		}
	/**
	 * Used for unknown task types and for Java classes that fail to load.
	 */
	static Task failingTask(Properties p, Vector items, Properties info, Vector threads, String why){
		return new FailingTask(p, items, info, threads, why);
		}
}
