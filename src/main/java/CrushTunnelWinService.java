/*
 * Runs the tunnel headless on its own thread, exits along with the launcher, and keeps the main
 * thread alive in a sleep loop.
 */
import com.branevik.client.Common;
import com.branevik.tunnel2.Tunnel2;

public class CrushTunnelWinService {

	public static void main(final String[] args) {
		System.setProperty("java.awt.headless", "true");

		Common.exit_when_launcher_stops();

		new Thread(new Runnable() {
			public void run() {
				Tunnel2.main(args);
			}
		}).start();
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
		}
	}
}
