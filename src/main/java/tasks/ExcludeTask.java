package tasks;

import QualaLor.Start;

import com.branevik.client.Common;

import java.util.Properties;
import java.util.Vector;

/** Drops the items that match sourceFilter and hands on the others. */
public class ExcludeTask extends Task {

	public ExcludeTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		try {
			int excluded = 0;
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// The same matching as the other tasks: filter and url are both decoded.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
					excluded++;
					if (debug)
						msg("Excluding:" + com.branevik.client.VRL.safe(item));
				} else {
					newItems.addElement(item);
				}
			}
			msg("Excluded " + excluded + " of " + items.size() + " items.");
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if (lastItem != null && !inList(newItems, lastItem))
				newItems.addElement(lastItem);
		}
	}
}
