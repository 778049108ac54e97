package com.branevik.client.scan;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

// Taxonomy rules that need no signatures at all: magic bytes and
// bounded structure reads over a stream's head and tail.
public class ContentRules {
	public static final String[] RULES = {
		"scan_rule_executables", "scan_rule_macros", "scan_rule_pdf_active",
		"scan_rule_archives", "scan_rule_encrypted_archives"};

	static final int HEAD = 64 * 1024;
	static final int TAIL = 2 * 1024 * 1024;

	static final Set<String> SCRIPT_EXT = new HashSet<String>(Arrays.asList(
			"bat", "cmd", "ps1", "psm1", "vbs", "vbe", "js", "jse", "wsf", "wsh",
			"hta", "scr", "lnk", "msi", "com", "exe", "dll", "cpl", "msc", "jar",
			"app", "sh", "command"));

	static final Set<String> ARCHIVE_EXT = new HashSet<String>(Arrays.asList(
			"zip", "jar", "7z", "rar", "gz", "tgz", "bz2", "xz", "tar", "cab",
			"iso", "zipx"));

	// The five rule actions from a preference set. null = every rule is off.
	public static Properties actions(Properties prefs){
		Properties result = new Properties();
		boolean any = false;
		for(int x = 0; x < RULES.length; x++){
			String v = prefs.getProperty(RULES[x], "off").trim().toLowerCase(Locale.ROOT);
			if(!v.equals("list") && !v.equals("reject")) v = "off";
			result.put(RULES[x], v);
			if(!v.equals("off")) any = true;
		}
		return any ? result : null;
	}

	public static class Findings {
		public final List<String[]> found = new ArrayList<String[]>();
		void add(String rule, String why){ found.add(new String[]{rule, why}); }
	}

	// Sees the bytes an engine is handed, never a file. Everything is bounded:
	// 64 KB head, 2 MB tail.
	public static class Watcher {
		final String ext;
		final byte[] head = new byte[HEAD];
		int head_len = 0;
		final byte[] tail = new byte[TAIL];
		long total = 0;
		boolean pdf_active = false;
		boolean ole_macros = false;
		byte[] carry = new byte[0];

		static final byte[][] PDF_TOKENS = {
			"/JavaScript".getBytes(StandardCharsets.ISO_8859_1),
			"/JS".getBytes(StandardCharsets.ISO_8859_1),
			"/Launch".getBytes(StandardCharsets.ISO_8859_1),
			"/EmbeddedFile".getBytes(StandardCharsets.ISO_8859_1)};
		static final byte[] VBA16 = // UTF-16LE form of "_VBA_PROJECT"
			"_VBA_PROJECT".replaceAll("(.)", "$1\u0000").getBytes(StandardCharsets.ISO_8859_1);

		public Watcher(String extension){ ext = extension == null ? "" : extension; }

		public void write(byte[] b, int off, int len){
			if(len <= 0) return;
			if(head_len < HEAD){
				int n = Math.min(len, HEAD - head_len);
				System.arraycopy(b, off, head, head_len, n);
				head_len += n;
			}
			// the tail as a ring buffer holding the last TAIL bytes
			for(int x = 0; x < len;){
				int pos = (int)((total + x) % TAIL);
				int n = Math.min(len - x, TAIL - pos);
				System.arraycopy(b, off + x, tail, pos, n);
				x += n;
			}
			if(isPdf() && !pdf_active)
				pdf_active = search(b, off, len, PDF_TOKENS);
			// OLE2/CFB directory names are UTF-16LE
			if(isOle() && !ole_macros)
				ole_macros = search(b, off, len, new byte[][]{VBA16});
			total += len;
		}

		// tokens must still match when split across stream chunks, without
		// keeping the whole stream — a 32 byte overlap window settles it
		boolean search(byte[] b, int off, int len, byte[][] tokens){
			byte[] joined = new byte[carry.length + len];
			System.arraycopy(carry, 0, joined, 0, carry.length);
			System.arraycopy(b, off, joined, carry.length, len);
			boolean hit = false;
			for(int t = 0; t < tokens.length && !hit; t++)
				hit = indexOf(joined, tokens[t]) >= 0;
			int keep = Math.min(32, joined.length);
			carry = Arrays.copyOfRange(joined, joined.length - keep, joined.length);
			return hit;
		}

		static int indexOf(byte[] hay, byte[] needle){
			outer: for(int i = 0; i <= hay.length - needle.length; i++){
				for(int j = 0; j < needle.length; j++)
					if(hay[i + j] != needle[j]) continue outer;
				return i;
			}
			return -1;
		}

		boolean starts(int... bytes){
			if(head_len < bytes.length) return false;
			for(int x = 0; x < bytes.length; x++)
				if((head[x] & 0xff) != bytes[x]) return false;
			return true;
		}

		boolean isPdf(){ return starts('%', 'P', 'D', 'F'); }
		boolean isOle(){ return starts(0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1); }
		boolean isZip(){ return starts('P', 'K', 3, 4) || starts('P', 'K', 5, 6); }

		// what kind of program the head (or failing that, the extension) says this is
		String executable(){
			if(starts('M', 'Z') && head_len >= 0x40){
				int pe = (head[0x3c] & 0xff) | ((head[0x3d] & 0xff) << 8)
						| ((head[0x3e] & 0xff) << 16) | ((head[0x3f] & 0xff) << 24);
				if(pe > 0 && pe <= head_len - 4
						&& head[pe] == 'P' && head[pe + 1] == 'E' && head[pe + 2] == 0 && head[pe + 3] == 0)
					return "a Windows program (PE)";
			}
			if(starts(0x7f, 'E', 'L', 'F')) return "a Linux program (ELF)";
			if(starts(0xfe, 0xed, 0xfa, 0xce) || starts(0xfe, 0xed, 0xfa, 0xcf)
					|| starts(0xce, 0xfa, 0xed, 0xfe) || starts(0xcf, 0xfa, 0xed, 0xfe))
				return "a macOS program (Mach-O)";
			if(starts(0xca, 0xfe, 0xba, 0xbe)) return "a Java class or macOS fat binary";
			if(starts('#', '!')) return "a script (#!)";
			if(SCRIPT_EXT.contains(ext)) return "a program or script by its extension (." + ext + ")";
			return null;
		}

		// the tail as one array, oldest byte first (ring unwound)
		byte[] tailBytes(){
			int n = (int)Math.min(total, TAIL);
			byte[] out = new byte[n];
			int start = (int)((total - n) % TAIL);
			int first = Math.min(n, TAIL - start);
			System.arraycopy(tail, start, out, 0, first);
			if(first < n) System.arraycopy(tail, 0, out, first, n - first);
			return out;
		}

		public Findings findings(){
			Findings f = new Findings();
			String exe = executable();
			if(exe != null) f.add("scan_rule_executables", exe);
			if(isPdf() && pdf_active) f.add("scan_rule_pdf_active",
					"a PDF with JavaScript, a launch action or an embedded file");
			if(isOle() && ole_macros) f.add("scan_rule_macros",
					"an Office file with macros");
			if(isZip() || zipAtEnd()) zip(f);
			return f;
		}

		// a zip recognised by its end of central directory record, whose
		// comment length reaches exactly to the end of the stream
		boolean zipAtEnd(){
			byte[] t = tailBytes();
			for(int i = t.length - 22; i >= Math.max(0, t.length - 22 - 65535); i--)
				if(t[i] == 'P' && t[i + 1] == 'K' && t[i + 2] == 5 && t[i + 3] == 6
						&& u16(t, i + 20) == t.length - i - 22)
					return true;
			return false;
		}

		static int u16(byte[] b, int o){ return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }
		static long u32(byte[] b, int o){ return (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8)
				| ((b[o + 2] & 0xffL) << 16) | ((b[o + 3] & 0xffL) << 24); }
		static long u64(byte[] b, int o){ return u32(b, o) | (u32(b, o + 4) << 32); }

		// zip from its central directory, any Zip64 record included, all read
		// out of the bounded tail
		void zip(Findings f){
			byte[] t = tailBytes();
			long base = total - t.length; // archive offset of t[0]
			int eocd = -1;
			for(int i = t.length - 22; i >= Math.max(0, t.length - 22 - 65535); i--)
				if(t[i] == 'P' && t[i + 1] == 'K' && t[i + 2] == 5 && t[i + 3] == 6){ eocd = i; break; }
			if(eocd < 0){ f.add("note", "the archive's directory was not found"); return; }
			long entries = u16(t, eocd + 10);
			long cd_size = u32(t, eocd + 12);
			long cd_off = u32(t, eocd + 16);
			if(entries == 0xffff || cd_size == 0xffffffffL || cd_off == 0xffffffffL){
				int loc = eocd - 20;
				if(loc >= 0 && t[loc] == 'P' && t[loc + 1] == 'K' && t[loc + 2] == 6 && t[loc + 3] == 7){
					long rec = u64(t, loc + 8) - base;
					if(rec >= 0 && rec + 56 <= t.length && t[(int)rec] == 'P' && t[(int)rec + 1] == 'K'
							&& t[(int)rec + 2] == 6 && t[(int)rec + 3] == 6){
						entries = u64(t, (int)rec + 32);
						cd_size = u64(t, (int)rec + 40);
						cd_off = u64(t, (int)rec + 48);
					}
				}
			}
			long rel = cd_off - base;
			boolean cd_present = rel >= 0 && rel + cd_size <= t.length && rel + 4 <= t.length
					&& t[(int)rel] == 'P' && t[(int)rel + 1] == 'K'
					&& t[(int)rel + 2] == 1 && t[(int)rel + 3] == 2;
			if(!cd_present){
				// the directory is not where the record says: take it as ending
				// right before the EOCD, or before a Zip64 record and its
				// locator when those precede the EOCD
				int dir_end = eocd;
				int loc = eocd - 20;
				if(loc >= 56 && t[loc] == 'P' && t[loc + 1] == 'K' && t[loc + 2] == 6 && t[loc + 3] == 7
						&& t[loc - 56] == 'P' && t[loc - 55] == 'K' && t[loc - 54] == 6 && t[loc - 53] == 6)
					dir_end = loc - 56;
				rel = dir_end - cd_size;
				if(rel < 0){
					f.add("note", "the archive's directory is larger than "
							+ (TAIL / (1024 * 1024)) + " MB: not inspected");
					return;
				}
			}
			long count = 0, packed = 0, unpacked = 0, nested = 0;
			boolean encrypted = false, macros = false;
			int p = (int)rel;
			while(p + 46 <= t.length && t[p] == 'P' && t[p + 1] == 'K' && t[p + 2] == 1 && t[p + 3] == 2){
				int flags = u16(t, p + 8);
				long c = u32(t, p + 20);
				long u = u32(t, p + 24);
				int name_len = u16(t, p + 28);
				int extra_len = u16(t, p + 30);
				int comment_len = u16(t, p + 32);
				if(p + 46 + name_len > t.length) break;
				String name = new String(t, p + 46, name_len, StandardCharsets.ISO_8859_1);
				// the 32-bit fields of an entry over 4 GB are sentinels: the
				// real sizes live in its Zip64 extra field
				if((u == 0xffffffffL || c == 0xffffffffL) && extra_len > 0){
					for(int e = p + 46 + name_len, end = Math.min(t.length, e + extra_len);
							e + 4 <= end; ){
						int id = u16(t, e);
						int size = u16(t, e + 2);
						if(id == 1){
							int q = e + 4;
							if(u == 0xffffffffL && q + 8 <= end){ u = u64(t, q); q += 8; }
							if(c == 0xffffffffL && q + 8 <= end){ c = u64(t, q); }
							break;
						}
						e += 4 + size;
					}
				}
				count++;
				packed += c;
				unpacked += u;
				if((flags & 1) != 0) encrypted = true;
				String lower = name.toLowerCase(Locale.ROOT);
				if(lower.endsWith("vbaproject.bin")) macros = true;
				int dot = lower.lastIndexOf('.');
				if(dot > 0 && ARCHIVE_EXT.contains(lower.substring(dot + 1))) nested++;
				p += 46 + name_len + extra_len + comment_len;
			}
			if(encrypted) f.add("scan_rule_encrypted_archives", "an archive with encrypted entries");
			if(macros) f.add("scan_rule_macros", "an Office file with macros");
			if(count > 10000) f.add("scan_rule_archives", "an archive with " + count + " entries");
			else if(unpacked > 100L * 1024 * 1024 && packed > 0 && unpacked / packed > 100)
				f.add("scan_rule_archives", "an archive that unpacks to "
						+ (unpacked / (1024 * 1024)) + " MB from "
						+ Math.max(1, packed / (1024 * 1024)) + " MB");
			else if(nested > 100) f.add("scan_rule_archives", "an archive holding " + nested + " archives");
		}
	}

	// One rule decides; listed findings report when nobody rejects.
	public static ScanVerdict judge(Findings f, Properties actions){
		List<String> listed = new ArrayList<String>();
		for(String[] x : f.found){
			if(x[0].equals("note")){ listed.add(x[1]); continue; }
			String action = actions.getProperty(x[0], "off");
			if(action.equals("reject"))
				return new ScanVerdict("blocked", "", "content rules", x[1]);
			if(action.equals("list")) listed.add(x[1]);
		}
		if(listed.isEmpty()) return null;
		return ScanVerdict.clean("content rules").note("content rules: " + String.join("; ", listed));
	}
}
