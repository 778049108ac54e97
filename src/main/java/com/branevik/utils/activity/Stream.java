package com.branevik.utils.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A named stream plus the columns that stream uses. */
public final class Stream {
	public final int code;
	public final String name;
	/** ALL columns this stream uses, common ones first (includes siemOnly) */
	public final List<Col> cols;
	/** the columns that are stored — siemOnly columns are excluded */
	public final List<Col> stored;
	/**
	 * Indexed by column code, so every column code must lie in 0..255 or the constructor throws.
	 */
	final boolean[] has = new boolean[256];

	Stream(int code, String name, List<Col> cols) {
		this.code = code;
		this.name = name;
		this.cols = Collections.unmodifiableList(cols);
		List<Col> s = new ArrayList<Col>();
		for (Col c : cols) {
			has[c.code] = true;
			if (!c.siemOnly)
				s.add(c);
		}
		// stored keeps the same order as cols.
		this.stored = Collections.unmodifiableList(s);
	}

	public boolean has(Col c) {
		// A null or out-of-range column gives false instead of throwing.
		return c != null && c.code >= 0 && c.code < 256 && has[c.code];
	}

	public Col col(String name) {
		// Linear search over this stream's own columns only. A name that Schema knows but this
		// stream does not use gives null.
		for (Col c : cols)
			if (c.name.equals(name))
				return c;
		return null;
	}

	/** Snapshot streams are the ones named snap_*. */
	public boolean isSnapshot() {
		// Relies on the name prefix, so any new snapshot stream must be named snap_ followed by
		// its name.
		return name.startsWith("snap_");
	}

	@Override
	public String toString() {
		return name;
	}
}
