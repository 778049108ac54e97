package com.branevik.as2core.crypto;

/**
 * The collision-strength class of an algorithm, strongest first: {@link #MODERN} (the SHA-2 family),
 * {@link #COMPAT} (SHA-1, still met in partner setups), {@link #LEGACY} (MD5 and the old ciphers).
 */
public enum Strength {
	MODERN, COMPAT, LEGACY
}
