/*
 * Checks Anonymizer on a three-line log file and on single lines. file() copies the log to out
 * with users, addresses, paths, file names, mails, hosts and ids replaced by numbered
 * placeholders. It records each mapping in the shared AiCleaner.Names and adds to the line and
 * per-kind tallies in Counts. key() prints that table and AiCleaner.restore uses it to give the
 * exact input back. rules() builds the rules from form settings and a flag, and with the flag
 * false only secrets are replaced.
 */
package branevik.troubleshoot;

import static org.junit.jupiter.api.Assertions.*;

import branevik.ai.AiCleaner;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A log anonymized for support: names and addresses become placeholders the key explains, secrets go. */
public class AnonymizerTest {

	@TempDir
	File dir;

	@Test
	public void aLogIsAnonymizedAndTheKeyGivesItBack() throws Exception {
		String log = "01/15/2025 10:00:00 AM|[HTTPS:12_34:alice:10.9.8.7] USER alice\r\n"
				+ "01/15/2025 10:00:01 AM|alice uploaded /data/alice/q3.pdf from 10.9.8.7 for bob@partner.com on files.partner.com\r\n"
				+ "01/15/2025 10:00:02 AM|Session 550e8400-e29b-41d4-a716-446655440000 of alice ended\r\n";
		File in = new File(dir, "server.log"), out = new File(dir, "out.log");
		Files.write(in.toPath(), log.getBytes("UTF8"));
		AiCleaner.Rules rules = Anonymizer.rules(new Properties(), true);
		AiCleaner.Names names = new AiCleaner.Names();
		Anonymizer.Counts counts = new Anonymizer.Counts();
		Anonymizer.file(in, out, 0, rules, names, counts);
		String text = new String(Files.readAllBytes(out.toPath()), "UTF8");

		assertEquals("01/15/2025 10:00:00 AM|[HTTPS:12_34:[user_1]:[ip_1]] USER [user_1]\r\n"
				+ "01/15/2025 10:00:01 AM|[user_1] uploaded [path_1]/[file_1].pdf from [ip_1] for [email_1] on [host_1]\r\n"
				+ "01/15/2025 10:00:02 AM|Session [id_1] of [user_1] ended\r\n", text);
		assertEquals(3, counts.lines);
		// The ip tally counts replacements, not distinct values: one address seen twice gives "2".
		assertEquals("2", counts.counts.getProperty("ip"));
		String key = Anonymizer.key(names);
		// Each key line is placeholder, tab, original text, CRLF.
		assertTrue(key.contains("[user_1]\talice\r\n") && key.contains("[path_1]\t/data/alice\r\n"), key);
		// Restoring with the same Names gives back the input exactly, CRLF line ends included.
		assertEquals(log, AiCleaner.restore(text, names));
	}

	@Test
	public void theFormPicksTheKindsAndSecretsAlwaysGo() throws Exception {
		Properties form = new Properties();
		form.put("ips", "false");
		form.put("keep", "partner.com, x");
		form.put("words", "Project Blue");
		String line = "login of carol@partner.com from 10.1.2.3 to partner.com for Project Blue, password=Hunter2";
		assertEquals("login of [email_1] from 10.1.2.3 to partner.com for [word_1], password=[secret]",
				Anonymizer.line(line, Anonymizer.rules(form, true), new AiCleaner.Names(), new Anonymizer.Counts()));
		// with names off only the secrets go
		assertEquals("login of carol@partner.com from 10.1.2.3 to partner.com for Project Blue, password=[secret]",
				Anonymizer.line(line, Anonymizer.rules(form, false), new AiCleaner.Names(), new Anonymizer.Counts()));
	}
}
