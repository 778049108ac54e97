/*
 * Runs a linked job or plugin job on the items that pass a URL filter, then hands every item,
 * filtered or not, to the following tasks. run matches each item's URL against the sourceFilter
 * pattern and loads the job named by the "link" preference. Depending on use_dmz it runs that job
 * here (as an event or by stepping through its tasks), on a job engine, on one or all DMZs, on an
 * agent, or across the cluster or replicated servers. The helpers reach the server through
 * task_bridge by reflection, so a missing method there becomes an exception or a fallback path.
 * Each remote step replaces tempItems with the items it returns, and the final list becomes
 * newItems.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Worker;
import com.branevik.job.items.ItemKeyTable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * A task whose resulting item list is the link's output plus the items the filter left out; errors
 * are kept in the inherited error field rather than thrown.
 */
public class LinkTask extends Task{
	public LinkTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}
	/**
	 * go runs the link synchronously on the calling thread and returns null, so no follow-up task
	 * is chained from here.
	 */
	public Task go(){
		run();
		return null;
	}
	public void run(){
		try{
			Vector tempItems = newList();
			Vector filtered_out_items = newList();
			// Each item is checked against the sourceFilter preference after its variables are
			// filled in from the item and info; both the pattern and the URL are URL-decoded
			// first. Start.checkStatus runs once per item, so a stop or pause takes effect between
			// items.
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// Items that do not match are set aside, not dropped: they are appended to the
				// output at the end, so only matching items reach the linked job.
				if(com.branevik.client.Common.do_search(com.branevik.client.Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), com.branevik.client.Common.url_decode(url), false, 0)==false){
					filtered_out_items.addElement(item);
					continue;
				}
				tempItems.addElement(item);
			}
			msg("Found "+tempItems.size());
			String link = prefs.getProperty("link", "").trim();
			Vector pending_connections = new Vector();
			// Any value other than "false" turns skipping on, and it applies only when no item
			// matched; newItems then holds just the filtered-out items.
			if(!prefs.getProperty("skip_link_on_empty", "false").equals("false") && tempItems.size()<=0){
				msg("Skipping link task sicne there were no items passed to it.");
			}else{
				String use_dmz = prefs.getProperty("use_dmz", "");
				// "true" is rewritten to "Any DMZ", which later picks one known DMZ at random.
				if(use_dmz.equalsIgnoreCase("true"))
					use_dmz = "Any DMZ";
				msg("Type="+link+"@"+use_dmz);
				
				// For "job:Name" the second colon-separated part, passed through Common.dots, is
				// the job name; a load failure is logged and then reported as not found.
				if(link.startsWith("job:")){
					String name_tmp = com.branevik.client.Common.dots(link.split(":")[1].trim());
					Properties job_tmp = null;
					try{
						job_tmp = Start.loadJob(name_tmp);
					}catch(Exception e){
						msg(e);
					}
					if(job_tmp==null)
						throw new Exception("Unable to find the given link : "+link);
					// The local run happens only for an empty, false, no, All or All Internal
					// target, but everything after this block runs for every target, so All runs
					// here and then also on the DMZs and the cluster.
					if(use_dmz.equals("") || use_dmz.equalsIgnoreCase("false") || use_dmz.equalsIgnoreCase("no") || use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal")){
						if(prefs.getProperty("run_job", "false").equals("true")){
							msg("Running external Job: "+link);
							final Properties event = new Properties();
							final Properties info2 = new Properties();
							// The event asks the plugin action list to run the named job;
							// run_job_items, when anything but "false", passes the matched items,
							// otherwise an empty list.
							String job_id = com.branevik.client.Common.makeBoundary(10);
							event.put("id", job_id);
							event.put("pluginName", "QualaLor");
							event.put("event_action_list", "(run_plugin)");
							event.put("subItem", "");
							event.put("async", "true");
							event.put("event_plugin_list", "Job:"+name_tmp);
							Vector tmpitems2 = !prefs.getProperty("run_job_items", "false").equals("false")?tempItems:new Vector();
							Runnable r = new Runnable(){
								public void run() {
									// With the version system property at 11 or above (10 when
									// unset) the five-argument doEventPlugin is used, otherwise
									// the three-argument one; a failure either way is only logged.
									if(Integer.parseInt(System.getProperty("crushmft.version", "10"))>=11){
										try{
											task_bridge.getClass().getDeclaredMethod("doEventPlugin", new Class[]{Properties.class, Properties.class, Vector.class, String.class, String.class}).invoke(task_bridge, new Object[]{info2, event, tmpitems2, "false", "true"});
										}catch(Exception e){
											msg(e);
										}
									}else{
										try{
											task_bridge.getClass().getDeclaredMethod("doEventPlugin", new Class[]{Properties.class, Properties.class, Vector.class}).invoke(task_bridge, new Object[]{info2, event, tmpitems2});
										}catch(Exception e){
											msg(e);
										}
									}
								}};
							// In async mode the run goes to a worker and info2 is never read back;
							// in sync mode only the keys that info lacks are copied over, so the
							// linked job can add values but not overwrite the parent's.
							if(prefs.getProperty("run_job_async", "false").equals("true")){
								Worker.startWorker(r);
							}else{
								r.run();
								Enumeration keys = info2.keys();
								while(keys.hasMoreElements()){
									String key = keys.nextElement().toString();
									if(info.containsKey(key)==false)
										info.put(key, info2.get(key));
								}
							}
						}else{
							if(job_tmp==null){
								throw new Exception("Unable to find the given link : "+link);
							}
							Vector connections_tmp = (Vector)job_tmp.get("connections");
							Vector tasks_tmp = (Vector)job_tmp.get("tasks");
							msg("Jumping to: "+link);
							Vector threads2 = new Vector();
							// The linked job works on a clone of info with the parent task and
							// schedule names added, so its changes reach info only through the
							// merge below.
							Properties info2 = (Properties)info.clone();
							info2.put("parentTaskName", prefs.getProperty("name", "Link"));
							info2.put("parentScheduleName", parentObj.getSettings().getProperty("scheduleName", ""));
							// doTasks runs the linked job's connections and tasks on the matched
							// items twice, the calls differing only in the eighth and last boolean
							// flags; the result list is then read from info2's newItems.
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info2, threads2, this.d, false, pending_connections, 1000/2, pools, true);
							parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info2, threads2, this.d, true, pending_connections, 1000/2, pools, false);
							tempItems = (Vector)info2.get("newItems");
							// jumpCount is lowered by one after the jump, e.g. from 3 to 2, or
							// from unset (0) to -1.
							info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0"))-1)+"");
							Enumeration keys = info2.keys();
							while(keys.hasMoreElements()){
								String key = keys.nextElement().toString();
								if(info.containsKey(key)==false)
									info.put(key, info2.get(key));
							}
						}
					}
					// From here the loaded job definition is prepared for remote runs: its
					// scheduleName gets a "__" prefix, the parent's max runtime hours and minutes
					// are copied in when they are not "00", and any audit trail is emptied.
					job_tmp.put("scheduleName", "__"+job_tmp.getProperty("scheduleName"));
					
					// Pass the parent job's max running times on to the linked job.
					if(parentObj!=null && !parentObj.getSettings().getProperty("max_runtime_hours", "00").equals("00")){
						job_tmp.put("max_runtime_hours", parentObj.getSettings().getProperty("max_runtime_hours", "00"));
					}
					if(parentObj!=null && !parentObj.getSettings().getProperty("max_runtime_minutes", "00").equals("00")){
						job_tmp.put("max_runtime_minutes", parentObj.getSettings().getProperty("max_runtime_minutes", "00"));
					}
					if(job_tmp.containsKey("audit_trail")){ // reset the audit trail
						job_tmp.put("audit_trail", "");
					}
					
					// every task of the linked job runs on the server that receives it
					Vector tasks_tmp = (Vector)job_tmp.get("tasks");
					for(int xx=0; xx<tasks_tmp.size(); xx++){
						Properties task_tmp = (Properties)tasks_tmp.elementAt(xx);
						task_tmp.put("use_dmz", "(current_server)");
					}
					Start.checkStatus(tracker, this);
					// engine: and label: targets go to runOnEngine. An agent run by a job engine
					// is rewritten, e.g. "agent:A" becomes "engine:agent:A", so runOnEngine
					// targets the engine named "agent:A" and the agent branch below no longer
					// matches.
					boolean on_engine = use_dmz.startsWith("engine:") || use_dmz.startsWith("label:");
					if(use_dmz.startsWith("agent:") && agentEngine(use_dmz.substring(use_dmz.indexOf(":")+1).trim())){
						on_engine = true;
						tempItems = runOnEngine(name_tmp, "engine:" + use_dmz.trim(), tempItems);
						use_dmz = "engine:" + use_dmz.trim();
					}else if(on_engine){
						tempItems = runOnEngine(name_tmp, use_dmz, tempItems);
					}
					// the server's DMZ names, read before running on any of them
					Vector dmz_known = (on_engine || use_dmz.equals("") || use_dmz.equalsIgnoreCase("(current_server)"))?new Vector() : dmzNames();
					// A single DMZ run happens when the target is a known DMZ name or "Any DMZ";
					// for engine runs, an empty target or "(current_server)" the known list stays
					// empty, and "Any DMZ" with no known DMZ fails the link.
					if(dmz_known.indexOf(use_dmz)>=0 || use_dmz.equalsIgnoreCase("Any DMZ")){
						// run only on this one given DMZ
						String use_dmz2 = use_dmz;
						if(use_dmz2.equalsIgnoreCase("Any DMZ")){
							Vector dmz_names = new Vector(dmz_known);
							if(dmz_names.size()==0)
								throw new Exception("No DMZ found to run the link on: "+link);
							// nextInt(n) yields 0..n-1 and is moved up to 1..n, so each DMZ is
							// chosen for one draw.
							int random_id = new Random().nextInt(dmz_names.size()) + 1;
							use_dmz2 = dmz_names.elementAt(random_id-1).toString();
						}
						// runOnDmz fills log with the remote messages, which are then written out
						// oldest first.
						Vector log = new Vector();
						tempItems = runOnDmz(job_tmp, use_dmz2, tempItems, log);
						while(log.size()>0){
							msg(log.remove(0)+"");
						}
					}
					Start.checkStatus(tracker, this);
					// DMZs run one after another, each getting the previous one's output as its
					// input, e.g. with DMZs d1 and d2, d2 receives what d1 returned.
					if(use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All DMZ") || use_dmz.equalsIgnoreCase("All DMZ Recursive")){
						// run on all DMZ
						for(int d=0; d<dmz_known.size(); d++){
							Vector log = new Vector();
							String tmp = dmz_known.elementAt(d).toString();
							tempItems = runOnDmz(job_tmp, tmp, tempItems, log);
							while(log.size()>0){
								msg(log.remove(0)+"");
							}
							Start.checkStatus(tracker, this);
						}
					}
					// Agent targets need version 11 or above. runAgent returns an empty string on
					// success and an error text otherwise; the response id ties the later polls to
					// this request. The agent's items are not read, so tempItems stays as it was.
					if(use_dmz.startsWith("agent:")){
						if(Integer.parseInt(System.getProperty("crushmft.version", "10"))<11){
							throw new Exception("Agents need a server of version 11 or later.");
						}else{
							String response_id = com.branevik.client.Common.makeBoundary(10);
							String agent_name = use_dmz.substring(use_dmz.indexOf(":")+1).trim();
							if(task_bridge==null)
								throw new Exception("Misssing TaskBridge!");
							String result = (String)task_bridge.getClass().getDeclaredMethod("runAgent", new Class[]{String.class, String.class, Properties.class}).invoke(task_bridge, new Object[]{agent_name, response_id, job_tmp});
							if(!result.equals(""))throw new Exception(result);
							msg("Waiting for agent to pickup the job. id="+response_id);
							try{
							// Polls once a second until the agent reports an empty string, meaning
							// it has started; a reply beginning with "Agent Error:" fails the
							// task.
							String started_result = (String)task_bridge.getClass().getDeclaredMethod("checkIfAgentSartedToWorkOnJOb", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
							if(started_result.startsWith("Agent Error:"))
								throw new Exception(started_result);
							while(!started_result.equals("")){
								Start.checkStatus(tracker, this);
								Thread.sleep(1000);
								started_result = (String)task_bridge.getClass().getDeclaredMethod("checkIfAgentSartedToWorkOnJOb", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
								if(started_result.startsWith("Agent Error:"))
									throw new Exception(started_result);
							}
							
							msg("Agent working on the job...id="+response_id);
							// Then polls every 100 ms until getAgentLog yields a non-empty log; an
							// "error" key in any response fails the task.
							Properties response = (Properties)task_bridge.getClass().getDeclaredMethod("getAgentResponse", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
							if(response.containsKey("error"))
								throw new Exception(response.getProperty("error", "Agent Error:"));
							String log = getAgentLog(response);
							while(log.equals("")){
								Start.checkStatus(tracker, this);
								Thread.sleep(100);
								response = (Properties)task_bridge.getClass().getDeclaredMethod("getAgentResponse", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
								if(response.containsKey("error"))
									throw new Exception(response.getProperty("error", "Agent Error:"));
								log = getAgentLog(response);
							}
							msg("Agent finished working on the job...id="+response_id);
							msg("---------------------------------------AGENT START-------------------------------------------");
							msg(log);
							msg("---------------------------------------AGENT END---------------------------------------------");
							}catch(Exception e){
								try{
									task_bridge.getClass().getDeclaredMethod("removeResponseFromAgent", new Class[]{String.class, String.class}).invoke(task_bridge, new Object[]{agent_name, response_id});
								}catch(Exception ee){
									msg("Error: Could not clear the response! Error message: "+ee);
								}
								throw e;
							}
						}
					}
					// with a cluster engine map every engine that is not this one runs the job too; otherwise the replication below is used
					Properties cluster = (use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal") || use_dmz.equalsIgnoreCase("Opposite Internal"))?clusterEngines():null;
					// Each engine except the one named by "self" runs the job on its own clone of
					// the original items, and tempItems ends up as the last engine's output, e.g.
					// engines [a, self, b] give ran=2 and b's items.
					if(cluster!=null){
						Vector names = cluster.get("engines") instanceof Vector?(Vector)cluster.get("engines") : new Vector();
						Vector sent = tempItems;
						int ran = 0;
						for(int e=0;e<names.size();e++){
							String engine = names.elementAt(e).toString();
							if(engine.equals(cluster.getProperty("self", "")))continue;
							Start.checkStatus(tracker, this);
							tempItems = runOnEngine(name_tmp, "engine:" + engine, sent==null?new Vector() : (Vector)sent.clone());
							ran++;
						}
						msg("Ran " + name_tmp + " on " + ran + " other server" + (ran==1?"":"s") + " of the cluster");
					}else if(use_dmz.equalsIgnoreCase("All") || use_dmz.equalsIgnoreCase("All Internal") || use_dmz.equalsIgnoreCase("Opposite Internal") || use_dmz.equalsIgnoreCase("All DMZ Recursive")){
						// replicate to other servers if possible
						Properties pp = new Properties();
						pp.put("data", job_tmp);
						pp.put("items", tempItems);
						pp.put("need_response", "true");
						pp.put("use_dmz", use_dmz);
						msg("Sending requests to replicated servers to run job:"+tempItems.size()+":"+use_dmz+":"+name_tmp);
						if(Integer.parseInt(System.getProperty("crushmft.version", "10"))>=11){
							String link_errors = null;
							try{
								// Keys starting with log_ are printed line by line, prefixed with
								// the target; keys starting with data_ replace tempItems with
								// their newItems, so with several responses the last one
								// enumerated wins. A remote "errors" entry fails the task, while
								// other exceptions, including a missing runLinkedJob method, are
								// only logged.
								Properties val = (Properties)task_bridge.getClass().getDeclaredMethod("runLinkedJob", new Class[]{Properties.class}).invoke(task_bridge, new Object[]{pp});
								if(val==null){
									msg("No other clustered servers responded to the request to run this Linked job.");
								}else{
									msg("Got a response from other clustered servers for running this linked job.");
									Enumeration keys = val.keys();
									while(keys.hasMoreElements()){
										String key = keys.nextElement().toString();
										if(key.startsWith("log_")){
											String log = val.remove(key)+"";
											BufferedReader br = new BufferedReader(new StringReader(log));
											String data = "";
											while((data = br.readLine())!=null){
												msg(use_dmz+":"+data);
											}
										}else if(key.startsWith("data_")){
											Properties result_info = (Properties)val.get(key);
											// Each data_ entry replaces tempItems with its
											// newItems; an "errors" entry throws, and the catch
											// below passes it on.
											tempItems = (Vector)result_info.remove("newItems");
											if(result_info.containsKey("errors")){
												link_errors = result_info.get("errors")+"";
												throw new Exception(link_errors);
											}
										}
									}
								}
							}catch(Exception e){
								if(link_errors!=null)
									throw e;
								msg(e);
							}
						}else{
							msg("No replicated servers found, so ignoring Link request.");
						}
					}
				}else if(link.startsWith("plugin:")){
					// For "plugin:x:Name" the third colon-separated part is the plugin job name;
					// unlike the job link, this run shares info directly rather than a clone, and
					// nothing happens when the plugin job is not found.
					String name_tmp = com.branevik.client.Common.dots(link.split(":")[2].trim());
					Properties plugin = (Properties)Bridge.call("getPluginJob", new Class[]{String.class}, name_tmp);
					if(plugin!=null){
						Vector connections_tmp = (Vector)plugin.get("connections");
						Vector tasks_tmp = (Vector)plugin.get("tasks");
						msg("Jumping to: "+link);
						Vector threads2 = new Vector();
						parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, threads2, this.d, false, pending_connections, 1000/2, pools, true);
						parentObj.doTasks(connections_tmp, tasks_tmp, tracker, tempItems, info, threads2, this.d, true, pending_connections, 1000/2, pools, false);
						info.put("jumpCount", (Integer.parseInt(info.getProperty("jumpCount", "0"))-1)+"");
					}
				}
			}
			// The link's output is followed by the filtered-out items not already in it. Above
			// 10000 items in either list, a URL key table replaces the linear Vector search; items
			// without a URL fall back to inList.
			newItems = tempItems;
			if (newItems.size() > 10000 || filtered_out_items.size() > 10000) {
				ItemKeyTable urls = new ItemKeyTable(newItems.size() + filtered_out_items.size());
				for (int x = 0; x < newItems.size(); x++) {
					Object o = newItems.elementAt(x);
					if (o instanceof Properties && ((Properties) o).getProperty("url") != null)
						urls.put(((Properties) o).getProperty("url"), 1L);
				}
				for (int x = 0; x < filtered_out_items.size(); x++) {
					Object o = filtered_out_items.elementAt(x);
					String url = (o instanceof Properties) ? ((Properties) o).getProperty("url") : null;
					if (url != null) {
						// An item with a URL is appended only when urls.putIfAbsent returns true
						// for it; every URL of the output was put into the table beforehand.
						if (urls.putIfAbsent(url, 1L))
							newItems.addElement(o);
					} else {
						if (!inList(newItems, o))
							newItems.addElement(o);
					}
				}
			} else {
				// indexOf compares with equals, which for Properties is content equality, so an
				// identical item already returned by the link is not added twice.
				for (int x = 0; x < filtered_out_items.size(); x++) {
					if (newItems.indexOf(filtered_out_items.elementAt(x)) < 0)
						newItems.addElement(filtered_out_items.elementAt(x));
				}
			}
			// Statistics are recorded from the first output item only, and only when there is one.
			if (newItems.size() > 0) {
				addStat((Properties) newItems.elementAt(0), true);
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}
	/**
	 * Returns the plain log field or, when gzipped_response is present, the log inside it, which
	 * takes precedence; that value is URL-decoded, Base64-decoded and read as an XML object. An
	 * empty result makes the agent poll continue; an unreadable payload, or one without a log,
	 * fails after the raw value is logged in three forms.
	 */
	public String getAgentLog(Properties response) throws Exception {
		String log = "";
		// plain log field
		if(response.containsKey("log")){
			log = response.getProperty("log", "");
		}
		// encoded response in the gzipped_response field
		if(response.containsKey("gzipped_response")){
			Properties agent_response = null;
			byte[] decodedBytes = com.branevik.client.Base64.decode(com.branevik.client.Common.url_decode(response.getProperty("gzipped_response")));
			agent_response = (Properties)com.branevik.client.Common.readXMLObject(new ByteArrayInputStream(decodedBytes));
			if(agent_response==null){
				msg("Could not understand agent response (raw):"+response.getProperty("gzipped_response"));
				msg("Could not understand agent response (url decoded):"+com.branevik.client.Common.url_decode(response.getProperty("gzipped_response")));
				msg("Could not understand agent response (base64 decoded):"+new String(decodedBytes));
			}
			if(agent_response==null || !agent_response.containsKey("log")){
				String error = "Validation Error: 'log' field missing in Agent response.";
				msg(error);
				throw new Exception(error);
			}
			log = agent_response.getProperty("log");
		}
		return log;
	}
	
	// send items to a DMZ piecemeal through the TaskBridge; null if the TaskBridge has no piecemeal methods
	Vector runOnDmzPieces(Properties job_tmp, String use_dmz, Vector tempItems, Vector log) throws Exception{
		java.lang.reflect.Method put;
		java.lang.reflect.Method run;
		java.lang.reflect.Method get;
		// All three TaskBridge methods must exist; if any is missing null is returned and runOnDmz
		// uses its single-call path.
		try{
			put = task_bridge.getClass().getDeclaredMethod("runOnDmzPut", new Class[]{Properties.class});
			run = task_bridge.getClass().getDeclaredMethod("runOnDmz2", new Class[]{Properties.class});
			get = task_bridge.getClass().getDeclaredMethod("runOnDmzGet", new Class[]{Properties.class});
		}catch(NoSuchMethodException e){
			return null;
		}
		// Lists above the spill size (10000, unless the system property holds a parsable number)
		// are sent in pieces of 5000 under a random pieces id.
		int piece_size = 5000;
		int spill = 10000;
		try{
			spill = Integer.parseInt(System.getProperty("crushmft.qualalor.item_list_spill", "10000").trim());
		}catch(Exception e){
		}
		String pieces_id = "";
		int count = tempItems.size();
		if(count>spill){
			pieces_id = com.branevik.client.Common.makeBoundary(11);
			// Message 0 carries an empty piece and acts as a probe; message k carries items
			// (k-1)*5000 up to k*5000. For 12000 items that is seq 0 empty, then 0-4999, 5000-9999
			// and 10000-11999, with the loop stopping at k=4.
			for(int k=0;(k-1)*piece_size<count;k++){
				Start.checkStatus(tracker, this);
				Vector piece = new Vector();
				for(int x=(k-1)*piece_size;k>0 && x<count && x<k*piece_size;x++){
					piece.addElement(tempItems.elementAt(x));
				}
				Properties pp = new Properties();
				pp.put("use_dmz", use_dmz);
				pp.put("pieces_id", pieces_id);
				pp.put("seq", ""+k);
				pp.put("piece", piece);
				pp.put("job_name", job_tmp.getProperty("scheduleName", ""));
				Properties r = (Properties)put.invoke(task_bridge, new Object[]{pp});
				if(!r.getProperty("error", "").equals("")){
					throw new Exception(r.getProperty("error", ""));
				}
				// An "old" reply to the probe clears pieces_id, so the run call below carries the
				// whole list itself.
				if(k==0 && r.getProperty("ok", "").equals("old")){
					// an older DMZ can not take piecemeal, so the items go in one message
					msg("The DMZ "+use_dmz+" takes the "+count+" items in one message (an older DMZ).");
					pieces_id = "";
					break;
				}
			}
			if(!pieces_id.equals(""))
				msg("Sent "+count+" items to the DMZ "+use_dmz+" in pieces of "+piece_size+".");
		}
		// The run call carries the whole list when it was not sent in pieces, else an empty list
		// plus the pieces id and count; want_pieces lets the DMZ return its output in pieces too.
		Properties pp = new Properties();
		pp.put("job_tmp", job_tmp);
		pp.put("use_dmz", use_dmz);
		pp.put("tempItems", (pieces_id.equals(""))?tempItems : new Vector());
		pp.put("items_pieces", pieces_id);
		pp.put("items_count", ""+count);
		pp.put("want_pieces", "true");
		Properties result = (Properties)run.invoke(task_bridge, new Object[]{pp});
		if(result.get("log") instanceof Vector)
			log.addAll((Vector)result.get("log"));
		if(!result.getProperty("error", "").equals("")){
			throw new Exception(result.getProperty("error", ""));
		}
		// The caller's input list is emptied once the DMZ has run.
		tempItems.removeAllElements();
		// Without a newItems_pieces count (-1) the output came inline in tempItems; otherwise each
		// piece is fetched by results_id and sequence, e.g. 3 pieces are fetched as seq 0, 1 and 2
		// with last=true only on 2.
		int pieces = Integer.parseInt(result.getProperty("newItems_pieces", "-1"));
		if(pieces<0){
			return (result.get("tempItems") instanceof Vector)? (Vector)result.get("tempItems") : new Vector();
		}
		Vector out = newList();
		for(int k=0;k<pieces;k++){
			Start.checkStatus(tracker, this);
			Properties g = new Properties();
			g.put("use_dmz", use_dmz);
			g.put("results_id", result.getProperty("results_id"));
			g.put("seq", ""+k);
			g.put("last", ""+(k==pieces - 1));
			Properties r = (Properties)get.invoke(task_bridge, new Object[]{g});
			if(!r.getProperty("error", "").equals("")){
				throw new Exception(r.getProperty("error", ""));
			}
			out.addAll((Vector)r.get("piece"));
		}
		msg("Got "+out.size()+" items back from the DMZ "+use_dmz+" in "+pieces+" pieces.");
		return out;
	}
	

	// the cluster-wide engine map (Properties with this server's "self" name and an "engines" Vector), or null when the replication should be used
	Properties clusterEngines(){
		// Any failure, including a TaskBridge without the method, and any result that is not
		// Properties yield null, which selects replication.
		try{
			Object v = task_bridge.getClass().getDeclaredMethod("clusterEngines").invoke(task_bridge);
			return (v instanceof Properties)?(Properties)v : null;
		}catch(Throwable e){
			return null;
		}
	}
	// true when the named agent is run by a job engine
	boolean agentEngine(String name){
		// Only Boolean.TRUE counts; a missing method or an error gives false, so the agent is
		// handled by the plain agent branch.
		try{
			Object v = task_bridge.getClass().getDeclaredMethod("agentEngine", new Class[]{String.class}).invoke(task_bridge, new Object[]{name});
			return Boolean.TRUE.equals(v);
		}catch(Throwable e){
			return false;
		}
	}
	// run a job on the job engine named (run_on_engine), or running the given label (run_on_label), and return the items it gives back
	Vector runOnEngine(String job, String use_dmz, Vector items) throws Exception{
		// The text after the first colon is the engine name for "engine:" and the label otherwise,
		// e.g. "label:east" runs on an engine with the label east.
		String where = use_dmz.substring(use_dmz.indexOf(":") + 1).trim();
		boolean by_name = use_dmz.startsWith("engine:");
		Properties event = new Properties();
		event.put("id", com.branevik.client.Common.makeBoundary(10));
		event.put("pluginName", "QualaLor");
		event.put("event_action_list", "(run_plugin)");
		event.put("subItem", "");
		event.put("async", "true");
		event.put("event_plugin_list", "Job:" + job);
		event.put(by_name?"run_on_engine" : "run_on_label", where);
		msg("Running " + job + " on " + (by_name?"the job engine " : "a job engine with the label ") + where);
		// Unlike the local event run, the fourth argument is "true" and the returned info is
		// required: null, a job_refused entry, or a tracker status other than completed (any case)
		// fails the link, with the tracker's error added when present.
		Properties info2 = (Properties)task_bridge.getClass().getDeclaredMethod("doEventPlugin", new Class[]{Properties.class, Properties.class, Vector.class, String.class, String.class}).invoke(task_bridge, new Object[]{new Properties(), event, items, "true", "true"});
		if(info2==null)
			throw new Exception("The server did not run " + job + " on " + use_dmz + ".");
		if(!info2.getProperty("job_refused", "").equals(""))
			throw new Exception(job + " was not started on " + use_dmz + ": " + info2.getProperty("job_refused"));
		Properties t = (info2.get("tracker") instanceof Properties)?(Properties)info2.get("tracker") : new Properties();
		String status = t.getProperty("status", "");
		msg(job + " on " + use_dmz + " ended: " + status);
		if(!status.equalsIgnoreCase("completed"))
			throw new Exception(job + " on " + use_dmz + " ended " + status + (t.getProperty("error", "").equals("")?"" : ": " + t.getProperty("error")));
		// An output that is not a Vector, including a missing one, gives an empty list.
		Object out = info2.get("newItems");
		return (out instanceof Vector)?(Vector)out : new Vector();
	}
	// the names of the server's DMZs, or an empty list
	Vector dmzNames(){
		try{
			// A null result or a failure gives an empty list, so no DMZ target then matches;
			// failures are logged.
			Vector v = (Vector)Bridge.call("dmzNames", new Class[]{});
			return v==null? new Vector() : v;
		}catch(Exception e){
			msg("The server's DMZ names could not be read: " + e);
			return new Vector();
		}
	}
	
	public Vector runOnDmz(Properties job_tmp, String use_dmz, Vector tempItems, Vector log) throws Exception{
		// Needs version 11 or above; with the property unset (10) every DMZ run fails. The
		// piecemeal path is tried first, and only when its methods are missing does the single
		// runOnDmz bridge call run, which also empties the input list and returns the DMZ's items.
		if(Integer.parseInt(System.getProperty("crushmft.version", "10"))>=11){
			// send the items piecemeal when the TaskBridge is able to do so
			Vector out = runOnDmzPieces(job_tmp, use_dmz, tempItems, log);
			if(out!=null){
				return out;
			}
			try{
				Properties result = (Properties)task_bridge.getClass().getDeclaredMethod("runOnDmz", new Class[]{Properties.class, String.class, Vector.class, Vector.class}).invoke(task_bridge, new Object[]{job_tmp, use_dmz, tempItems, log});
				log.addAll((Vector)result.get("log"));
				tempItems.removeAllElements();
				return (Vector)result.get("tempItems");
			}catch(Exception e){
				msg(e);
				throw e;
			}
		}else{
			throw new Exception("Linked jobs on a DMZ need a server of version 11 or later.");
		}
	}
}
