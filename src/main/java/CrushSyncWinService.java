/*
 * Starts the sync UI in daemon mode from "./", stops it from quitting, then refreshes its pong
 * timestamp every second forever.
 */
import com.branevik.client.Common;
import com.branevik.client.CrushSyncUI;

public class CrushSyncWinService {

	public static void main(String[] args) {
		Common.exit_when_launcher_stops();
		CrushSyncUI.main(new String[]{"./", "-d"});
		CrushSyncUI.ignore_quit = true;
		while (true) {
			try {
				Thread.sleep(1000);
				CrushSyncUI.pong = System.currentTimeMillis();
			} catch (InterruptedException e) {

			}
		}
	}
}
