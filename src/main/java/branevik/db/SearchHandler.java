package branevik.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import com.branevik.client.VRL;
import com.branevik.content.ContentText;

/** One search of a user: active until it is cancelled. */
public class SearchHandler {
	volatile boolean active = true;

	public boolean isActive() {
		return active;
	}

	public void cancel() {
		active = false;
	}

	/** The keywords a file carries in its own metadata (a photo's XMP and IPTC keywords); "" for other files and other places. */
	public static String getKeywords(String url) {
		try {
			if (url == null || !url.toLowerCase().startsWith("file:") || !url.toLowerCase().matches(".*\\.(jpe?g|tiff?|png|heic|dng|webp)$"))
				return "";
			File f = new File(new VRL(url).getPath());
			byte[] b;
			try (InputStream in = new FileInputStream(f)) {
				b = in.readNBytes(4 * 1024 * 1024);
			}
			Map<String, String> meta = ContentText.photoMeta(b);
			StringBuilder sb = new StringBuilder();
			String subject = "";
			for (Map.Entry<String, String> e : meta == null ? java.util.Collections.<String, String>emptyMap().entrySet() : meta.entrySet())
				if (e.getKey().toLowerCase().indexOf("keyword") >= 0)
					sb.append(sb.length() == 0 ? "" : " ").append(e.getValue());
				else if (e.getKey().equals("Subject"))
					subject = e.getValue();
			// a PNG or TIFF holds its keywords (KeywordWriter) only as XMP dc:subject
			return sb.length() == 0 ? subject : sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
