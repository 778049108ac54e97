/*
 * Walks the job items and, for those whose URL passes the sourceFilter and uses the file protocol,
 * asks the previewMake bridge call to build a preview. The returned metadata is merged into the
 * item, and the item is logged and counted. On success the whole input list becomes the output; on
 * error the last item is re-added.
 */
package tasks;

import com.branevik.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class PreviewTask extends Task {
	public PreviewTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}
	
	public Task go(){
		run();
		return null;
	}

	public void run(){
		try{
			for(int x=0; x<items.size(); x++){
				QualaLor.Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				// Kept so the error handler can put it back into newItems.
				lastItem = item;
				String url = item.getProperty("url");
				
				// The filter and the URL are both URL-decoded, and variables in the filter are
				// filled from this item.
				if(com.branevik.client.Common.do_search(com.branevik.client.Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), com.branevik.client.Common.url_decode(url), false, 0)==false){
					// Do nothing, file must be skipped due to filter.
				}else{
					QualaLor.Start.checkStatus(tracker, this);
					
					msg("Checking URL for FILE preview:"+new VRL(url).getProtocol()+": "+new VRL(url).safe());
					if(new VRL(url).getProtocol().equalsIgnoreCase("file")){
						QualaLor.Start.checkStatus(tracker, this);
						Properties metainfo = (Properties)Bridge.call("previewMake", new Class[]{Properties.class}, item);
						if(metainfo!=null){
							msg("Preview generation complete with preview worker "+metainfo.getProperty("preview_worker", "")+": "+new VRL(url).safe());
							metainfo.remove("preview_worker");
							// The item's own values win on shared keys, since they overwrite
							// metainfo before metainfo is copied back into the item.
							metainfo.putAll(item);
							item.putAll(metainfo);
							log(true, "true", item);
						}else{
							msg("No preview worker is enabled for this kind of file: "+new VRL(url).safe());
						}
						
						addStat(item, true);
						// This stops after the first file URL, even when no preview worker handled
						// it.
						if(prefs.getProperty("process_first", "false").equals("true"))
							break;
					}
				}
		   }
		   newItems = items;
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if(!inList(newItems, lastItem)){
				newItems.addElement(lastItem);
			}
		}
	}
}
