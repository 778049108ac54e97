/*
 * Starts or resumes a Glacier inventory retrieval for the vault named by the url pref, and once
 * the job succeeds it rebuilds the vault's archive list as entries on the client. The job id is
 * kept in the tracker under "amazon_job_id" and flushed to disk, so a later run reuses it instead
 * of creating a new job. When wait_till_complete is "true", a worker thread polls the job status
 * while run waits on is_running; otherwise the status is checked once. processInventory downloads
 * the inventory JSON and makes a folder or records a file for each archive, adding created files
 * to newItems.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.GlacierClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class GlacierTask extends Task {

	/**
	 * The anonymous Runnable uses this reference to reach the task for checkStatus, for error and
	 * as the lock object.
	 */
	GlacierTask thisObj = this;
	/**
	 * The flag is volatile so the wait loop in run sees the worker thread clear it.
	 */
	volatile boolean is_running = false;

	public GlacierTask(Properties prefs, Vector items, Properties info, Vector track_forward) {
		super(prefs, items, info, track_forward);
	}

	/**
	 * Runs the task on the calling thread and always returns null.
	 */
	public Task go() {
		run();
		return null;
	}

	public void run() {
		Properties fake_item = null;
		Properties item = null;

		try{
			// With no items, a placeholder supplies the url variables; it is not added to items.
			if (this.items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				item = fake_item;
			} else {
				item = (Properties) this.items.get(0);
			}

			VRL vrl = new VRL(replace_vars_path(prefs.getProperty("url"), item, this.info));
			msg("Glacier : " + vrl.safe());

			
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, this.prefs.getProperty("name", ""));
			setClientConfig(prefs, c, vrl);
			// Any client other than a Glacier client ends the run with an error recorded.
			if (!(c instanceof GlacierClient)) {
				throw new Exception("The url must point to an Amazone Glacier location!");
			}
			c.login(vrl.getUsername(), vrl.getPassword(), "GlacierTask");
			c.list(vrl.getPath(), new Vector());

			String vaultName = ((GlacierClient) c).getVaultName();
			// A new job is created only when the tracker holds no id; an empty string counts as no
			// id.
			if (this.tracker.getProperty("amazon_job_id", "").equals("")) {
				String job_id = ((GlacierClient) c).createGetInventoryJob();
				msg("Created Amazone Job! The job Id : " + job_id);
				this.tracker.put("amazon_job_id", job_id);
				// The tracker is flushed right away so that a restarted run finds the job id and
				// does not start a second job.
				parentObj.flushTrackerToDisk(this.tracker);
				this.info.put("amazon_job_id", job_id);
			}

			if (prefs.getProperty("wait_till_complete", "false").equals("true")) {
				is_running = true;
				Runnable r = new Runnable() {
					public void run() {
						try{
							String status = ((GlacierClient) c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
							msg("JOB STATUS : " + status.toUpperCase() + " id : " + tracker.getProperty("amazon_job_id", ""));
							tracker.put("amazon_job_satus", status);
							info.put("amazon_job_satus", status);
							if (status.equals("Succeeded")) {
								processInventory(c, vaultName);
							}
							// min counts 100 ms sleeps. At 600, roughly sixty seconds, the status
							// is fetched again and the count restarts.
							int min = 0;
							// Only "Succeeded" or "Failed" ends the loop; any other status keeps
							// polling, with a status check on every pass.
							while (!status.equals("Succeeded") && !status.equals("Failed")) {
								Start.checkStatus(tracker, thisObj);
								if (min == 600) {
									status = ((GlacierClient) c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
									msg("JOB STATUS : " + status.toUpperCase() + " id : " + tracker.getProperty("amazon_job_id", ""));
									tracker.put("amazon_job_satus", status);
									info.put("amazon_job_satus", status);

									if (status.equals("Succeeded")) {
										processInventory(c, vaultName);
									}
									min = 0;
								}
								Thread.sleep(100);
								min++;
							}
						}catch(Exception e){
							// Errors in the worker thread are stored on the task, because run's
							// own catch cannot see them.
							thisObj.error = e;
							msg(e);
							log(false, e.toString(), null);
							drainLog();
						}finally{
							// The flag is cleared in finally so the wait loop in run exits even
							// when the worker fails.
							synchronized(thisObj){
								is_running = false;
							}
						}
					}
				};
				Worker.startWorker(r);
				// The calling thread waits here, checking status every 100 ms, until the worker
				// clears is_running.
				while(is_running){
					Start.checkStatus(tracker, this);
					Thread.sleep(100);
				}
			} else {
				// Without waiting, the status is read once, and the inventory is processed only if
				// the job has already succeeded.
				String status = ((GlacierClient) c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
				msg("JOB STATUS : " + status.toUpperCase() + " id : " + tracker.getProperty("amazon_job_id", ""));
				tracker.put("amazon_job_satus", status);
				info.put("amazon_job_satus", status);

				if (status.equals("Succeeded")) {
					processInventory(c, vaultName);
				}
			}
		}catch(Exception e){
			this.error =e;
			drainLog(true);
			msg(e);
            log(false, e.toString(), null);
		}

		if (fake_item != null) {
			newItems.remove(fake_item);
		}

	}

	/**
	 * Downloads the inventory for the tracker's job id and keeps the raw text in both tracker and
	 * info. It then walks the ArchiveList array; a missing or non-array ArchiveList, or a
	 * non-object entry, is skipped.
	 */
	private void processInventory(GenericClient c, String vaultName) throws Exception{
		msg("Download inventory and process it.");
		String result = ((GlacierClient) c).downloadInventory(tracker.getProperty("amazon_job_id", ""));
		tracker.put("amazon_inventory_result", result);
		info.put("amazon_inventory_result", result);
		msg("Download Success!");
		JSONObject jo2 = (JSONObject) JSONValue.parse(result);

		Object obj = jo2.get("ArchiveList");
		if (obj instanceof JSONArray) {
			JSONArray ja = (JSONArray) obj;
			for (int xxx = 0; xxx < ja.size(); xxx++) {
				Object obj2 = ja.get(xxx);
				if (obj2 instanceof JSONObject) {

					try{
						Properties arv_item = new Properties();
						JSONObject jo = (JSONObject) obj2;
						// Each key is the entry text before its first "="; its value is then read
						// with that key and trimmed. An entry "Size=1024" gives key "Size" and
						// value "1024".
						Object[] a = jo.entrySet().toArray();
						for (int i = 0; i < a.length; i++) {
							String key2 = a[i].toString().split("=")[0];
							arv_item.put(key2.trim(), ("" + jo.get(key2)).trim());
						}
						msg(arv_item.getProperty("ArchiveDescription"));
						String path = arv_item.getProperty("ArchiveDescription");
						// A description starting with "<m><v>" holds the path Base64-encoded
						// between <p> and </p>, decoded as UTF-8; any other description is used as
						// the path directly.
						if (arv_item.getProperty("ArchiveDescription").startsWith("<m><v>")) {
							String arvDesc = arv_item.getProperty("ArchiveDescription");
							String encrypted_path = arvDesc.substring(arvDesc.indexOf("<p>") + "<p>".length(), arvDesc.indexOf("</p>"));
							path = new String(Base64.decode(encrypted_path), "UTF8");
						}
						// The path is made absolute and prefixed with the vault name; vault "v1"
						// and path "docs/a.txt" give "/v1/docs/a.txt".
						if (!path.startsWith("/")) {
							path = "/" + path;
						}

						msg("path :" + "/" + vaultName + path);

						// A trailing slash marks a folder, which is only created; every other path
						// is recorded as an archive file.
						if (path.endsWith("/")) {
							c.makedirs("/" + vaultName + path);
							msg("Created folder : " + "/" + vaultName + path);
						} else {

							Properties p = new Properties();
							p.put("path", "/" + vaultName + path);
							p.put("archiveId", arv_item.get("ArchiveId"));
							p.put("size", arv_item.get("Size"));
							// The file record, holding the archive id and size, is written under
							// the directory named by the system property crushmft.glacier_root,
							// with "./glacier/" as the default.
							GlacierClient.writeFs(System.getProperty("crushmft.glacier_root", "./glacier/"), vaultName, null, "/" + path, p);

							// CreationDate is parsed with a literal T and Z and read as UTC, then
							// set as the file's modified time in milliseconds.
							SimpleDateFormat yyyyMMddtHHmmssSSS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
							yyyyMMddtHHmmssSSS.setTimeZone(TimeZone.getTimeZone("UTC"));
							c.mdtm("/" + vaultName + path, yyyyMMddtHHmmssSSS.parse(arv_item.getProperty("CreationDate")).getTime());
							Properties created_item = c.stat("/" + vaultName + path);
							msg("Created file : " + "/" + vaultName + path);
							// Only entries that stat finds after creation are added to newItems.
							if (created_item != null) {
								newItems.addElement(created_item);
							}
						}
					}catch(Exception e){
						// An error on one archive is logged, and the loop moves on to the next
						// archive.
						msg(e);
					}
				}
			}
		}
	}
}
