package branevik.handlers;

import java.util.Properties;

/**
 * The quota figures kept in memory for folders whose quota is counted by the server: the bytes
 * (memoryQuota), the files (memoryQuota_count) and when they were counted (memoryQuota_time),
 * each by the folder's key. A new JVM of the server takes them over (JavaHandover).
 */
public class QuotaWorker {
	public static Properties memoryQuota = new Properties();
	public static Properties memoryQuota_count = new Properties();
	public static Properties memoryQuota_time = new Properties();
}
