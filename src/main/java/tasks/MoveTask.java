/*
 * Transfers a list of items in three passes: directories first, then files, then a reverse pass
 * over each item's source_move_item entry, handing each directory entry to a CopyTask. Every
 * transfer is done by a fresh CopyTask that receives the shared cDest/cSource connections and
 * hands back whichever ones it ends up holding. File transfers may run on worker threads,
 * throttled by threads_active, which is guarded by the thisObj monitor and paired with
 * wait/notifyAll. Pass numbers 1, 2 and 3, with an item index, feed finishedBefore, beginItem and
 * endItem.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.Worker;

import java.util.Properties;
import java.util.Vector;

public class MoveTask extends Task {
	/**
	 * Inside the anonymous Runnable, this means the Runnable, so thisObj is the task object used
	 * for locking, wait and notifyAll.
	 */
	MoveTask thisObj = this;
	public MoveTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	/**
	 * Any non-default process_first or exclude_item, or a non-blank cache_name, returns false;
	 * exclude_item=true, for example, means startProgress is never called.
	 */
	public boolean resumable(){
		if( prefs.getProperty("process_first", "false").equals("false") && prefs.getProperty("exclude_item", "false").equals("false") && prefs.getProperty("cache_name", "").trim().equals("") )
			return true;
		else
			return false;
	}
	/**
	 * Connections shared across transfers and replaced by whatever each CopyTask returns; worker
	 * threads assign these without holding the lock.
	 */
	GenericClient cDest = null;
	int threads_active = 0;
	int processed = 0;
	String lastSourceUrl = null;
	GenericClient cSource = null;
	public void run() {
		try{
			if( resumable() )
				startProgress();
			// Process folders first
			for(int x=0; x<items.size(); x++) {
				Start.checkStatus(tracker, this);
				if( finishedBefore(1, x) )
					continue;
				Properties item = (Properties)items.elementAt(x);
				if( item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR") ) {
					item.put("last_error", "NONE");
					lastItem = item;
					transfer_item(item, 1, 1, x);
				}else {
					skipItem(1, x);
				}
				Start.checkStatus(tracker, this);
			}
			// Process files
			for(int x=0; x<items.size(); x++) {
				Start.checkStatus(tracker, this);
				if( finishedBefore(2, x) )
					continue;
				Properties item = (Properties)items.elementAt(x);
				// threads may hold variables, so it is resolved per item and written back as a
				// plain number; a non-numeric result throws and lands in the outer catch.
				int thread_count = Integer.parseInt( replace_vars_line(prefs.getProperty("threads"), item, info) );
				prefs.put("threads", ""+thread_count);
				
				if( !item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR") ) {
					// Polls every 100 ms until a slot is free, so checkStatus still runs while all
					// thread_count transfers are busy.
					while( true ) {
						synchronized(thisObj) {
							if( this.threads_active < thread_count ) {
								break;
							}
							thisObj.wait(100);
						}
						item.put("last_error", "NONE");
						Start.checkStatus(tracker, this);
					}
					lastItem = item;
					transfer_item(item, thread_count, 2, x);
				} else {
					skipItem(2, x);
				}
				Start.checkStatus(tracker, this);
			}
			// Wait for running transfers to finish
			while( this.threads_active > 0 ) {
				synchronized(thisObj) {
					if( this.threads_active <= 0 )
						break;
					thisObj.wait(100);
				}
				Start.checkStatus(tracker, this);
			}
			// Closes and clears both connections, so the reverse pass hands null connections to
			// its first CopyTask.
			if( cDest != null ) {
				try{cDest.close();}catch(Exception ee){msg(ee);}
				try{cDest.logout();}catch(Exception ee){msg(ee);}
				cDest = null;
			}
			if( cSource != null ) {
				try{cSource.close();}catch(Exception e){msg(e);}
				try{cSource.logout();}catch(Exception e){msg(e);}
				cSource = null;
				lastSourceUrl = null;
			}
			// Process source folders in reverse order
			for(int x=items.size()-1; x>=0; x--) {
				Start.checkStatus(tracker, this);
				// Maps the descending x to an ascending progress index: with 5 items, x=4 gives 0
				// and x=0 gives 4.
				int reverseIndex = ((items.size()-1) - x);
				if( finishedBefore(3, reverseIndex) )
					continue;
				
				// Ends the previous reverse index on every iteration but the first; the last one
				// is ended after the loop.
				if( x < items.size()-1 )
					endItem((3), reverseIndex-1); // End previous.
				Properties item = ((Properties)items.elementAt(x));
				if( !item.containsKey("last_error") )
					item.put("last_error", "NONE");
				lastItem = item;
				if( !item.containsKey("source_move_item") )
					continue;
				Properties sourceItem = (Properties)item.get("source_move_item");
				if( sourceItem != null ) {
					// Only source entries that match sourceFilter and are of type DIR are
					// transferred here; others just drain the log.
					if( Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), sourceItem, info)), Common.url_decode(sourceItem.getProperty("url")), false, 0) ) {
						if( sourceItem.getProperty("the_file_type", sourceItem.getProperty("type", "FILE")).equalsIgnoreCase("DIR") ) {
							Start.checkStatus(tracker, thisObj);
							CopyTask ct = new CopyTask(prefs, items, info, threads);
							ct.cDest = cDest;
							ct.cSource = cSource;
							ct.lastSourceUrl = lastSourceUrl;
							ct.d = d;
							ct.tracker = tracker;
							ct.activity = activity;
							ct.pools = pools;
							if( prefs.getProperty("exclude_item", "false").equals("true") )
								ct.newItems = this.newList();
							ct.parentObj = parentObj;
							boolean ok = ct.doTransfer(sourceItem.getProperty("url"), item, true, prefs.getProperty("preserveModifiedDate", "true").equals("true"), 0, 0);
							addStat(item, ok);
							log(ok, ok+"", item);
							if( ct.cDest != null )
								cDest = ct.cDest;
							if( ct.cSource != null ) {
								cSource = ct.cSource;
								lastSourceUrl = ct.lastSourceUrl;
							}
						}
					}
				}
				drainLog();
			}
			if( items.size() > 0 )
				endItem((3), items.size()-1); // End last.
		}catch(Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// Records the item in progress when the failure happened, unless it is already listed.
			if( !inList(newItems, lastItem) )
				newItems.addElement(lastItem);
		} finally {
			// After a normal run both references are already null, so this closes only on the
			// exception path.
			if( cDest != null ) {
				try{cDest.close();}catch(Exception ee){msg(ee);}
				try{cDest.logout();}catch(Exception ee){msg(ee);}
			}
			if( cSource != null ) {
				try{cSource.close();}catch(Exception e){msg(e);}
				try{cSource.logout();}catch(Exception e){msg(e);}
			}
		}
	}
	/**
	 * Index -1 skips beginItem and endItem, and an item rejected by the filter goes to newItems
	 * instead of addOut.
	 */
	public void transfer_item(final Properties item, final int thread_count) throws Exception {
		transfer_item(item, thread_count, 0, -1);
	}
	public void transfer_item(final Properties item, final int thread_count, final int pass, final int index) throws Exception {
		final String url = item.getProperty("url");
    	// processed counts doTransfer calls that returned without throwing, whatever their result,
    	// so with process_first=true every item after the first completed one takes the else
    	// branch.
    	if( Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) && (processed==0 || prefs.getProperty("process_first", "false").equals("false")) ) {
    		synchronized(thisObj) {
    			// Counted before the worker starts so the throttle loop in run sees it at once.
    			threads_active++;
    		}
    		Runnable r = new Runnable() {
    			public void run() {
    				CopyTask ct = new CopyTask(prefs, items, info, threads);
    				boolean ok = false;
    				if( index >= 0 )
    					beginItem();
    				try {
    					Start.checkStatus(tracker, thisObj);
    					ct.cDest = cDest;
    					ct.cSource = cSource;
    					ct.lastSourceUrl = lastSourceUrl;
    					ct.d = d;
    					ct.tracker = tracker;
    					ct.activity = activity;
    					ct.pools = pools;
    					ct.newItems = newItems;
    					if( prefs.getProperty("exclude_item", "false").equals("true") )
    						ct.newItems = newList();
    					ct.parentObj = parentObj;
    					if( cDest != null )
    						ct.cDest = cDest;
    					ok = ct.doTransfer(url, item, true, prefs.getProperty("preserveModifiedDate", "true").equals("true"), 0, 0);
    					
    					synchronized(thisObj) {
    						processed++;
    					}

    					if( ct.cDest != null )
    						cDest = ct.cDest;
    					if( ct.cSource != null ) {
    						cSource = ct.cSource;
    						lastSourceUrl = ct.lastSourceUrl;
    					}
    				}catch(Exception e) {
    					error = e;
    					item.put("last_error", error + "");
    					msg(e);
    					log(false, e.toString(), null);
    					drainLog(true);
    					if( !inOut(item) )
    						addOut(item);
    					// Clears the shared cDest only if it is still this CopyTask's connection,
    					// so a connection set by another worker is kept.
    					if( ct.cDest != null ) {
    						try{ct.cDest.close();}catch(Exception ee){msg(ee);}
    						try{ct.cDest.logout();}catch(Exception ee){msg(ee);}
    						synchronized(thisObj) {
    							if( cDest == ct.cDest )
    								cDest = null;
    						}
    					}
    				} finally {
    					if( index >= 0 )
    						endItem((pass), index);
    					synchronized(thisObj) {
    						threads_active--;
    						// Wakes both the throttle loop and the final wait in run.
    						thisObj.notifyAll();
    					}
    				}
    				addStat(item, ok);
    				log(ok, ok+"", item);
    				if( ct.error != null )
    					error = ct.error;
    			}
    		};
    		// Runs on a worker only when more than one thread is allowed and process_first is off;
    		// otherwise it runs inline.
    		if( thread_count > 1 && prefs.getProperty("process_first", "false").equals("false") )
    			Worker.startWorker(r);
    		else
    			r.run();
    	}else {
    		if( index >= 0 ) {
    			beginItem();
    			addOut(item);
    			endItem((pass), index);
    		}else
    			this.newItems.addElement(item);
    	}
	}
}
