package branevik.server;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.update.WebFiles;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies stylesheet/script bundles at serve time.
 *
 * A page declares what it would otherwise pull in piecemeal:
 *   <!-- bundle css="/WebInterface/.../styles.css" -->...standalone tags...<!-- /bundle -->
 *   <!-- bundle js="/WebInterface/.../app.js" -->...standalone tags...<!-- /bundle -->
 *
 * With bundling on, and only when that file is there to serve, the whole block is
 * replaced by one tag pointing at the bundle.
 *
 * Failure is always inert: the bundles setting off, the block malformed, or the bundle
 * not there all mean the block is served exactly as written - the standalone tags stay
 * and the loose files keep loading.
 */
public class WebBundles {
	static final String START = "<!-- bundle ";
	static final String END = "<!-- /bundle -->";

	public static String apply(String page, String pageUrl) {
		// The page must not be null. With no marker, or with the setting off, the page is returned
		// untouched.
		if(page.indexOf(START) < 0 || !ServerStatus.BG("webinterface_bundles")) {
			return(page);
		}
		StringBuilder sb = new StringBuilder(page.length());
		int pos = 0;
		for(;;) {
			int start = page.indexOf(START, pos);
			if(start < 0) {
				break;
			}
			// The closing marker is only looked for after the opening comment ends.
			int open_end = page.indexOf("-->", start);
			int end = open_end < 0 ? -1 : page.indexOf(END, open_end);
			if(end < 0) {
				break; // malformed - serve the rest of the page exactly as written
			}
			String tag = tag(page.substring(start + START.length(), open_end).trim(), pageUrl, page.substring(open_end + 3, end));
			sb.append(page, pos, start);
			if(tag == null) {
				// An unusable block is copied whole, markers included.
				sb.append(page, start, end + END.length());
			} else {
				sb.append(tag);
			}
			pos = end + END.length();
		}
		sb.append(page, pos, page.length());
		return(sb.toString());
	}

	// "css=\"/WebInterface/EXT/jquery-ui/jquery-ui.css\"" -> the tag to serve
	static String tag(String marker, String pageUrl, String block) {
		int eq = marker.indexOf("=\"");
		// The marker must have the form kind="url". Anything else leaves the block as written.
		if(eq < 0 || !marker.endsWith("\"")) {
			return(null);
		}
		String kind = marker.substring(0, eq).trim();
		String url = marker.substring(eq + 2, marker.length() - 1).trim();
		// One tag, one file: no parent references, quotes, markup or query strings.
		if(url.indexOf("..") >= 0 || url.indexOf('"') >= 0 || url.indexOf('<') >= 0 || url.indexOf('?') >= 0) {
			return(null);
		}
		String path = url.startsWith("/") ? url : Common.all_but_last(pageUrl) + url;
		// Only bundles under /WebInterface/ are ever substituted, whether the URL was given
		// absolute or relative to the page.
		if(!path.startsWith("/WebInterface/")) {
			return(null);
		}
		if((kind.equals("css") && path.endsWith(".css")) || (kind.equals("js") && path.endsWith(".js"))) {
			// the bundle's modification time goes out as ?v= so a rebuilt bundle gets a new URL
			File f = WebFiles.file(System.getProperty("crushmft.web"), path.substring(1));
			if(!f.isFile()) {
				Log.log("HTTP_SERVER", 2, "Bundle " + path + " is not there: " + pageUrl + " is served file by file.");
				return(null);
			}
			// The v value changes whenever the bundle file's modification time does.
			String src = url + "?v=" + f.lastModified();
			if(kind.equals("js")) {
				return("<script type=\"module\" src=\"" + src + "\"></script>");
			} else {
				// keep the data- attributes the block's own tags carry, each only once
				StringBuilder data = new StringBuilder();
				Matcher m = DATA_ATTR.matcher(block);
				while(m.find()) {
					// Attribute text already collected is skipped. The same name with a different
					// value is still kept.
					if(data.indexOf(m.group()) < 0) {
						data.append(m.group());
					}
				}
				return("<link rel=\"stylesheet\" href=\"" + src + "\"" + data + " />");
			}
		}
		return(null);
	}

	final static Pattern DATA_ATTR = Pattern.compile("\\sdata-[a-z0-9-]+=\"[^\"<>]*\"");
}
