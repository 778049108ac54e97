/*
 * Tests the rules that small helpers keep. AlertTools remembers the last health state per key and
 * alerts only on a change. DesEncrypter.isHashed tells one-way password forms from reversible
 * ones. MalwareScanning.outcome feeds the counts and names that the scanStatus command reports.
 * SearchIndex reacts to a rename too large for the catalog to move.
 */
package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.scan.ScanTicket;
import com.branevik.client.scan.ScanVerdict;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules the small handlers keep for their callers: health states, stored password forms, scan outcomes. */
public class AdminHandlersTest {

	@Test
	public void aHealthStateAlertsOnlyWhenItChanges() {
		// a node first seen up records OK quietly; down alerts once; back up alerts once
		assertFalse(AlertTools.healthStateChanged("cluster_node:n1", "OK"));
		// A change from the remembered state alerts, and repeating that same state does not.
		assertTrue(AlertTools.healthStateChanged("cluster_node:n1", "IMPAIRED"));
		assertFalse(AlertTools.healthStateChanged("cluster_node:n1", "IMPAIRED"));
		assertTrue(AlertTools.healthStateChanged("cluster_node:n1", "OK"));
		// Keys are tracked apart, and a new key first seen as IMPAIRED alerts at once.
		assertTrue(AlertTools.healthStateChanged("cluster_node:n2", "IMPAIRED"));
	}

	@Test
	public void onlyOneWayPasswordsCountAsHashed() {
		Common common = new Common();
		// The empty third argument is passed as the salt.
		assertTrue(DesEncrypter.isHashed(common.encode_pass("secret", "SHA256", "")));
		assertTrue(DesEncrypter.isHashed(common.encode_pass("secret", "PBKDF2SHA256:1000", "")));
		assertFalse(DesEncrypter.isHashed(common.encode_pass("secret", "DES", "")));
		assertFalse(DesEncrypter.isHashed("plain:text"));
		// An empty string is not taken as a hash.
		assertFalse(DesEncrypter.isHashed(""));
	}

	@Test
	public void aRefusedScanIsCountedAndShownInScanStatus() {
		Properties ctx = new Properties();
		ctx.put("path", "/partner/cid1");
		ScanTicket t = new ScanTicket();
		t.setVerdict(ScanVerdict.infected("clamd", "Eicar-Test-Signature", ""));
		t.scanned_bytes = 68;
		// Records one refused scan of 68 bytes at the path in ctx.
		MalwareScanning.outcome(t, ctx, false, 5, null, null);
		JSONObject o = (JSONObject) JSONValue.parse(ScanCommands.run("scanStatus", new Properties(), "(CONNECT)", "admin"));
		assertEquals(Boolean.TRUE, o.get("ok"));
		java.util.Map counts = (java.util.Map) o.get("counts");
		// Uses at least one rather than exactly one, so the check holds whatever else has been
		// counted before.
		assertTrue(Long.parseLong(counts.get("rejected").toString()) >= 1, o.toJSONString());
		// The signature name from the verdict shows up in the status JSON.
		assertTrue(o.toJSONString().indexOf("Eicar-Test-Signature") > 0, o.toJSONString());
	}

	/** A rename with more entries below it than the catalog moves keeps only the top ones, and its location wakes the timer's index walk. */
	@Test
	public void aRenameTooLargeToMoveWakesTheIndexWalk(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception {
		// Turns indexing on for admin; the finally block removes the setting again.
		branevik.server.ServerStatus.server_settings.put("search_index_usernames", "admin");
		// Sets the index's static state by hand: the current what() counts as walked, the catalog
		// lives in the temp folder, and the check time is now.
		SearchIndex.walked = SearchIndex.what();
		SearchIndex.catalog = new SearchCatalog(dir, "w1", SearchIndex.LOG);
		SearchIndex.catalogChecked = System.currentTimeMillis();
		try {
			// With a limit of 1, renaming a folder that holds three entries is too large to move.
			SearchIndex.catalog.maxRename = 1;
			SearchCatalog.Location l = SearchIndex.catalog.location("file:/big/");
			SearchCatalog.Location.Builder walk = l.startWalk();
			for (int x = 0; x < 3; x++)
				walk.add(new SearchCatalog.Item("/a/f" + x, "FILE", 1, 0, ""));
			walk.finish();
			// After a full walk, no new walk is wanted.
			assertFalse(SearchIndex.wantsWalkNow());
			l.rename("/a/", "/b/");
			assertTrue(l.needsWalk() && SearchIndex.wantsWalkNow());
		} finally {
			// Closes the index so the static catalog does not carry into other tests.
			SearchIndex.close();
			branevik.server.ServerStatus.server_settings.remove("search_index_usernames");
		}
	}
}
