/*
 * Finds files and folders at a configured url and appends the ones that qualify to newItems, after
 * the incoming items. run resolves the url, filter and limits from prefs with variable
 * substitution, logs in a client, and has getList walk the tree to the configured depth, keeping
 * items that match the name pattern and the modified-age window. A second listing after a delay
 * can drop items whose size changed, and a named cache kept in info either skips items already
 * seen or reports vanished ones. The scan repeats until stable items appear or the retry window
 * ends. Client log lines queue in ftpLogIn and reach msg through drainLog, and the job's first
 * Find records its success time through a shared background saver.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.items.ItemKeyTable;
import com.branevik.job.items.ItemList;

import java.io.InputStream;
import java.util.BitSet;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Works on the inherited prefs, items, info, newItems and tracker, and reports through the
 * inherited msg and log; any exception in run ends up in error rather than being thrown.
 */
public class FindTask extends Task{
	/**
	 * Queue passed to every client created here; drainLog empties it into msg, and lines starting
	 * with ~ are shown only when details are asked for.
	 */
	Vector ftpLogIn = new Vector();
	/**
	 * Stop signal for the max-items watcher thread, which loops while this is empty. run clears it
	 * before starting a watcher; appending DONE after the second listing, or in the finally block,
	 * ends it.
	 */
	StringBuffer max_items_status = new StringBuffer();
	/**
	 * Held by the watcher while it trims list1 and list2 from the end.
	 */
	public Object list_lock = new Object();
	/**
	 * Lets the anonymous Runnables pass this task to Start.checkStatus, where a bare this would be
	 * the Runnable.
	 */
	FindTask thisObj = this;
	/**
	 * One hour in milliseconds (3600000); compareModified accepts modified times exactly this far
	 * apart.
	 */
	static final long hour = 1000l * 60 * 60l;
	/**
	 * Placeholder item used for variable substitution when no real item applies, such as for
	 * retry, depth and age settings. run fills its four keys at start, and at the end removes the
	 * first entry equal to it among the first items_in entries of newItems.
	 */
	Properties fake_item = new Properties();
	/**
	 * Set by getList when a matching item is outside the date range and
	 * fail_file_out_of_date_range is on. run resets it each pass; while it is set, the second
	 * listing, the comparison and the adding are skipped and the pass counts as failed.
	 */
	boolean fail_file_out_of_date_range = false;
	/**
	 * Size of newItems right after the incoming items were copied in; it bounds the search for
	 * fake_item at the end.
	 */
	int items_in = 0;
    public FindTask(Properties prefs, Vector items, Properties info, Vector threads){
        super(prefs,  items,  info, threads);
    }
    public void run(){
    	// -1 means no limit; every later check reads a negative maxItems as unlimited.
    	int maxItemsSetting = -1;
    	fake_item.put("url", "virtual://");
    	fake_item.put("name", "fake empty name");
    	fake_item.put("the_file_name", "fake empty name");
    	fake_item.put("the_file_path", "/nothing/");
    	try{
	        String findPath = prefs.getProperty("findUrl");
	        
	        // Incoming items are passed through first, so they stay in the output even when the
	        // find adds nothing.
	        newItems.addAll(items);
	        items_in = newItems.size();
	        
	        String findFilter = prefs.getProperty("findFilter");
	        
	        Properties filter_item = null;
	        // With incoming items, the first one supplies the variable values for the path, the
	        // filter and max_items, and is kept as filter_item so getList resolves the filter
	        // against it for every listed item.
	        if(items.size() >= 1){
	        	filter_item = (Properties)items.elementAt(0);
	        	String findPath2 = replace_vars_path(findPath, (Properties)items.elementAt(0), info);
	        	findFilter = replace_vars_line(prefs.getProperty("findFilter"), (Properties)items.elementAt(0), info);
	        	findFilter = Common.url_decode(findFilter);
	        	// While items is non-empty every listed item counts as a name match; clearing it
	        	// when substitution changed the path makes the filter decide. newItems still holds
	        	// the incoming items.
	        	if(!findPath2.equals(findPath)){
	        		items.removeAllElements();
	        	}
	        	
	        	findPath = findPath2;
	        	// A max_items that is blank or 0, before or after substitution, leaves the limit
	        	// at -1. Any other value must parse as an int or the whole run fails. Because
	        	// items may have just been cleared, the branch below can fall back to fake_item.
	        	if(prefs.getProperty("max_items", "").equals("") || prefs.getProperty("max_items", "0").equals("0")){
	            	// Leave maxItems unchanged. 
	            }else{
	            	String max_items_str = "";
	            	if(items.size()==0){
	            		max_items_str = replace_vars_line(prefs.getProperty("max_items", "0"), fake_item, info);
	            	}else if(items.size() >= 1){
	            		max_items_str = replace_vars_line(prefs.getProperty("max_items", "0"), (Properties)items.elementAt(0), info);
	            	}
	            	if(max_items_str.equals("") || max_items_str.equals("0")){
	            		// Leave maxItems unchanged. 
	            	}else{
	            		maxItemsSetting = Integer.parseInt(max_items_str);
	            	}
	            }
	        }else{
	        	// Without incoming items, fake_item stands in for variables. If substitution
	        	// fails, the error is logged and the raw findUrl and findFilter stay in use.
	        	try{
	        		findPath = replace_vars_path(findPath, fake_item, info);
	        		findFilter = replace_vars_line(prefs.getProperty("findFilter"), fake_item, info);
	        		
	        		String max_items_str = "";
	            	if(prefs.getProperty("max_items", "").equals("") || prefs.getProperty("max_items", "0").equals("0")){
	            		// Leave maxItems unchanged. 
	            	}else{
	            		max_items_str = replace_vars_line(prefs.getProperty("max_items", "0"), fake_item, info);
	            	}

	            	if(max_items_str.equals("") || max_items_str.equals("0")){
	            		// Leave maxItems unchanged. 
	            	}else{
	            		maxItemsSetting = Integer.parseInt(max_items_str);
	            	}
	        	}catch(Exception e){
	        		msg(e);
	        	}
	        }
	        int maxItems = maxItemsSetting;

	        VRL vrl = new VRL(findPath);
	        String vrl_path = null;
	        
	        msg("Finding items in path:" + vrl.safe());
	        
	        Start.checkStatus(tracker, this);
	        
	        // The client is chosen from the url's base, and VFS urls get a VFSTaskClient instead;
	        // both write their log lines to ftpLogIn.
	        GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString(), false), "QualaLor7", ftpLogIn);if(vrl.getProtocol().equalsIgnoreCase("VFS")) c = new VFSTaskClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
	        try{
	        	// zip_list is forced to false in prefs before setClientConfig applies prefs to the
	        	// client.
	        	prefs.put("zip_list", "false");
	        	setClientConfig(prefs, c, vrl);
	        	if(c instanceof com.branevik.client.S3CrushClient){
	            	c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));	// get S3Info in the login.
	            }else{
	            	c.login(vrl.getUsername(), vrl.getPassword(), "");
	            }
	            
	            long start = System.currentTimeMillis();
	            
	            
	            // Age window in milliseconds built from minutes, hours and days; 0 turns every age
	            // check off.
	            long timeOffset = getTimeOffset(fake_item);
	    		// With new, items modified at or after now minus the window pass; otherwise items
	    		// modified at or before it pass.
	    		boolean newer = prefs.getProperty("modified_comparison", "old").equalsIgnoreCase("new");
	    	
	            
	    		// retry_minutes bounds the whole rescan loop, timed from start, and retry_delay is
	    		// the pause in seconds between passes; both must parse as ints.
	    		int retry_minutes = Integer.parseInt(replace_vars_line(prefs.getProperty("retry_minutes", "0"), fake_item, info));
				int retry_delay = Integer.parseInt(replace_vars_line(prefs.getProperty("retry_delay", "0"), fake_item, info));
	
				// Each pass lists, filters, compares and adds. It breaks on success or once
				// retry_minutes has run out, and otherwise reconnects and scans again.
				while(true){
		            Vector list1 = newList();
		            Vector list2 = newList();
		            // With a positive limit, a worker keeps list1 and list2 from growing far past
		            // it during listing. Every 100 ms it drops entries from the end of a list
		            // while that list is over both 20000 and maxItems, so a list settles at the
		            // larger of the two: maxItems 50000 allows 50000, maxItems 10 allows 20000. It
		            // also drains the client log every 10 s.
		            if(maxItems > 0){
		            	max_items_status.setLength(0);
		            	Worker.startWorker(new Runnable(){
		            		public void run(){
		            			long last_drain = System.currentTimeMillis();
		            			try{
			            			while(max_items_status.length() == 0){
			            				synchronized(list_lock){
			    	            			while(list1.size() > 20000 && list1.size() > maxItems && max_items_status.length() == 0){
			    	            				list1.remove(list1.size()-1);
			    	            			}
			    	            			while(list2.size() > 20000 && list2.size() > maxItems && max_items_status.length() == 0){
			    	            				list2.remove(list2.size()-1);
			    	            			}
			            				}
			    	            		try{
			    	            			Thread.sleep(100);
			    	            		}catch(InterruptedException ex){
			    	            			
			    	            		}
			    	        			Start.checkStatus(tracker, thisObj);
		            			    	if((System.currentTimeMillis() - last_drain) > 10000){
		            			    		drainLog();
		            			    		last_drain = System.currentTimeMillis();
		            			    	}
			            			}
		            			}catch(Exception e){
		    	        			msg(e);
		            			}
		            		}
		            	}, Thread.currentThread().getName() + ":max_item_watcher");
		            }
		            
		            fail_file_out_of_date_range = false;
		            Vector check1 = newList();
		            // depth is passed as both the current and the starting depth, so a listing
		            // error in the top folder always propagates.
		            getList(c, list1, vrl, Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), filter_item);
		            msg("Got list1 with items:" + list1.size());
		            
		            msg("Filtering list with filter:" + findFilter);
		            
		            GregorianCalendar gc = new GregorianCalendar();	// used when applying a time-offset for items from different timezone
		            int time_offset_min = 0;
		            try{
		            	// Hours are converted to minutes, so 5.5 gives 330. A missing or
		            	// unparsable value leaves 0.
		            	time_offset_min = (int)(Float.parseFloat(prefs.getProperty("time_offset").trim()) * 60);	// can apply a time offset to the items to adjust for GMT or other offsets
		            }catch(Exception e){}
		            
		            msg("Performing Find using criteria:timeOffset=" + timeOffset + " maxItems=" + maxItems + " fail_out_of_range=" + ("" + prefs.getProperty("fail_file_out_of_date_range", "false")).equals("true") + " filter=" + prefs.getProperty("findFilter"));
		            
		            // First filter pass over list1. It shifts modified by time_offset, records
		            // each path relative to the find url unless absolute_paths is set, and keeps
		            // in check1 the items that pass the name and age checks.
		            for(int x = 0; x < list1.size(); x++){
		            	Start.checkStatus(tracker, this);

		                Properties item = (Properties)list1.get(x);
		                
		                // list1's items are shifted in place, using the single calendar gc. With
		                // time_offset -2, a modified value of 7200000 becomes 0.
		                if(!prefs.getProperty("time_offset", "0").equals("0")){
		                	GregorianCalendar g = gc;
		    	            g.setTimeInMillis(Long.parseLong(item.getProperty("modified", "0")));
		    	            g.add(GregorianCalendar.MINUTE, time_offset_min);
		    	            item.put("modified", "" + g.getTimeInMillis());
		                }
		                
		                lastItem = item;
		                
		                String url = item.getProperty("url");
		                // path comes from the listed url. Folders get a trailing slash so that
		                // their relative paths and cache keys end in /.
		                item.put("path", new VRL(item.getProperty("url")).getPath());	// original path
		                if(item.getProperty("type", "FILE").equalsIgnoreCase("DIR") && !item.getProperty("path").endsWith("/")){
		                	item.put("path", item.getProperty("path") + "/");
		                }
		                boolean foundMatch = (items.size() > 0);
		                if(items.size() == 0){
			                if(Common.do_search(findFilter, Common.url_decode(url), false, 0)){
			                    foundMatch = true;
			                }
		                }
		                if(foundMatch){
			                // An item passes when find_deleted is on and it is a folder, when no
			                // window is set, or when its modified time lies on the side of now
			                // minus the window that modified_comparison picks. A missing modified
			                // counts as now, so with a nonzero window it passes a new check and
			                // fails an old one.
			                if((prefs.getProperty("find_deleted", "false").equals("true") && item.getProperty("type", "FILE").equalsIgnoreCase("DIR") ) || (timeOffset == 0) || (newer && ((System.currentTimeMillis()-timeOffset) <= Long.parseLong(item.getProperty("modified", ""+System.currentTimeMillis())))) || (!newer && ((System.currentTimeMillis()-timeOffset) >= Long.parseLong(item.getProperty("modified", ""+System.currentTimeMillis()))))){
		
				            	Start.checkStatus(tracker, this);
		
			                	// Strips the find folder from the path but keeps its slash. With a
			                	// find path of /in/ (length 4), /in/a/b.txt becomes /a/b.txt. With
			                	// in/ (length 3), /in/a.txt first loses its leading slash and then
			                	// becomes /a.txt.
			                	if(!prefs.getProperty("absolute_paths", "false").equals("true")){
			                		String tmpPath = item.getProperty("path");
			                		if(vrl_path==null) vrl_path = vrl.getPath();
			                		if(tmpPath.startsWith("/") && !vrl_path.startsWith("/"))
			                			tmpPath = tmpPath.substring(1);
			                		item.put("path", tmpPath.substring(vrl_path.length() - 1)); 
			                	}
			                    
			                    check1.addElement(item);
			                    
			                    if(timeOffset != 0 && prefs.getProperty("log_comparisons", "true").equals("true"))
			                		msg("SUCCESS:" + new VRL(url).safe() + " timeOffset=" + timeOffset + " values:" + (System.currentTimeMillis()-timeOffset) + " vs. " + item.getProperty("modified"));
			                        			                        
			                    log(true, "Check1:true", item);
			                    
		                    }
		                }
		            }
		            msg("Got list1 with filtered items:" + check1.size());
		            
		            // Maps the url of each list2 item that passes the same checks to its index in
		            // list2, for list2Item to look up.
		            ItemKeyTable check2 = new ItemKeyTable();
		            

		        	drainLog();
		        	// Stability check, skipped when changing is false or a date-range failure is
		        	// already flagged. It waits delay_check_interval seconds, one second per step
		        	// so checkStatus runs between them, then lists again into list2.
		        	if(prefs.getProperty("changing", "true").equals("true") && !fail_file_out_of_date_range){
		        		// Check for items changing.
		        		msg("Waiting to check if items are changing:" + replace_vars_line(prefs.getProperty("delay_check_interval", "3"), fake_item, info));
			        	for(int x = 0; x < Integer.parseInt(replace_vars_line(prefs.getProperty("delay_check_interval", "3"), fake_item, info)); x++){
			            	Start.checkStatus(tracker, this);
			        		Thread.sleep(1000);
			        	}
			            
			
			            msg("Checking if items are changing...getting list2.");
		
		            	Start.checkStatus(tracker, this);
			            
			            getList(c, list2, vrl, Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), Integer.parseInt(replace_vars_line(prefs.getProperty("depth", "1"), fake_item, info)), filter_item);
		                msg("Got list2 with items:" + list2.size());
		
			            for(int x = 0; x < list2.size(); x++){
			            	Start.checkStatus(tracker, this);
			
			            	Properties item = (Properties)list2.get(x);
			            	
			                // Here the offset goes onto a clone, so list2 keeps raw times.
			                // list2Item applies the same offset again on its own clone whenever it
			                // returns a match.
			                if(!prefs.getProperty("time_offset", "0").equals("0")){
			                	item = (Properties)item.clone();
			                	GregorianCalendar g = gc;
				            	g.setTimeInMillis(Long.parseLong(item.getProperty("modified", "0")));
					            g.add(GregorianCalendar.MINUTE, time_offset_min);
					            item.put("modified", "" + g.getTimeInMillis());
			                }
			                
			                lastItem = item;
			                
			                String url = item.getProperty("url");
			                boolean foundMatch = (items.size() > 0);
			                if(items.size() == 0){
				                if(Common.do_search(findFilter, Common.url_decode(url), false, 0)){
				                    foundMatch = true;
				                }
			                }
			                if(foundMatch){
			                	Start.checkStatus(tracker, this);
			                	// Same acceptance test as for list1; items that fail it are logged
			                	// as Check2:false and left out of check2.
			                	if((prefs.getProperty("find_deleted", "false").equals("true") && item.getProperty("type", "FILE").equalsIgnoreCase("DIR"))  || (timeOffset == 0) || (newer && ((System.currentTimeMillis()-timeOffset) <= Long.parseLong(item.getProperty("modified", ""+System.currentTimeMillis())))) || (!newer && ((System.currentTimeMillis()-timeOffset) >= Long.parseLong(item.getProperty("modified", ""+System.currentTimeMillis()))))){
			                    	check2.put(item.getProperty("url"), x);
			                    	if(timeOffset != 0 && prefs.getProperty("log_comparisons", "true").equals("true"))
				                		msg("SUCCESS:" + new VRL(url).safe() + " timeOffset=" + timeOffset + " values:" + (System.currentTimeMillis()-timeOffset) + " vs. " + item.getProperty("modified"));
			                    }else{
				                    log(true, "Check2:false:" + item.getProperty("name"), item);
				                    
			                    	if(timeOffset != 0 && prefs.getProperty("log_comparisons", "true").equals("true"))
				                		msg("FAILURE:" + new VRL(url).safe() + " timeOffset=" + timeOffset + " values:" + (System.currentTimeMillis()-timeOffset) + " vs. " + item.getProperty("modified"));
			                    }	
			                }	
			            }
			        }
		            msg("Got list2 with filtered items:" + check2.size());

		            // list1 is not read after this point.
		            if(list1 instanceof ItemList){
		            	((ItemList)list1).release();
		            }

		            // Ends the watcher before the comparison reads list2.
		            max_items_status.append("DONE");
		            
		            boolean ok = true;
		            if(prefs.getProperty("changing", "true").equals("true") && !fail_file_out_of_date_range){
			            msg("Comparing list1 and list2...");
			            Vector goodItems = newList();
			            ItemKeyTable goodItems_bad_fs_fix = new com.branevik.job.items.ItemKeyTable();
			            // Upload-in-progress checks run only when this version system property is
			            // 11 or more; it defaults to 10, so they stay off unless the property is
			            // set.
			            boolean v11 = (Integer.parseInt(System.getProperty("crushmft.version", "10")) >= 11);
				            
			            // Every item must be still. A count mismatch, or any uploading or resized
			            // item, sets ok to false, which stops the loop and fails the pass so it
			            // retries. An item with no list2 counterpart is left out without failing
			            // the pass.
			            if(prefs.getProperty("changingAll", "true").equals("true")){	// this means we need all files to be still.  No changing items
			                if(check1.size() != check2.size()){
			                    msg("List1 and list2 count mismatch, and changing all enabled. Skipping size check.  Lists are not the same.");
			                    ok = false;
			                }
			                
			                for(int x = 0; x < check1.size() && ok; x++){
			                	Start.checkStatus(tracker, this);
				            	
			                    Properties p1 = (Properties)check1.elementAt(x);
			                    Properties p2 = list2Item(list2, check2, p1.getProperty("url"), time_offset_min, gc);
			                    String uploader = ((v11 && p2 != null) ? getUploadInProgress(p1) : null);

					            if(uploader != null){
						            msg("Excluding item still being uploaded ("+uploader+"):" + VRL.safe(p1));
						            lastItem = p1;
						            ok = false;
					            }else if(p2 != null && p1.getProperty("url").equals(p2.getProperty("url"))){
			                        if(p1.getProperty("size", "0").equals(p2.getProperty("size", "0"))){
			                        	// Only an item for which putIfAbsent returns true is kept;
			                        	// a repeated url is logged as a duplicate instead.
			                        	if(goodItems_bad_fs_fix.putIfAbsent(p1.getProperty("url"), 1)){
			                        		goodItems.addElement(p1);
			                        	}else{
			                        		msg("Excluding duplicate item:" + VRL.safe(p1));
			                        	}
			                        }else{
			                            msg("Excluding changing (size) item:" + VRL.safe(p1));
					                	Start.checkStatus(tracker, this);
			                            lastItem = p1;
			                            log(true, "Item1 different", p1);
			                            log(true, "Item2 different", p2);
			                            ok = false;
			                        }
			                    }
			                }
			            }else{
	                        // Here changing or uploading items are only left out, so ok stays true
	                        // and the still items go ahead.
	                        for(int x = 0; x < check1.size(); x++){
	        	            	Start.checkStatus(tracker, this);
	        	            	
	                            Properties p1 = (Properties)check1.elementAt(x);
	                            Properties p2 = list2Item(list2, check2, p1.getProperty("url"), time_offset_min, gc);
				                String uploader = ((v11 && p2 != null) ? getUploadInProgress(p1) : null);
				                
	                            if(uploader != null){
		                            msg("Excluding item still being uploaded ("+uploader+"):" + VRL.safe(p1));
	                            }else if(p2 != null && p1.getProperty("url").equals(p2.getProperty("url"))){
	                                if(p1.getProperty("size", "0").equals(p2.getProperty("size", "0")))
	                                    goodItems.addElement(p1);
	                                else{
	                                    msg("Excluding changing (size) item:" + VRL.safe(p1));
	                                }
	                            }
	                        }
			            }
			            // check1 now holds only the items found with the same size in both
			            // listings.
			            check1 = goodItems;
		            }
		            
		            if(list2 instanceof com.branevik.job.items.ItemList){
		            	((com.branevik.job.items.ItemList)list2).release();
		            }

		            // The named cache lives in info under cache_ plus the name, so it carries over
		            // to later runs that share this info. It is created empty on first use.
		            Vector cachedItems = null;
		            if(!prefs.getProperty("cache_name", "").trim().equals("")){
			            cachedItems = (Vector)info.get("cache_" + prefs.getProperty("cache_name"));
			            if(cachedItems==null){
			                cachedItems = newList();
			            }
			            info.put("cache_" + prefs.getProperty("cache_name"), cachedItems);
		            }
		            
		            if(ok && !fail_file_out_of_date_range){
		            	Start.checkStatus(tracker, this);
		            	
		            	// Walks the cache from the end and looks up each entry's path in check1.
		            	// An entry is found when the urls agree and, for a file, the modified
		            	// times agree per compareModified. Caches whose name ends in _PATH also
		            	// accept equal paths with agreeing times, and _SIZE caches accept equal
		            	// paths with equal sizes. A folder needs only a path or url match.
		            	if(cachedItems != null){
		            		com.branevik.job.items.ItemKeyTable check1_lookup = new com.branevik.job.items.ItemKeyTable(check1.size());
							for(int xx = 0; xx < check1.size(); xx++){
								Properties p = (Properties)check1.elementAt(xx);
								check1_lookup.put(p.getProperty("path"), xx);
							}
							// Bits are set by cache index and removed in one call after the loop,
							// so indices stay valid while it runs.
							BitSet cache_gone = new BitSet();
							
			                for(int xx = (cachedItems.size() - 1); xx >= 0; xx--){
			                	Start.checkStatus(tracker, this);

			                	Properties p = (Properties) cachedItems.elementAt(xx);
			                    boolean found = false;
			                    Start.checkStatus(tracker, this);
								long at = check1_lookup.get(p.getProperty("path"), -1);
								Properties item = (at < 0) ? null : (Properties) check1.elementAt((int)at);
								if(item != null){
									if (prefs.getProperty("cache_name", "").endsWith("_PATH")) {
										String p1 = p.getProperty("path");
										String p2 = item.getProperty("path");
										if(!p1.endsWith("/") && p.getProperty("type", "").equalsIgnoreCase("DIR"))
											p1 = p1+"/";
										if(!p2.endsWith("/") && item.getProperty("type", "").equalsIgnoreCase("DIR"))
											p2 = p2+"/";
										
										if (p1.equals(p2) && (p.getProperty("type").equalsIgnoreCase("DIR") || (p.getProperty("type").equalsIgnoreCase("FILE") && compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2")))))
											found = true;
									} else if (prefs.getProperty("cache_name", "").endsWith("_SIZE")) {
										String p1 = p.getProperty("path");
										String p2 = item.getProperty("path");
										if(!p1.endsWith("/") && p.getProperty("type", "").equalsIgnoreCase("DIR"))
											p1 = p1+"/";
										if(!p2.endsWith("/") && item.getProperty("type", "").equalsIgnoreCase("DIR"))
											p2 = p2+"/";
	
										if (p1.equals(p2) && (p.getProperty("type").equalsIgnoreCase("DIR") || (p.getProperty("type").equalsIgnoreCase("FILE") && p.getProperty("size", "-1").equals(item.getProperty("size", "-2")))))
											found = true;
									}

									if (p.getProperty("url").equals(item.getProperty("url")) && (p.getProperty("type").equalsIgnoreCase("DIR") || (p.getProperty("type").equalsIgnoreCase("FILE") && compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2")))))
										found = true;
								}
			                    // A vanished cached entry is always dropped from the cache, and
			                    // becomes an output item only when find_deleted is on.
			                    if(!found){
			                        log(true, "Removing non existant cached item:true", p);
			                        msg("Removing non existant cached item:" + VRL.safe(p));
									cache_gone.set(xx);
			                        if(prefs.getProperty("find_deleted", "false").equals("true")){
			                            log(true, "Added:true", p);
			                            msg("Added:" + p.getProperty("type") + ":" + VRL.safe(p));
			                            newItems.addElement(p);
			                            
			                            addStat(p, true);
			                        }
			                    }
			                }
			                
			                removeCached(cachedItems, cache_gone);
		            	}else if(prefs.getProperty("find_deleted", "false").equals("true")){
		            		final Vector item_threads = new Vector();
		            		final Vector c_threads = new Vector();
		            		
		            		final int max_threads = 20;

		                    final Properties status = new Properties();
		                    final Object client_lock = new Object();
		                    status.put("addedCount", "0");

		            		for(int x = 0; x < check1.size() && c instanceof com.branevik.client.S3CrushClient && (maxItems < 0 || Integer.parseInt(status.getProperty("addedCount")) < maxItems); x++){
		            			Start.checkStatus(tracker, this);
		            			
		            			Properties item = (Properties)check1.elementAt(x);
		            			// Key of this worker in item_threads, built from the loop index so
		            			// each worker's key differs.
		            			final String rand_id = x + "_" + com.branevik.client.Common.makeBoundary(3);
		            			if(item.getProperty("type", "DIR").equalsIgnoreCase("FILE")){
		            				// Throttle: each worker removes its key in finally, which
		            				// frees a slot here.
		            				while(item_threads.size() >= max_threads){
		        	            		Start.checkStatus(tracker, this);
		        	            		Thread.sleep(100);
		            				}

		    	                    final VRL vrl2 = vrl;
		            				Runnable r = new Runnable(){
		        						public void run(){
		        		                    	// last_activity feeds the five-minute idle limit of
		        		                    	// the wait loop below.
		        		                    	status.put("last_activity", "" + System.currentTimeMillis());
		        							GenericClient c2 = null;
		        							try{
		        								VRL vrl_tmp = new VRL(item.getProperty("url"));
		        								// A file listed with size 0 is not probed and counts
		        								// as deleted directly.
		        								if(!item.getProperty("size", "").equals("0")){
		            								// Clients are created and configured one at a time
		            								// under client_lock; the login and the download then
		            								// run in parallel.
		            								synchronized(client_lock){
				        								c2 = Common.getClient(Common.getBaseUrl(vrl2.toString()), "QualaLor7", ftpLogIn);if(vrl2.getProtocol().equalsIgnoreCase("VFS")) c2 = new VFSTaskClient(Common.getBaseUrl(vrl2.toString()), "QualaLor7", ftpLogIn);
		        								setClientConfig(prefs, c2, vrl2);
		            								}
		        								// c_threads tracks open clients, so the wait loop
		        								// keeps waiting for them and can log them out on
		        								// cancel.
		        								c_threads.addElement(c2);
		        		                    	status.put("last_activity", "" + System.currentTimeMillis());
		        								if(c2 instanceof com.branevik.client.S3CrushClient){
		        									c2.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));	// get S3Info in the login.
		        								}else{
		        									c2.login(vrl2.getUsername(), vrl2.getPassword(), "");
		        								}

		            					    	Start.checkStatus(tracker, thisObj);
		        								try{
		        									c2.setConfig("timeout", "60000");
		        									InputStream tmp_in = c2.download(vrl_tmp.getPath(), 0, 1, true);
		        									try{
		        										tmp_in.read();
		        									}finally{
		        										tmp_in.close();
		        									}
		        								}catch(Exception e){
		        									msg(vrl_tmp.getPath() + " 1 byte download failed:" + e);
		        								}
		        								}
		        		                    	status.put("last_activity", "" + System.currentTimeMillis());
		        								if((c2 != null && c2.getConfig("error_msg", "").indexOf("does not exist") >= 0) || item.getProperty("size", "").equals("0")){
		        			                        log(true, "Added:true", item);
		        			                        msg("Added:" + item.getProperty("type") + ":" + vrl_tmp.getPath());
		        			                        item.put("find_deleted", "true");
		        			                        newItems.addElement(item);
		        			                        
		        			                        addStat(item, true);
		        			                        
		        			                        synchronized(status){
		        			                        	status.put("addedCount", "" + (Integer.parseInt(status.getProperty("addedCount")) + 1));
		        			                        }
		        								}
		        								if(c2 != null)
		        									c2.logout();
		        		                    	status.put("last_activity", "" + System.currentTimeMillis());
		        								
		        							}catch(Exception e){
		            			    			msg(e);
		            			    			// A client is logged out here only if it is still in
		            			    			// c_threads, and removal happens under the lock, so
		            			    			// this path and the cancel path never both log the
		            			    			// same client out.
		            			    			synchronized (c_threads) {
		            			    				if(c2 != null && c_threads.remove(c2)){
		            			    					try{
		            			    						c2.logout();
		            			    					}catch(Exception e2){
		            			    					}
		            			    				}
		            			    			}
		        							}finally{
		        								item_threads.remove(rand_id);
		        							}
		        							synchronized (c_threads) {
		        								if(c2!=null)
		        									c_threads.remove(c2);
		        							}
		        		                    	status.put("last_activity", "" + System.currentTimeMillis());
		        						}
		            				};
		            				item_threads.addElement(rand_id);
		            				Worker.startWorker(r, Thread.currentThread().getName() + ":find_deleted:" + vrl2.safe());
		            			}else if(item.getProperty("type", "DIR").equalsIgnoreCase("DIR")){
		            				VRL vrl_tmp = new VRL(item.getProperty("url"));
		            				Vector list_tmp = new Vector();
		            				c.list(vrl_tmp.getPath(), list_tmp);
		            				if(list_tmp.size() == 0 && !vrl_tmp.getProtocol().equalsIgnoreCase("virtual")){
				                        log(true, "Added:true", item);
				                        msg("Added:" + item.getProperty("type") + ":" + vrl_tmp.getPath());
				                        item.put("find_deleted", "true");
				                        newItems.addElement(item);
				                        
				                        addStat(item, true);

				                        synchronized(status){
				                        	status.put("addedCount", "" + (Integer.parseInt(status.getProperty("addedCount")) + 1));
				                        }
		            				}else{
		            					msg("Ignoring:" + item.getProperty("type") + ":" + vrl_tmp.getPath() + ":size=" + list_tmp.size());
		            				}
		            			}
		            		}
		            		
		            		String name_original = Thread.currentThread().getName();
		            		// Waits while any worker key remains and either there was activity in
		            		// the last five minutes (300000 ms) or a client is still open. If
		            		// checkStatus throws, every open client is logged out and the
		            		// exception is rethrown. Meanwhile the thread name shows the counts;
		            		// the original name is restored after the loop.
		            		while(item_threads.size() > 0 && ((System.currentTimeMillis() - Long.parseLong(status.getProperty("last_activity", "" + System.currentTimeMillis())))<(1000 * 60 * 5) || c_threads.size() > 0)){
		                    	try{
			            			Start.checkStatus(tracker, this);
		                    	}catch(Exception e){
		                    		synchronized (c_threads) {
		                    			while(c_threads.size() > 0){
		                    				GenericClient c3 = (GenericClient)c_threads.remove(0);
		                    				c3.logout();
		                    			}
		                    		}
		                    		throw e;
		                    	}
	            		    	Thread.currentThread().setName(name_original + ":c_threads=" + c_threads.size() + ", item_threads=" + item_threads.size() + ", threads=" + threads.size() + ", item_threads_contents:" + item_threads);
		                    	Thread.sleep(100);
		            		}
		            		Thread.currentThread().setName(name_original);
		            	}
		            	
		            	// Every kept item gets the total kept count as items_count.
		            	for(int x = 0; x < check1.size(); x++){
		                	Start.checkStatus(tracker, this);
		                	
		                    Properties p1 = (Properties)check1.elementAt(x);
		                	p1.put("items_count", "" + check1.size());		            		
		            	}
		            	// Normal adding path. Items already in the cache, and virtual urls, are
		            	// skipped, and at most maxItems are added when a limit is set.
		            	if(!prefs.getProperty("find_deleted", "false").equals("true")){
		                    msg("Filtering find with check1 items:" + check1.size());
		                    int addedCount = 0;
		                    
		            		// Cache entries indexed by the_file_path; without a cache the table
		            		// stays empty with capacity 16.
		            		com.branevik.job.items.ItemKeyTable cache_lookup = new com.branevik.job.items.ItemKeyTable((cachedItems == null) ? 16 : cachedItems.size());
		            		for(int xx = 0; cachedItems != null && xx < cachedItems.size(); xx++){
		            			Properties p = (Properties)cachedItems.elementAt(xx);
		            			cache_lookup.put(p.getProperty("the_file_path"), xx);
		            		}
	
		            		int skipped = 0;
		                    for(int x = 0; x < check1.size(); x++){
			                	Start.checkStatus(tracker, this);	            		
	
			                	Properties item = (Properties)check1.elementAt(x);
		                		
			                    // Copies the listing fields into the the_file_* keys that the
			                    // cache lookup below compares and that cached copies keep.
			                    // copyOverImportantKeys receives the client's ssh_private_key_pass
			                    // config.
			                    item.put("the_file_name", item.getProperty("name"));      
			                    item.put("the_file_path", item.getProperty("path"));
			                    item.put("real_path", item.getProperty("path"));					                        
			                    item.put("the_file_size", item.getProperty("size", "0"));
			                    copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));
			                    
			                    boolean skip = false;					                    
	
			                    Start.checkStatus(tracker, this);
			                    
								final long at = cache_lookup.get(item.getProperty("the_file_path"), -1);
								final Properties p = (at < 0) ? null : (Properties) cachedItems.elementAt((int)at);
			                    // A cached entry with the same path and name counts as already
			                    // found when its modified time agrees per compareModified, when it
			                    // is a folder, or, for caches named with _SIZE, when its size
			                    // matches. Only the first nine skips are logged one by one, and a
			                    // total is logged when more than ten were skipped.
			                    if(p!=null && p.getProperty("name").equals(item.getProperty("the_file_name")) && p.getProperty("the_file_path").equals(item.getProperty("the_file_path")) && (compareModified(p.getProperty("modified", "-1"), item.getProperty("modified", "-2")) || p.getProperty("type", "").equalsIgnoreCase("DIR") || ((prefs.getProperty("cache_name", "").endsWith("_SIZE") && p.getProperty("size", "-1").equals(item.getProperty("size", "-2")))))){
			                        skip = true;
			                        if(++skipped < 10)
			                        	msg("Skipped cached item:" + VRL.safe(item));
			                    }
							    if(item.getProperty("url").toLowerCase().startsWith("virtual:")){
			                    	skip = true;
							    }
			                        
			                    if(!skip && (maxItems < 0 || addedCount < maxItems)){
			                        log(true, "Added:true", item);
			                        msg("Added:" + item.getProperty("type") + ":" + VRL.safe(item));
			                        addedCount++;
			                        newItems.addElement(item);
			                        
			                        addStat(item, true);

			                        // Clones go into the cache, so later changes to the output
			                        // item do not alter the cached entry.
			                        if(cachedItems != null && prefs.getProperty("add_cache", "true").equals("true")){
			                            cachedItems.addElement(item.clone());
			                        }
			                    }
			                }
		                    if(skipped > 10){
		                    	msg("Skipped " + skipped + " cached items.");
		                    }
		                }
		                msg("Completing find with newItems items:" + newItems.size());
		            }
		            
	
		            // A failed, empty or out-of-range pass retries until retry_minutes has passed
		            // since start. With retry_minutes 0 the limit is 0 ms, so any elapsed time
		            // gives up after the first pass: it throws when fail_no_files is true and
		            // otherwise ends quietly.
		            if(!ok || check1.size() == 0 || fail_file_out_of_date_range){
			            log(true, "Found files were still changing.  Ignoring.", lastItem);
						if(retry_minutes * 1000 * 60 < (System.currentTimeMillis()-start)){
				            log(true, "Giving up looking for files after "+retry_minutes+" minutes.", lastItem);
				            if(prefs.getProperty("fail_no_files", "false").equals("true")){
				                throw new Exception("No stable items were found.");
				            }else{
				                break;
				            }
				        }else{
				        	if(c != null)
				        		c.logout();
				            log(true, "Waiting "+retry_delay+" seconds and scanning again.", lastItem);
		    	            // retry_delay is in seconds, so 30 sleeps 30000 ms.
		    	            Thread.sleep(1000 * retry_delay);
					        // The client is logged out above and rebuilt, configured and logged in
					        // the same way as at the start before the next pass.
					        c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);if(vrl.getProtocol().equalsIgnoreCase("VFS")) c = new VFSTaskClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", ftpLogIn);
					        setClientConfig(prefs, c, vrl);
							if(c instanceof com.branevik.client.S3CrushClient){
								c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));	// get S3Info in the login.
							}else{
								c.login(vrl.getUsername(), vrl.getPassword(), "");
							}
						}
		            }else{
		            	break;
		            }
		        }
	        }finally{
	        	// This ends the watcher however the loop is left.
	        	max_items_status.append("DONE");
	        	if(c != null)
	        		c.logout();
	        }
	        
	        // Counts the incoming items as well, so a run with input never fails here.
	        if(prefs.getProperty("fail_no_files", "false").equals("true")){
	            if(newItems.size()==0){
	                throw new Exception("No items were found.");
	            }
	        }
	        
	        try{
		    	// The success time is recorded when items came out, Common.V() is 10 or more, a
		    	// task bridge exists, the tracker has not recorded one already, and this task's
		    	// connectionID is the job's first Find. The tracker flag limits it to once per
		    	// tracker, and any failure here is only logged.
		    	if(newItems.size()>0 && Common.V()>=10){
		    		if(task_bridge != null && !tracker.getProperty("updated_last_success_times","false").equals("true")){
				        String first_find_id = Common.getFirstFindInJobConnectionId(parentObj.getSettings());
				        if(first_find_id.equals(prefs.getProperty("connectionID", "missing"))){
				        	tracker.put("updated_last_success_times", "true");
			            	Start.checkStatus(tracker, this);
				        	recordSuccess(parentObj.getSettings().getProperty("scheduleName", ""), prefs.getProperty("connectionID", "missing"), System.currentTimeMillis());
				        }
		    		}
		    	}
	        }catch(Exception e){
	        	msg(e);
	        }
    	}catch(Exception e){
    		// Errors are stored and logged instead of thrown; the detailed client lines are
    		// drained first so they appear before the error.
    		error = e;
			drainLog(true);
    		msg(e);
    		log(false, e.toString(), null);
    	}
    	// Remove the fake_item from the queue if inserted.
    	if(fake_item != null){
    		// Only the first n entries are searched, and at most one is removed; Properties
    		// equality compares contents.
    		int n = Math.min(items_in, newItems.size());
    		for(int x=0;x<n;x++){
    			if(fake_item.equals(newItems.elementAt(x))){
    				newItems.removeElementAt(x);
    				break;
    			}
    		}
    	}
    	drainLog();
    }
    
	// Returns the username:upload_path, or null.
	private String getUploadInProgress(Properties item){
		// Applies only to file: urls when a task bridge exists. It calls the bridge's siVG method
		// by reflection with incoming_transfers, copies the Vector it returns, and returns the
		// first transfer whose name equals the item's name and whose folder_type is file (the
		// default). Any reflection or cast failure is logged and treated as no upload.
		try{
			if(task_bridge != null && new VRL(item.getProperty("url")).getProtocol().equalsIgnoreCase("file")){
				Vector incoming = (Vector)task_bridge.getClass().getDeclaredMethod("siVG", new Class[]{String.class}).invoke(task_bridge, new Object[]{"incoming_transfers"});
				if(incoming == null){
					return null;
				}
				incoming = (Vector)incoming.clone();
				for(int x=0;x<incoming.size();x++){
					Properties p = (Properties)incoming.elementAt(x);
					if(p.getProperty("name", "").equals(item.getProperty("name", "")) && p.getProperty("folder_type", "file").equalsIgnoreCase("file")){
						return (p.getProperty("user_name", "") + ":" + p.getProperty("path", ""));
					}
				}
			}
			return null;
		}catch(Exception e){
			msg("Could not check the uploads in progress:" + e);
			return null;
		}
	}

	/**
	 * Returns the list2 item whose url passed the list2 checks, or null if there is none. With a
	 * time_offset it clones the item and shifts its time as the list2 pass did, so check1 items
	 * and returned items compare on shifted times.
	 */
	Properties list2Item(Vector list2, com.branevik.job.items.ItemKeyTable check2, String url, int time_offset_min, GregorianCalendar gc){
		final long at = check2.get(url, -1);
		if(at < 0) return null;
		Properties item = (Properties)list2.elementAt((int)at);
		if(!prefs.getProperty("time_offset", "0").equals("0")){
        	item = (Properties)item.clone();
        	GregorianCalendar g = gc;
        	g.setTimeInMillis(Long.parseLong(item.getProperty("modified", "0")));
            g.add(GregorianCalendar.MINUTE, time_offset_min);
            item.put("modified", "" + g.getTimeInMillis());
        }
		return item;
	}


  	/**
  	 * Removes the cache entries whose bits are set. With bits {2,5}, index 5 goes first and then
  	 * 2, so removing one entry never shifts an index still to be removed.
  	 */
  	void removeCached(Vector cachedItems, java.util.BitSet gone){
  		int n = gone.cardinality();
  		if(n == 0) return;
  		synchronized(cachedItems){
  	  		// Up to 1000 removals, or any plain Vector, go one by one. Larger removals from an
  	  		// ItemList copy the kept entries into a new list and refill the original with them.
  	  		if(n <= 1000 || !(cachedItems instanceof com.branevik.job.items.ItemList)){
  		        for(int x = gone.length() - 1; x >= 0; x = gone.previousSetBit(x-1))
  		        	cachedItems.removeElementAt(x);
  		        return;
  			}
  	  		// Removing many items from an ItemList: rebuild it in one pass instead of removing one by one.
  	  		Vector kept = newList();
  	  		for(int x = 0; x < cachedItems.size(); x++){
  	  			if(!gone.get(x))
  	  				kept.addElement(cachedItems.elementAt(x));
  	  		}
  	  		cachedItems.removeAllElements();
  	  		cachedItems.addAll(kept);
  		}
  	}
  	
	/**
	 * Sums the three settings, each resolved against the given item, into milliseconds. hours 2
	 * and minutes 30 give 7200000 + 1800000 = 9000000.
	 */
	public long getTimeOffset(Properties fake_item){
		long timeOffset = 0;
		timeOffset += (60 * 1000 * Long.parseLong(replace_vars_line(prefs.getProperty("minutes", "0"), fake_item, info)));
		timeOffset += (60 * 1000 * 60 * Long.parseLong(replace_vars_line(prefs.getProperty("hours", "0"), fake_item, info)));
		timeOffset += (60 * 1000 * 60 * 24 * Long.parseLong(replace_vars_line(prefs.getProperty("days", "0"), fake_item, info)));
		return timeOffset;
	}
  	
	/**
	 * Equal strings match. Numeric times also match when exactly one hour apart: 3600000 and
	 * 7200000 match, 3600000 and 7199999 do not. Non-numeric unequal values never match.
	 */
	public static boolean compareModified(String m1, String m2) {
		if(m1.equals(m2))
			return true;
		try {
			long ml1 = Long.parseLong(m1);
			long ml2 = Long.parseLong(m2);
			if (ml1 == ml2 - hour || ml1 == ml2 + hour)
				return true;
		} catch (NumberFormatException t) {
		}
		return false;
	}
	
	/**
	 * Lists one folder into list1 and then recurses into its subfolders with depth reduced by one.
	 * Depth 1 lists only the find folder, and depth 2 adds one level below it.
	 */
	public void getList(GenericClient c, Vector list1, VRL vrl, int depth, int start_depth, Properties filter_item)throws Exception{
	    if(depth <= 0){
	        return;
	    }
	    msg("(" + depth + ") Getting list for " + vrl.safe());

	    Vector list = newList();
	    
	    // A listing error in the top folder always propagates. In a subfolder it propagates unless
	    // ignore_subfolder_cwd_errors is set to something other than false, in which case it is
	    // logged and the folder yields nothing.
	    try{
	    	c.list(vrl.getPath(), list);
		}catch(Exception e){
			if(depth == start_depth){
				throw e;
			}
			if(prefs.getProperty("ignore_subfolder_cwd_errors","false").equals("false")){
				throw e;
			}
			msg("Error:" + vrl.safe() + ":" + e);
		}	        	        

	    
        long timeOffset = getTimeOffset(fake_item);
		boolean newer = prefs.getProperty("modified_comparison", "old").equalsIgnoreCase("new");

		int total_matched = 0;
		String last_filter = "*";
		// The Find's connection signs in with the find url's user and password, which the listing's urls leave
		// out: the items of its host get them back, for the subfolders' listings and the tasks after the Find.
		String find_base = vrl.getUserInfo() == null ? null : Common.getBaseUrl(vrl.toString(), false);
		String find_base_user = find_base == null ? null : Common.getBaseUrl(vrl.toString());
	    for(int x = 0; x < list.size(); x++){
	        Properties item = (Properties)list.elementAt(x);
	        
			// The filter is resolved per item against filter_item when run supplied one, and
			// otherwise against the listed item itself.
			String filter = replace_vars_line(prefs.getProperty("findFilter"), (filter_item == null)?item:filter_item, info);
			filter = Common.url_decode(filter);

			last_filter = filter;
			
	        if(item.getProperty("type", "FILE").equalsIgnoreCase("DIR") && !item.getProperty("url").endsWith("/")){
	            item.put("url", item.getProperty("url") + "/");
	        }
	        String item_base = find_base == null ? null : Common.getBaseUrl(item.getProperty("url"), false);
	        // Only urls on the same base that carry no user info of their own are rewritten, and
	        // the part after the base is kept as is.
	        if(find_base != null && item_base.equals(find_base) && new VRL(item.getProperty("url")).getUserInfo() == null && item.getProperty("url").startsWith(item_base)){
	            item.put("url", find_base_user + item.getProperty("url").substring(item_base.length()));
	        }

	        String url = Common.url_decode(item.getProperty("url"));
            boolean foundMatch = false;
            if(Common.do_search(filter, url, false, 0)){
                foundMatch = true;
            }

            long time_diff = System.currentTimeMillis()-timeOffset;
	        // time_diff is now minus the window. With new, a matching item modified before it is
	        // out of range; otherwise one modified after it is. Such an item is logged, never
	        // added, and may flag the whole pass as failed.
	        if(foundMatch && (timeOffset != 0) && ((newer && time_diff > Long.parseLong(item.getProperty("modified", ""+System.currentTimeMillis()))) || (!newer && time_diff < Long.parseLong(item.getProperty("modified", ""+System.currentTimeMillis()))))){
	            if(timeOffset != 0 && prefs.getProperty("log_comparisons", "true").equals("true"))
            		msg("FAILURE:" + new VRL(item.getProperty("url")).safe() + " timeOffset=" + timeOffset + " values:" + time_diff + " vs. " + item.getProperty("modified"));

	            if(prefs.getProperty("fail_file_out_of_date_range", "false").equals("true")){
	            	fail_file_out_of_date_range = true;
	            	msg("Failing Find task on first pass due to file being out of the date range:" + new VRL(item.getProperty("url")).safe());
	            }
	        }else if(foundMatch && prefs.getProperty("ignore_folders", "false").equalsIgnoreCase("true") && !item.getProperty("type", "").equalsIgnoreCase("DIR")){
	            list1.addElement(item);
	            total_matched++;
	        }else if(foundMatch && prefs.getProperty("ignore_folders", "false").equalsIgnoreCase("false")){
	            list1.addElement(item);
	            total_matched++;
	        }
	    }
	    msg("Found " + list.size() + " in folder " + vrl.safe() + 
	    		" of which " + total_matched + " matched the filename patterns and date/type constraints." +
	    		"  Filter=" + last_filter +
	    		"  Total list size now:" + list1.size());
	    
	    // Allows debug of folder listings. 
	    if(prefs.getProperty("debug_list", "false").equals("true") || prefs.getProperty("name", "").indexOf("debug")>=0){
	    	// Logs every raw entry when debug_list is true or the task name contains debug.
	    	for(int x = 0; x < list.size(); x++)
	    		msg("" + VRL.safe((Properties)list.elementAt(x)));	    	
	    }

	    // Folders are descended whether or not they matched findFilter. A sourceFilter other than
	    // * or blank gates the descent, resolved against filter_item or the folder.
	    for(int x = 0; x < list.size(); x++){
        	Start.checkStatus(tracker, this);

	    	Properties item = (Properties)list.get(x);
	        if(item.getProperty("type", "").equalsIgnoreCase("DIR")){
	        	
	        	boolean ok = true;
	            if(!prefs.getProperty("sourceFilter", "*").equals("*") && !prefs.getProperty("sourceFilter", "*").equals("")){
	            	ok = false;
	            	String filter = replace_vars_line(prefs.getProperty("sourceFilter", "*"), (filter_item == null)?item:filter_item, info);
	       			filter = Common.url_decode(filter);
	                String url = Common.url_decode(item.getProperty("url"));

	                if(Common.do_search(filter, url, false, 0)){
	                    ok = true;
	                }
	            	msg("Using source filter for folder traversal logic:" + prefs.getProperty("sourceFilter", "*") + ":ok=" + ok + ":" + VRL.safe(item));
	            }
	            
	            if(ok){
	            	// The child path appends the folder name and a slash to this url, so the find
	            	// path /in/ and folder sub give /in/sub/.
	            	getList(c, list1, new VRL(vrl + item.getProperty("name") + "/"), depth - 1, start_depth, (filter_item));
	            }
	        }
	    }
	}	
	
	
	/**
	 * Drains without the detailed lines marked with ~.
	 */
	public void drainLog(){
		drainLog(false);
	}	
	/**
	 * Empties the whole queue. A line starting with ~ is shown without the ~ only when details is
	 * true, and is otherwise dropped; any exception stops draining silently.
	 */
	public void drainLog(boolean details){
		try{
			while(ftpLogIn.size() > 0){
				String log = ftpLogIn.remove(0).toString();
				boolean is_details = log.startsWith("~");
				if(details || !is_details){
					if(is_details)
						log = log.substring(1);
					msg(log);
				}
			}
		}catch(Exception e){}
	}
    
    
    
    /** 
     * Saves last_success_times on a single background thread, coalescing writes for the same job and connection id.
     */
    static final ConcurrentHashMap<String, SuccessSave> success_saves = new ConcurrentHashMap<>();
    /**
     * Per job and connection: times waiting to be written, and whether a saver task is running.
     * Both fields are guarded by the object's monitor.
     */
    static final class SuccessSave {
    	final Vector<Long> pending = new Vector<>();
    	boolean saving = false;
    }
    /**
     * A single daemon thread, so saves run one at a time and never keep the JVM alive; the
     * shutdown hook below gives them up to 10 s to finish.
     */
    static final ExecutorService success_saver = Executors.newSingleThreadExecutor(r -> {
    	Thread t = new Thread(r, "last_success_times saver");
    	t.setDaemon(true);
    	return t;
    });
    static {
    	Runtime.getRuntime().addShutdownHook(new Thread(() -> flushSuccessSaves(10000), "last_success_times flush"));
    }
    // Waits up to ms for in-flight saves to finish.
    static void flushSuccessSaves(long ms) {
    	// One deadline is shared across all groups, so the total wait stays within ms. An
    	// interrupt ends the wait at once.
    	long until = System.currentTimeMillis() + ms;
    	for(Iterator it = success_saves.values().iterator(); it.hasNext(); ) {
    		SuccessSave g = (SuccessSave)it.next();
    		synchronized(g) {
    			while(g.saving && System.currentTimeMillis() < until) {
    				try { g.wait(100); } catch(InterruptedException e) { return; }
    			}
    		}
    	}
    }
    /**
     * Queues the time for its job and connection. If a saver task is already running for that key,
     * it picks up the new time; otherwise one is started, and it keeps writing batches until none
     * remain.
     */
    void recordSuccess(String job, String conn_id, long time)throws Exception{
		// The newline separator keeps pairs like (a, b c) and (a b, c) on distinct keys.
		SuccessSave g = success_saves.computeIfAbsent(job + "\n" + conn_id, k -> new SuccessSave());
		Object bridge = task_bridge;	// capture task_bridge locally for the saver thread.
		synchronized(g){
			g.pending.addElement(time);
			if(g.saving)
				return;
			g.saving = true;
		}
		// The saver thread calls the task bridge for this run, as an agent's engine answers only its own runs' calls.
		success_saver.execute(com.branevik.job.svc.RunContext.wrap(() -> {
			// Each round takes every pending time at once, so times added during a write go out in
			// the next round. The flag is cleared only when the queue is found empty, under the
			// same lock that recordSuccess uses.
			while(true){
				Vector times;
				synchronized(g){
					if(g.pending.size() == 0){
						g.saving = false;
						g.notifyAll();	// wake any flush waiters.
						return;
					}
					times = new Vector(g.pending);
					g.pending.removeAllElements();
				}
				try{
					saveSuccess(bridge, job, conn_id, times);
				}catch(Throwable e){
					// A failed write is logged and the loop continues, so saving is still reset
					// when the queue runs dry.
					Common.log("SERVER", 0, "Job " + job + ": last_success_times not saved: " + e);
				}
			}
		}));
    }
	/**
	 * Loads the job, appends the times to last_success_times of each task with this connectionID,
	 * and writes the job XML through the bridge's writeXMLObject by reflection. A job that fails
	 * to load is skipped.
	 */
	static void saveSuccess(Object task_bridge, String job, String conn_id, Vector times)throws Exception{
		Properties settings2 = Start.loadJob(job);
		if(settings2==null)
			return;
		Vector tasks1 = (Vector)settings2.get("tasks");
		boolean found_find = false;
		// The scan stops after the first task of type Find, checked after the match, so a matching
		// Find is updated and ends the scan.
		for(int x=0;x<tasks1.size() && !found_find;x++){
			Properties task_item = (Properties) tasks1.elementAt(x);
			if(!found_find && task_item.getProperty("connectionID", "NONE").equals(conn_id)){
				String last_success_times = task_item.getProperty("last_success_times", "");
				for(int t=0;t<times.size();t++){
					// Before each append, the oldest entries are dropped while the count exceeds
					// the limit (default 10). A list of 10 is not trimmed and grows to 11; a list
					// of 11 is trimmed to 10 and grows back to 11.
					while(last_success_times.split(",").length > Integer.parseInt(System.getProperty("crushmft.tasks.last_success_times_count","10"))){
						last_success_times = last_success_times.substring(last_success_times.indexOf(",")+1);
					}
					last_success_times += (last_success_times.length()>0?",":"") + times.elementAt(t);
				}
				task_item.put("last_success_times", last_success_times);
				// The file path is the jobs location (default ./) plus jobs/, the scheduleName and
				// /job.XML, and it is written once for each matched task.
				task_bridge.getClass().getDeclaredMethod("writeXMLObject", new Class[]{String.class, Object.class, String.class}).invoke(task_bridge, new Object[]{System.getProperty("crushmft.jobs_location","./") + "jobs/" + settings2.getProperty("scheduleName","") + "/job.XML", settings2, "job"});
			}
			if(task_item.getProperty("type","").equalsIgnoreCase("Find"))
				found_find = true;
		}
	}
}
