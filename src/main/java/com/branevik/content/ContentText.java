/*
 * Extracts text from a byte array by testing its leading bytes in a fixed order. ZIP archives go
 * to office package readers and compound files to legacy Office or Outlook readers. PDF, RTF and
 * photo signatures have their own readers, and any other bytes that look like text are checked for
 * mail headers, then markup, then kept as plain text. Mail is flattened into subject, people, body
 * and attachment text, and each attachment passes back through the private read one level deeper
 * until Limits.depth stops it. Every public entry opens a Budget and closes it in finally, so all
 * nested reads of one call run inside it.
 */
package com.branevik.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Returns text from a file, recognised by its bytes and name. Containers inside containers are only read down to {@code Limits.depth}. {@code Result.kind} says what the reading was, {@code problem} the reason when nothing could be read. */
public final class ContentText {
	private ContentText() {
	}

	public record Limits(long maxBytes, int maxChars, int depth) {
		/**
		 * 50L << 20 is 52,428,800 bytes, 1 << 18 is 262,144 characters, and the depth is 2.
		 */
		public static final Limits DEFAULT = new Limits(50L << 20, 1 << 18, 2);
	}

	public record Result(String kind, String text, boolean cut, String problem) {
		static Result of(String kind, String text, int max) {
			String t = text == null ? "" : text.strip();
			// Text is stripped before the length test, so cut is true only when the stripped text
			// exceeds max. For example, max 5 and " abcdefg " gives "abcde" with cut true. Readers
			// are asked for max + 1 characters so that an overflow still reaches this test.
			return t.length() > max ? new Result(kind, t.substring(0, max), true, null) : new Result(kind, t, false, null);
		}

		static Result unreadable(String kind, String why) {
			// A null or blank reason becomes "unreadable", so an unreadable result always carries
			// a problem.
			return new Result(kind, "", false, why == null || why.isBlank() ? "unreadable" : why);
		}
	}

	private static final byte[] PDF = "%PDF-".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Matches a run of printable ASCII other than space and colon, directly followed by a colon at
	 * the very start, as a header field name would be.
	 */
	private static final Pattern FIRST_FIELD = Pattern.compile("\\A[!-9;-~]+:");
	private static final Pattern MAIL_FIELDS = Pattern.compile("(?im)^(?:from|to|subject|date|received|return-path|message-id|mime-version|delivered-to):");

	/** {@code file} opened, then {@link #read(byte[], String, Limits)}. */
	public static Result read(Path file, String name, Limits limits) throws IOException {
		long size = Files.size(file);
		// The size is tested before reading, so an oversized file is never loaded.
		if (size > limits.maxBytes()) {
			return new Result("too-large", "", false, "larger than " + limits.maxBytes() + " bytes");
		}
		byte[] b;
		try (InputStream in = Files.newInputStream(file)) {
			// An array cannot reach Integer.MAX_VALUE, hence the cap; readNBytes stops early at
			// end of file.
			b = in.readNBytes((int) Math.min(size, Integer.MAX_VALUE - 16));
		}
		return read(b, name, limits);
	}

	/** Text of {@code b}, which {@code name} only lends extension hints to. Content larger than {@code maxBytes} is reported as too large; content that cannot be read answers with a reason in {@code problem}. */
	public static Result read(byte[] b, String name, Limits limits) {
		Budget budget = Budget.open();
		try {
			// A null name becomes "" so later lower-casing and extension tests never see null;
			// level 0 marks the top document.
			return read(b, name == null ? "" : name, limits, 0);
		} finally {
			budget.close();
		}
	}

	private static Result read(byte[] b, String name, Limits limits, int level) {
		int max = Math.max(0, limits.maxChars());
		String lower = name.toLowerCase(Locale.ROOT);
		if (b.length == 0) {
			return Result.of("empty", "", max);
		} else if (b.length > limits.maxBytes()) {
			return new Result("too-large", "", false, "larger than " + limits.maxBytes() + " bytes");
		}
		try {
			// 'P','K' followed by 3 or 5 and then 4 or 6 covers the local file header and the
			// end-of-central-directory signatures.
			if (b.length > 3 && b[0] == 'P' && b[1] == 'K' && (b[2] == 3 || b[2] == 5) && (b[3] == 4 || b[3] == 6)) {
				return zip(b, max);
			} else if (CompoundFile.isCompound(b)) {
				return compound(b, lower, limits, level);
			} else if (PdfReader.indexOf(b, PDF, 0, Math.min(b.length, 1024)) >= 0) {
				try {
					return Result.of("pdf", PdfText.text(b, max + 1, 30_000L), max);
				} catch (IOException e) {
					return Result.unreadable("pdf", e.getMessage());
				}
			} else if (b.length > 5 && b[0] == '{' && b[1] == '\\' && b[2] == 'r' && b[3] == 't' && b[4] == 'f') {
				return Result.of("rtf", Rtf.text(b), max);
			} else if (PhotoMeta.isPhoto(b)) {
				StringBuilder sb = new StringBuilder();
				for (String v : PhotoMeta.read(b).values()) { sb.append(v).append('\n'); }
				return Result.of("photo", sb.toString(), max);
			} else if (!TextBytes.looksLikeText(b)) {
				return Result.of("binary", "", max);
			}
			// Mail detection decodes only the first 16 KiB.
			String head = TextBytes.decode(b, 0, Math.min(b.length, 16 * 1024));
			if (lower.endsWith(".eml") || looksLikeMail(head)) {
				try {
					MailMessage.Message m = MimeReader.read(b, new MimeLimits(Duration.ofSeconds(30)));
					StringBuilder sb = new StringBuilder();
					mail(m, sb, limits, level);
					return Result.of("email", sb.toString(), max);
				} catch (IOException e) {
					// A parse failure is final only for a .eml name; otherwise the bytes fall
					// through to be read as markup or text.
					if (lower.endsWith(".eml")) {
						return Result.unreadable("email", e.getMessage());
					}
				}
			}
			String text = TextBytes.decode(b);
			String start = text.stripLeading();
			// After leading whitespace, '<' means markup; it is HTML on a doctype, an html tag or
			// an .html/.htm name, and XML otherwise.
			if (start.startsWith("<")) {
				boolean html = start.regionMatches(true, 0, "<!doctype html", 0, 14) || start.regionMatches(true, 0, "<html", 0, 5) || lower.endsWith(".html") || lower.endsWith(".htm");
				return Result.of(html ? "html" : "xml", Markup.text(text, max + 1), max);
			}
			return Result.of("text", text.length() > max + 1 ? text.substring(0, max + 1) : text, max);
		} catch (Exception | StackOverflowError e) {
			return Result.unreadable("unreadable", e.getMessage());
		}
	}

	private static boolean looksLikeMail(String head) {
		// For example, "From: a\nSubject: b\n\nbody" counts two known fields before the blank line
		// and passes. "Note: hi\n\nFrom: x" counts none in its header block and fails.
		if (!FIRST_FIELD.matcher(head).lookingAt()) {
			return false;
		}
		String unix = head.replace("\r\n", "\n");
		int end = unix.indexOf("\n\n");
		String block = end < 0 ? unix : unix.substring(0, end);
		int fields = 0;
		Matcher m = MAIL_FIELDS.matcher(block);
		while (m.find())
			fields++;
		return fields >= 2;
	}

	private static Result zip(byte[] b, int max) {
		OoxmlPackage p;
		try {
			p = OoxmlPackage.read(b);
		} catch (OoxmlPackage.Unreadable e) {
			// an archive that is no office package still answers with its entry names
			List<String> names = OfficeText.zipNames(b, 1000);
			return names.isEmpty() ? Result.unreadable("zip", e.getMessage()) : Result.of("zip", String.join("\n", names), max);
		}
		String kind = OfficeText.kind(p);
		try {
			if ("docx".equals(kind)) {
				// The docx and xlsx readers take the raw bytes, while pptx and odf below take the
				// parsed package.
				return Result.of("docx", DocxReader.text(b, max + 1), max);
			} else if ("xlsx".equals(kind)) {
				return Result.of("xlsx", OfficeText.xlsx(b, max + 1), max);
			}
		} catch (DocxReader.Unreadable | XlsxReader.Unreadable e) {
			return Result.unreadable(kind, e.getMessage());
		}
		if ("pptx".equals(kind)) {
			return Result.of("pptx", OfficeText.pptx(p, max + 1), max);
		} else if ("odf".equals(kind)) {
			return Result.of("odf", OfficeText.odf(p, max + 1), max);
		}
		// A package of no known office kind answers with up to 1000 entry names.
		return Result.of("zip", String.join("\n", OfficeText.zipNames(b, 1000)), max);
	}

	private static Result compound(byte[] b, String lower, Limits limits, int level) throws IOException {
		CompoundFile cf = CompoundFile.read(b);
		// A root entry named "__PROPERTIES_VERSION1.0" marks an Outlook message, and legacy Office
		// detection is then skipped.
		boolean msg = cf.children(cf.root()).containsKey("__PROPERTIES_VERSION1.0");
		String office = msg ? null : LegacyOffice.kind(cf);
		if (office != null) {
			try {
				return Result.of(office, LegacyOffice.text(cf, office, limits.maxChars() + 1), limits.maxChars());
			} catch (IOException e) {
				return Result.unreadable(office, e.getMessage());
			}
		} else if (msg || lower.endsWith(".msg")) {
			MailMessage.Message m = MsgReader.read(b, new MimeLimits(Duration.ofSeconds(30)));
			StringBuilder sb = new StringBuilder();
			mail(m, sb, limits, level);
			return Result.of("msg", sb.toString(), limits.maxChars());
		}
		return Result.unreadable("compound", "a compound file that is not Word, Excel, PowerPoint or Outlook");
	}

	private static void mail(MailMessage.Message m, StringBuilder sb, Limits limits, int level) {
		int max = limits.maxChars() + 1;
		if (m.subject() != null) {
			sb.append(m.subject()).append('\n');
		}
		people(sb, m.from() == null ? List.of() : List.of(m.from()));
		people(sb, m.to());
		people(sb, m.cc());
		if (m.body() != null) {
			sb.append('\n').append(m.html() ? Markup.text(m.body(), max) : m.body()).append('\n');
		}
		for (MailMessage.Att a : m.atts()) {
			// Attachments stop once the text reaches the budget. A filename is added before the
			// depth test, so at the limit attachments are only named.
			if (sb.length() >= max) {
				return;
			} else if (a.filename() != null) {
				sb.append('\n').append(a.filename()).append('\n');
			}
			// With depth 2, a message's attachments are read at level 1 and theirs at level 2,
			// whose own attachments are only named.
			if (level >= limits.depth()) {
				continue;
			}
			try {
				if (a.nested() != null) {
					mail(a.nested().open(), sb, limits, level + 1);
				} else if (a.bytes() != null && !a.hidden()) {
					// The inner character limit is the room left in sb, so nested text cannot
					// outgrow the outer budget.
					Limits inner = new Limits(limits.maxBytes(), Math.max(0, max - sb.length()), limits.depth());
					Result r = read(a.bytes(), a.filename() == null ? "" : a.filename(), inner, level + 1);
					if (!r.text().isEmpty()) {
						sb.append(r.text()).append('\n');
					}
				}
			} catch (IOException | RuntimeException e) {
				// a part that will not open does not stop the rest
			}
		}
	}

	private static void people(StringBuilder sb, List<MailMessage.Person> list) {
		// Names and addresses of one list share a line, space-separated. An empty list adds no
		// line.
		for (MailMessage.Person p : list) {
			if (p.name() != null) {
				sb.append(p.name()).append(' ');
			}
			if (p.email() != null) {
				sb.append(p.email()).append(' ');
			}
		}
		if (!list.isEmpty()) {
			sb.append('\n');
		}
	}

	/** Document details of a PDF, or null when they cannot be read. */
	public static PdfText.Info pdfInfo(byte[] b) {
		Budget budget = Budget.open();
		try {
			return PdfText.info(b, 30_000L);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			budget.close();
		}
	}

	/** Metadata of a photo. */
	public static Map<String, String> photoMeta(byte[] b) {
		Budget budget = Budget.open();
		try {
			// The Budget is closed even when reading throws. Unlike pdfInfo, the exception is not
			// caught here.
			return PhotoMeta.read(b);
		} finally {
			budget.close();
		}
	}
}
