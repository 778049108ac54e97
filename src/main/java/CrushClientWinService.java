/*
 * Runs the agent UI headless on its own thread, ties the process's life to the launcher, and parks
 * the main thread in an endless sleep loop.
 */
import com.branevik.client.AgentUI;
import com.branevik.client.Common;

public class CrushClientWinService {
	public static void main(final String args[]){
		System.setProperty("java.awt.headless", "true");

		Common.exit_when_launcher_stops();
		new Thread(new Runnable(){
			public void run(){
				AgentUI.main(args);
			}
		}).start();
		while(true){
			try{
				Thread.sleep(1000);
			}catch(InterruptedException e){
			}
		}
	}
}
