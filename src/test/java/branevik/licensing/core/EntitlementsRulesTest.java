/*
 * Checks how Entitlements.of turns an already verified License, a moment and optional date,
 * revocation, FIPS and note inputs into a state, a reason, features and limits. The helper license
 * builds each License straight from JSON text with a fixed Vouch, so only the payload fields vary
 * and no signature check runs. Each test changes one input at a time and judges the result at the
 * fixed NOW or a moment near a date boundary.
 */
package branevik.licensing.core;

import static org.junit.jupiter.api.Assertions.*;

import branevik.licensing.Entitlements;
import branevik.licensing.Entitlements.State;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The states Entitlements.of gives a license that verified (tests begin behind the gate: the License is built
 *  here, never verified or published). */
public class EntitlementsRulesTest {
	/**
	 * The moment most rules are judged at; the dates in each licence below are placed before or
	 * after it to pick a state.
	 */
	static final Instant NOW = Instant.parse("2026-06-01T12:00:00Z");

	/**
	 * paidThrough and expiresAt are left out of the JSON when null, so a licence without either
	 * field can be made; features is spliced in raw, so callers pass names already in quotes.
	 */
	static License license(String product, String edition, String type, String paidThrough, String expiresAt, String features) throws Exception {
		Map<String, Object> p = Json.object("{\"kind\":\"license\",\"license_id\":\"L-1\",\"serial\":3,\"product\":\"" + product + "\",\"edition\":\"" + edition
			+ "\",\"type\":\"" + type + "\",\"features\":[" + features + "],\"issued_at\":\"2026-01-01T00:00:00Z\""
			+ (paidThrough == null ? "" : ",\"paid_through\":\"" + paidThrough + "\"") + (expiresAt == null ? "" : ",\"expires_at\":\"" + expiresAt + "\"")
			+ ",\"updates_until\":\"2027-01-01\",\"limits\":{\"active_users\":50,\"project_hours\":0},\"binding\":{\"node_id\":\"n\",\"node_pin\":\"p\"}}");
		return new License(p, new Vouch("k", "AAAA", "2026-01-01/2030-01-01", "license", "crushmft-root-1", "AAAA"));
	}

	@Test
	public void paidThroughDecidesActiveExpiringUnpaid() throws Exception {
		License l = license("crushmft", "enterprise", "subscription", "2026-09-30", "2026-10-30T00:00:00Z", "\"cluster\",\"jobs\"");
		// By their use in these tests, the trailing arguments are a date reason, a revocation
		// reason, a FIPS flag and a note; with all of them empty the dates alone decide.
		Entitlements e = Entitlements.of(l, NOW, null, null, false, null);
		assertEquals(State.ACTIVE, e.state);
		assertTrue(e.has(Feature.CLUSTER) && e.isPaid() && e.servesUsers());
		assertEquals(50, e.limit(Limit.ACTIVE_USERS));
		// With paid_through 2026-09-30, 1 August already counts as EXPIRING while 31 July
		// 23:59:59, one second earlier, is still ACTIVE, so the boundary lies between these two
		// instants.
		assertEquals(State.EXPIRING, Entitlements.of(l, Instant.parse("2026-08-01T00:00:00Z"), null, null, false, null).state);
		assertEquals(State.ACTIVE, Entitlements.of(l, Instant.parse("2026-07-31T23:59:59Z"), null, null, false, null).state);
		// The day after paid_through, while expires_at 2026-10-30 is still ahead, the licence is
		// UNPAID rather than expired.
		assertEquals(State.UNPAID, Entitlements.of(l, Instant.parse("2026-10-01T00:00:00Z"), null, null, false, null).state);
		// the note of a license kept on a revoked key rides on an active state
		assertEquals("key_revoked", Entitlements.of(l, NOW, null, null, false, "key_revoked").reason);
	}

	/** Every cause of limited mode leaves the Free features and limits, and names itself. */
	@Test
	public void limitedModeHasFreeLimitsAndItsReason() throws Exception {
		License l = license("crushmft", "enterprise", "subscription", "2026-09-30", "2026-10-30T00:00:00Z", "\"cluster\",\"two_factor\"");
		// A revocation overrides dates that would give ACTIVE and drops the licence to LIMITED:
		// CLUSTER, granted by the licence, is gone, while TWO_FACTOR stays as a Free feature.
		Entitlements revoked = Entitlements.of(l, NOW, null, "revoked", false, null);
		assertEquals(State.LIMITED, revoked.state);
		assertEquals("revoked", revoked.reason);
		assertFalse(revoked.has(Feature.CLUSTER));
		assertTrue(revoked.has(Feature.TWO_FACTOR));
		assertEquals(Limit.ACTIVE_USERS.freeValue, revoked.limit(Limit.ACTIVE_USERS));
		assertEquals("fips_not_licensed", Entitlements.of(l, NOW, null, null, true, null).reason);
		assertEquals("expired", Entitlements.of(l, NOW, "expired", null, false, null).reason);
		License free = license("crushmft", "free", "subscription", null, "2026-05-01T00:00:00Z", "\"two_factor\"");
		// dateReason gives the reason the licence's own dates produce; a free edition whose
		// expires_at is a month before NOW yields free_expired.
		assertEquals("free_expired", Entitlements.of(free, NOW, free.dateReason(NOW, null), null, false, null).reason);
		License hours = license("crushmft", "business", "project_hours", null, "2027-01-01T00:00:00Z", "\"jobs\"");
		// A project_hours licence with an expiry still in the future falls to limited mode as
		// hours_used; the helper's limits give it project_hours 0.
		assertEquals("hours_used", Entitlements.of(hours, NOW, hours.dateReason(NOW, null), null, false, null).reason);
	}

	/** The Orchestrator runs only its own features and serves no users; no license serves none either. */
	@Test
	public void productAndNoLicenseDecideWhoIsServed() throws Exception {
		// The licence lists both jobs and cluster, yet only JOBS is granted, so the orchestrator
		// product keeps only the features that are its own.
		License o = license("crushmft_orchestrator", "orchestrator", "subscription", "2026-12-30", "2027-01-30T00:00:00Z", "\"jobs\",\"cluster\"");
		Entitlements e = Entitlements.of(o, NOW, null, null, false, null);
		assertTrue(e.has(Feature.JOBS));
		assertFalse(e.has(Feature.CLUSTER));
		assertFalse(e.servesUsers());
		Entitlements none = Entitlements.unlicensed("no_license", NOW);
		assertFalse(none.servesUsers());
		assertTrue(none.featureIds().isEmpty());
	}
}
