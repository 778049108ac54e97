package com.branevik.as2core.server;

/** Finds the agreement for a received pair of AS2 names. */
public interface PartnerDirectory {

	/** The station and partner, or null when the pair is not known. */
	Resolution resolve(String as2To, String as2From);
}
