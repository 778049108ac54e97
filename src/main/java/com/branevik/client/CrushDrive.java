package com.branevik.client;

import com.branevik.drive.Drive;
import com.branevik.drive.DriveConfig;
import com.branevik.drive.DriveLog;

import java.util.Properties;

/**
 * The drive program: the server's files as a local volume (com.branevik.drive). Its settings are
 * prefs.XML in its folder (the first argument, else the current folder): base_url, username,
 * password and the drive_ settings DriveConfig reads. main returns once the drive is up; the drive
 * is disconnected when its volume asks to be unmounted or the process ends.
 */
public class CrushDrive {
	public static Drive drive = null;

	public static void main(String[] args) {
		String base = args.length > 0 ? args[0] : "./";
		if (!base.endsWith("/") && !base.endsWith("\\"))
			base += "/";
		Object o = Common.readXMLObject(base + "prefs.XML");
		Properties prefs = o instanceof Properties ? (Properties) o : new Properties();
		DriveConfig cfg = DriveConfig.fromPrefs(prefs, base);
		cfg.username = prefs.getProperty("username", "");
		cfg.password = prefs.getProperty("password", "");
		final Drive d = new Drive(cfg, DriveLog.CONSOLE);
		try {
			d.connect();
			d.mount();
		} catch (Exception e) {
			DriveLog.CONSOLE.info("The drive could not start: " + e.getMessage());
			d.disconnect(0);
			return;
		}
		drive = d;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> d.disconnect(30000)));
		Thread watch = new Thread(() -> {
			try {
				while (d.mounted() && !d.unmountAsks())
					Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			DriveLog.CONSOLE.info(d.disconnect(30000));
		}, "CrushMFTDrive watch");
		watch.setDaemon(true);
		watch.start();
	}
}
