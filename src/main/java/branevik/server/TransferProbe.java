/*
 * Builds a snapshot of a session's running transfers by copying its upload and download handler
 * pools, then reading progress fields from each handler. A null session or pool gives an empty
 * result. Inactive handlers, handlers of other types, and handlers that throw while being read are
 * left out.
 */
package branevik.server;

import branevik.handlers.SessionCrush;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads live transfer progress directly from the transfer handlers that sit in a
 * session's upload and download pools while a transfer runs.
 */
public class TransferProbe {
	/**
	 * The key holds the probed handler itself, and a size of -1 means the size is unknown.
	 */
	public static class Transfer {
		public Object key;
		public String op = "";
		public boolean upload;
		public String path = "";
		public String name = "";
		public long loc;
		public long startLoc;
		public long size = -1;
		public long started;
		public boolean web;
	}

	public static List<Transfer> of(SessionCrush s) {
		ArrayList<Transfer> out = new ArrayList<Transfer>();
		if(s == null) {
			return(out);
		}
		add(out, s.stor_files_pool_used);
		add(out, s.retr_files_pool_used);
		return(out);
	}

	static void add(List<Transfer> out, Vector pool) {
		if(pool == null) {
			return;
		}
		Object[] handlers;
		// The pool is copied under its lock and probed afterwards, so the lock is not held while
		// handlers are read.
		synchronized(pool) {
			handlers = pool.toArray();
		}
		for(int x = 0; x < handlers.length; x++) {
			// Any failure while reading one handler drops only that transfer.
			try {
				Transfer t = probe(handlers[x]);
				if(t != null) {
					out.add(t);
				}
			} catch(Throwable t) {
			}
		}
	}

	static Transfer probe(Object o) {
		Transfer t = new Transfer();
		t.key = o;
		if(o instanceof STOR_handler) {
			STOR_handler stor = (STOR_handler) o;
			if(!stor.active2.getProperty("active", "").equals("true")) {
				return(null);
			}
			t.upload = true;
			t.op = stor.realAction != null && !stor.realAction.equals("") ? stor.realAction.toUpperCase() : "STOR";
			t.path = stor.the_dir == null ? "" : stor.the_dir;
			t.loc = stor.current_loc;
			t.startLoc = stor.monitor_start_loc;
			t.started = stor.monitor_started;
			t.size = stor.transfer_size > 0 ? stor.transfer_size : -1;
			t.web = stor.httpUpload;
		} else if(o instanceof RETR_handler) {
			RETR_handler retr = (RETR_handler) o;
			if(!retr.active2.getProperty("active", "").equals("true")) {
				return(null);
			}
			t.upload = false;
			t.op = retr.zipping ? "ZIP" : "RETR";
			t.path = retr.the_dir == null ? "" : retr.the_dir;
			t.loc = retr.current_loc;
			t.startLoc = retr.monitor_start_loc;
			t.started = retr.monitor_started;
			// The size comes from max_loc when positive, else from the item's size property. For
			// example, max_loc 0 with size "4096" gives 4096, and an unparsable size gives -1.
			long size = retr.max_loc;
			if(size <= 0 && retr.item != null) {
				try {
					size = Long.parseLong(retr.item.getProperty("size", "-1"));
				} catch(Exception e) {
					size = -1;
				}
			}
			t.size = size > 0 ? size : -1;
			t.web = retr.httpDownload;
		} else {
			return(null);
		}
		// the name is the last part of the path
		String p = t.path;
		// For example, "/a/b/" becomes "b". A path with no slash is kept whole, because
		// lastIndexOf returns -1.
		if(p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		t.name = p.substring(p.lastIndexOf('/') + 1);
		if(t.started <= 0) {
			t.started = System.currentTimeMillis();
		}
		return(t);
	}
}
