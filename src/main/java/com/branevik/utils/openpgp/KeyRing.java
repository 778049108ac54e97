package com.branevik.utils.openpgp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPPublicKey;

/** One OpenPGP key ring, public or secret: its primary key and subkeys, as PgpKeys. */
public class KeyRing {

	final List<PgpKey> keys = new ArrayList<PgpKey>();

	public KeyRing(PGPKeyRing ring) {
		for (Iterator<PGPPublicKey> i = ring.getPublicKeys(); i.hasNext();)
			keys.add(new PgpKey(i.next()));
	}

	/** The primary key first, then the subkeys. */
	public List<PgpKey> keys() {
		return keys;
	}
}
