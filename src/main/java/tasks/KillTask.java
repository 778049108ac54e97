package tasks;

import java.util.Properties;
import java.util.Vector;

/** Ends the run here: the job is cancelled, and no further task of it starts. */
public class KillTask extends Task {

	public KillTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		msg("Kill: ending the job here with " + items.size() + " items.");
		newItems.addAll(items);
		if (tracker == null)
			return;
		tracker.put("status", "cancelled");
		try {
			if (parentObj != null)
				parentObj.flushTrackerToDisk(tracker);
		} catch (Exception e) {
			msg(e);
		}
	}
}
