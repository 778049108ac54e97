package tasks;

import QualaLor.Start;

import java.util.Properties;
import java.util.Vector;

/**
 * A pause point: the run is paused here, and goes on with the same items once it is resumed (or
 * ends here when it is cancelled instead).
 */
public class BreakpointTask extends Task {

	public BreakpointTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		try {
			msg("Breakpoint reached with " + items.size() + " items: the job is paused until it is resumed.");
			if (tracker != null) {
				tracker.put("status", "paused");
				if (parentObj != null)
					parentObj.flushTrackerToDisk(tracker);
				// Waits while paused; a cancel throws.
				Start.checkStatus(tracker, this);
			}
			newItems.addAll(items);
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			newItems.addAll(items);
		}
	}
}
