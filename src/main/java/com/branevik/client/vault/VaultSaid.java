package com.branevik.client.vault;

/**
 * A vault failure as told to the operator: a code, the words, what to do
 * next, and the help page that explains it.
 */
@SuppressWarnings("serial")
public class VaultSaid extends Exception {
	/*** reach, setup, refused or wait */
	public final String code;
	/*** what the operator should do next */
	public final String next;
	public final String help;

	/**
	 * A null next or help becomes "", so words() can compare it safely.
	 */
	public VaultSaid(String code, String words, String next, String help) {
		super(words);
		this.code = code;
		this.next = (next == null) ? "" : next;
		this.help = (help == null) ? "" : help;
	}

	/**
	 * Each factory fixes the code and the matching help anchor.
	 */
	public static VaultSaid reach(String words, String next) {
		return new VaultSaid("reach", words, next, "Certificates-Vaults#when-a-look-fails");
	}

	public static VaultSaid setup(String words, String next) {
		return new VaultSaid("setup", words, next, "Certificates-Vaults#adding-a-vault");
	}

	public static VaultSaid refused(String words, String next) {
		return new VaultSaid("refused", words, next, "Certificates-Vaults#a-version-that-is-refused");
	}

	public static VaultSaid waiting(String words) {
		return new VaultSaid("wait", words, "CrushMFT looks again at the next check.", "Certificates-Vaults#what-happens-on-a-new-version");
	}

	/*** the message followed by what to do next */
	public String words() {
		// For example, "Denied." with next "Check the role." gives "Denied. Check the role."
		return getMessage() + (next.equals("") ? "" : " " + next);
	}
}
