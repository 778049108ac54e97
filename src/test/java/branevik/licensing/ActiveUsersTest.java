package branevik.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ActiveUsersTest {

	@AfterEach
	void unlicensed() {
		Licensing.publish(Entitlements.unlicensed("no_license", Instant.now()));
	}

	/** In limited mode five users may sign in within 30 days: a sixth new one is refused, one already counted is
	 *  not, and a user unseen for 30 days no longer counts. The count survives a save and a new start. */
	@Test
	public void thirtyDayWindowAgainstTheLimit(@TempDir Path dir) {
		Instant now = Instant.parse("2026-06-01T12:00:00Z");
		Licensing.publish(Entitlements.limited("revoked", null, now));
		LicenseStore store = new LicenseStore(dir.toFile());
		ActiveUsers a = new ActiveUsers(store);
		a.signedIn("old", now.minus(Duration.ofDays(31)));
		for (int x = 1; x <= 5; x++) {
			assertTrue(a.allows("user" + x, now));
			a.signedIn("user" + x, now);
		}
		assertFalse(a.allows("user6", now));
		assertTrue(a.allows("USER3", now));
		a.save();
		assertEquals(5, new ActiveUsers(store).count(now));
		assertTrue(new ActiveUsers(store).allows("user6", now.plus(Duration.ofDays(31))));
	}
}
