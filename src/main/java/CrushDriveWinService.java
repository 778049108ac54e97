/*
 * Starts the drive client on the main thread, exits along with the launcher, and keeps the process
 * alive in a sleep loop after the client's main returns.
 */
import com.branevik.client.Common;
import com.branevik.client.CrushDrive;

public class CrushDriveWinService {
	public static void main(String args[]){
		Common.exit_when_launcher_stops();
		CrushDrive.main(args);
		while(true){
			try{
				Thread.sleep(1000);
			}catch(InterruptedException e){
			}
		}
	}
}
