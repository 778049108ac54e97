package com.branevik.client.scan;

/**
 * What an engine concluded about one stream. The kind is one of the fixed
 * words below; threat and detail are free text. A clean verdict can carry
 * a replacement: a file the scanner changed.
 */
public class ScanVerdict {
	public static final String CLEAN = "clean";
	public static final String INFECTED = "infected";
	public static final String NOT_SCANNABLE = "not_scannable";
	public static final String MODIFIED = "modified";
	public static final String OVERSIZE = "oversize";
	public static final String ERROR = "error";
	public static final String BLOCKED = "blocked";

	/**
	 * Compared with equals against the constants above. isClean is true only for CLEAN.
	 */
	public final String kind;
	public final String threat;
	public final String engine;
	public final String detail;
	/** extra free text shown after the verdict */
	public String note = "";

	public ScanVerdict note(String note) {
		this.note = (note == null ? "" : note);
		return this;
	}

	/** the scanner changed the file: the spool to land instead of what was uploaded */
	public transient Spool replacement = null;

	public ScanVerdict replacement(Spool s) {
		this.replacement = s;
		return this;
	}

	/**
	 * A null threat, engine or detail becomes "", so toString and userMessage never meet null.
	 * kind is stored as given.
	 */
	public ScanVerdict(String kind, String threat, String engine, String detail) {
		this.kind = kind;
		this.threat = (threat == null ? "" : threat);
		this.engine = (engine == null ? "" : engine);
		this.detail = (detail == null ? "" : detail);
	}

	public static ScanVerdict clean(String engine) {
		return new ScanVerdict(CLEAN, "", engine, "");
	}

	public static ScanVerdict infected(String engine, String threat, String detail) {
		// A blank threat becomes "unnamed threat", so the client message always names something.
		// The name is stored trimmed.
		if (threat == null || threat.trim().equals(""))
			threat = "unnamed threat";
		return new ScanVerdict(INFECTED, threat.trim(), engine, detail);
	}

	public static ScanVerdict error(String engine, String detail) {
		return new ScanVerdict(ERROR, "", engine, detail);
	}

	public boolean isClean() {
		return this.kind.equals(CLEAN);
	}

	/** The message for the client. */
	public String userMessage() {
		if (this.kind.equals(INFECTED))
			return "Rejected: malware found (" + this.threat + ")";
		if (this.kind.equals(NOT_SCANNABLE))
			return "Rejected: the file could not be scanned for malware" + (this.detail.equals("") ? "" : " (" + this.detail + ")");
		if (this.kind.equals(MODIFIED))
			return "Rejected: the malware scanner changed the file";
		if (this.kind.equals(OVERSIZE))
			return "Rejected: larger than the malware scanning limit";
		// The detail is left out of the client message; it appears in toString.
		if (this.kind.equals(ERROR))
			return "Upload not accepted: malware scanner unavailable";
		if (this.kind.equals(BLOCKED))
			return "Rejected by the malware scanning's content rules: " + this.detail;
		// CLEAN and any kind not listed above give "Accepted".
		return "Accepted";
	}

	@Override
	public String toString() {
		// Empty parts are left out, e.g. "infected:Eicar engine=icap1 (ICAP 200 OK)".
		return this.kind + (this.threat.equals("") ? "" : ":" + this.threat) + (this.engine.equals("") ? "" : " engine=" + this.engine) + (this.detail.equals("") ? "" : " (" + this.detail + ")") + (this.note.equals("") ? "" : " [" + this.note + "]");
	}
}
