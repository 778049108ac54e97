package com.branevik.as2core.crypto;

import java.util.Locale;

/**
 * Which algorithm strengths a partner agreement accepts on the way in: {@link #MODERN} only modern ones,
 * {@link #COMPAT} modern and compat, {@link #LEGACY} everything.
 */
public enum CryptoPolicy {
	MODERN, COMPAT, LEGACY;

	/** Parses "modern", "compat" or "legacy", in any case. */
	public static CryptoPolicy parse(String s) {
		if (s != null) {
			for (CryptoPolicy p : values()) {
				if (p.name().equals(s.trim().toUpperCase(Locale.ROOT))) return p;
			}
		}
		throw new IllegalArgumentException("a crypto policy is modern, compat or legacy: " + s);
	}

	/** True when an algorithm of this strength is accepted. */
	public boolean receives(Strength s) {
		// Both enums are ordered strongest first, so a policy takes its own class and every
		// stronger one.
		return s.ordinal() <= ordinal();
	}
}
