package branevik.ai;

import com.branevik.utils.json.JSONValue;

import branevik.update.WebFiles;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The assistant's own map of the admin UI it sits inside.
 *
 * <p>Everything here is read from the installed copy of the WebInterface (the UI files the
 * server runs, under {@code WebInterface/}): the registry modules/ui-map/apps.json, the
 * section markup and the plugin schemas. The captions are taken from those files
 * (data-title, tab captions, labels, the title= / aria-label= of controls) so the assistant
 * answers with the names a user sees.
 *
 * <p>The map answers:
 * <ul>
 *   <li>WHERE is it - every section, panel, tab, settings group, field (with its control id
 *       and setting key) and every plugin screen;</li>
 *   <li>what the plugin screens hold - read from their JSON schema files;</li>
 *   <li>what each admin app is about - its own about text.</li>
 * </ul>
 */
public class UiMap {

		/** One place a user can look: a top-bar app, a section, a panel, a tab, a plugin
		    screen, a settings group, a field, a button - anything a question can be about. */
		public static class Entry {
				/**
				 * Every field defaults to "", so checks use equals("") rather than null.
				 */
				public String ref = "";     // stable address, handed to overview/lookup - derived from
				                            // captions and ids
				public String app = "";     // top-bar app that owns it
				public String kind = "";    // app | screen | item | section | panel | tab | plugin | group | field | action
				public String label = "";
				public String section = ""; // owning section id
				public String panel = "";   // data-panel within the section
				public String tab = "";     // tab-pane name inside the panel
				public String field = "";   // element id
				public String key = "";     // setting key, when there is one
				public String hint = "";    // the screen's own words about it (descriptions, hint
				                            // text, tooltips)
				public String plugin = "";  // plugin screen name
				public String href = "";    // the app's href plus its #section route
				public String control = ""; // input kind for fields (text, list, checkbox, secret...)
				public String opts = "";    // select options, when it is a list
				public String action = "";  // data-action of buttons
				public String note = "";    // how to get there (the app's enter text plus section notes)
				public Vector path = new Vector(); // breadcrumb, e.g. Users & groups > Edit user > Folders
				// lowercased, suffix-stemmed word lists + normalized label, built once after parse
				// so matching a question never re-splits these captions
				String[] wLabel;
				String[] wPath;
				String[] wKey;
				String[] wHint;
				String[] wOpts;
				String nLabel = "";

				/**
				 * Example: the path [Users & groups, Edit user] gives "Users & groups > Edit
				 * user".
				 */
				public String where () {
						StringBuilder s = new StringBuilder();
						for (int x = 0 ; x < path.size() ; x++) {
								s.append(x > 0 ? " > " : "").append(path.elementAt(x));
						}
						return s.toString();
				}

				/**
				 * The label is appended to the path, or given alone when the path is empty.
				 */
				public String place () {
						String w = where();
						return w.equals("") ? label : w + " > " + label;
				}
		}

		/**
		 * One top-bar app from the registry. sections and parts share section-id keys and keep
		 * insertion order, which overview() prints in.
		 */
		public static class App {
				public String id = "";
				public String label = "";
				public String href = "";
				public String about = "";
				public String enter = "";     // how to get there (submenu, role)
				public boolean deep = false;  // reads panel/tab/field keys after its #section route
				public LinkedHashMap sections = new LinkedHashMap(); // section id -> section title
				public LinkedHashMap parts = new LinkedHashMap();    // section id -> panel/tab/plugin captions
				public Vector places = new Vector();                 // top-bar tabs, in order
		}

		public Vector entries = new Vector();
		public Vector apps = new Vector();
		public String version = "";
		public String problem = "";
		String overview = null;

		// the signed tree from a real install when present, else the configured web folder
		public static String webRoot () {
				File signed = WebFiles.signedRoot();
				if ((signed != null) && signed.isDirectory()) {
						return signed.getPath() + "/";
				}
				// The property is used as a prefix, so it must end with a separator; the default
				// is "./".
				return System.getProperty("crushmft.web", "./") + "WebInterface/";
		}

		// --- cache keyed by a fingerprint of every file the map is built from, rechecked at
		//     most every CHECK_EVERY ms, so editing those files rebuilds it without a restart --

		static UiMap current = null;
		static long checked = 0;
		static String stamp = "";
		static final long CHECK_EVERY = 10000;
		static final int MAX_ENTRIES = 20000;

		public synchronized static UiMap get () {
				long now = System.currentTimeMillis();
				// Within CHECK_EVERY (10 s) the cached map is returned without touching the disk,
				// so an edit shows up at most about 10 s later.
				if ((current != null) && (now - checked < CHECK_EVERY)) {
						return current;
				}
				// checked is set before the stamp is taken, so neither a stamp pass nor a failed
				// build repeats within CHECK_EVERY. A failed build is cached under its stamp and
				// is retried only once the files change.
				checked = now;
				File root = new File(webRoot());
				String s = stampOf(root);
				// A map built from the same files is kept. reset() clears current, so the next
				// call rebuilds whatever the stamp.
				if ((current != null) && s.equals(stamp)) {
						return current;
				}
				UiMap m;
				try {
						m = UiMap.build(root);
				} catch (Throwable e) {
						m = new UiMap();
						m.problem = "The map of the admin screens could not be built: " + e;
				}
				stamp = s;
				current = m;
				return current;
		}

		public synchronized static void reset () {
				current = null;
				checked = 0;
				stamp = "";
		}

		/** a cheap fingerprint of every source file the map reads: file count + a 64-bit hash
		    over (path, size, mtime). Size catches a same-second rewrite with an unchanged
		    mtime; the count catches additions. */
		static String stampOf (File root) {
				Vector files = new Vector();
				sources(root, files);
				long h = 1125899906842597L;
				for (int x = 0 ; x < files.size() ; x++) {
						File f = (File) files.elementAt(x);
						String line = f.getPath() + ":" + f.length() + ":" + f.lastModified();
						for (int i = 0 ; i < line.length() ; i++) {
								h = 31L * h + line.charAt(i);
						}
				}
				// The hash wraps on overflow and may be negative, giving a form like "12--x"; only
				// equality with the last stamp matters.
				return files.size() + "-" + Long.toString(h, 36);
		}

		/** Every file the map reads, in a fixed order: the registry, every section index.js
		    (captions), every panel html, every plugin schema. */
		static void sources (File root, Vector files) {
				// With no registry, nothing is listed and the stamp starts with "0-". A registry
				// that appears later changes it.
				File reg = new File(root, "modules/ui-map/apps.json");
				if (reg.isFile() == false) {
						return;
				}
				// The registry is listed before it is parsed, so a registry that fails to parse
				// still moves the stamp when it is edited.
				files.addElement(reg);
				try {
						Map r = (Map) JSONValue.parse(UiMap.read(reg));
						List apps = (List) r.get("apps");
						for (int x = 0 ; (apps != null) && (x < apps.size()) ; x++) {
								Map a = (Map) apps.get(x);
								String dir = str(a.get("sections"));
								if (dir.equals("") == false) {
										File d = new File(root, dir);
										UiMap.addIfFile(files, new File(d, "index.js"));
										File[] subs = d.listFiles();
										for (int i = 0 ; (subs != null) && (i < subs.length) ; i++) {
												if (subs[i].isDirectory()) {
														UiMap.addIfFile(files, new File(subs[i], "index.html"));
														UiMap.addIfFile(files, new File(subs[i], "index.js"));
												}
										}
								}
								String plugins = str(a.get("plugins"));
								if (plugins.equals("") == false) {
										File[] subs = new File(root, plugins).listFiles();
										for (int i = 0 ; (subs != null) && (i < subs.length) ; i++) {
												if (subs[i].isFile() && subs[i].getName().endsWith(".js")) {
														files.addElement(subs[i]);
												}
										}
								}
						}
				} catch (Throwable e) {
				}
				// File.compareTo orders by path, so the stamp does not depend on the order in
				// which listFiles returns entries.
				Collections.sort(files);
		}

		static void addIfFile (Vector files, File f) {
				if (f.isFile()) {
						files.addElement(f);
				}
		}

		static String read (File f) throws Exception {
				// The limit is 4 MiB, 4194304 bytes. A larger file throws; sections() records that
				// as the section's problem, and get() records it as the map's.
				if (f.length() > (4 * 1024 * 1024)) {
						throw new Exception(f.getName() + " is larger than " + (4 * 1024 * 1024) + " bytes");
				}
				return new String(Files.readAllBytes(f.toPath()), "UTF8");
		}

		static String str (Object o) {
				return (o == null) ? "" : String.valueOf(o).trim();
		}

		// ---------------- construction -----------------------------------------------------

		/** Build the whole map from the WebInterface tree rooted at {@code root}
		    (the folder that holds modules/ui-map/apps.json). */
		public static UiMap build (File root) throws Exception {
				UiMap m = new UiMap();
				File reg = new File(root, "modules/ui-map/apps.json");
				if (reg.isFile() == false) {
						m.problem = "This server's WebInterface has no map of the admin screens (modules/ui-map/apps.json is missing).";
						return m;
				}
				Object parsed = JSONValue.parse(read(reg));
				List apps = (parsed instanceof Map) ? (List) ((Map) parsed).get("apps") : null;
				if (apps == null) {
						m.problem = "modules/ui-map/apps.json could not be read.";
						return m;
				}
				HashSet refs = new HashSet(); // collision = "-2" suffix; the first claimant keeps the bare ref
				for (int x = 0 ; x < apps.size() ; x++) {
						Map a = (Map) apps.get(x);
						App app = new App();
						app.id = str(a.get("id"));
						app.label = str(a.get("label"));
						app.href = str(a.get("href"));
						app.about = str(a.get("about"));
						app.enter = str(a.get("enter"));
						// deep is true for a JSON true or the string "true"; anything else is
						// false.
						app.deep = Boolean.TRUE.equals(a.get("deep")) || str(a.get("deep")).equals("true");
						// An app with no id or label is skipped whole: no App, no entry, no
						// sections and no plugins.
						if ((app.id.equals("")) || (app.label.equals(""))) {
								continue;
						}
						m.apps.addElement(app);

						Entry e = new Entry();
						e.app = app.id;
						e.kind = "app";
						e.label = app.label;
						e.hint = app.about;
						e.href = app.href;
						e.ref = app.id;
						m.add(e, refs);

						Map notes = (a.get("notes") instanceof Map) ? (Map) a.get("notes") : new HashMap();
						Map abouts = (a.get("sections_about") instanceof Map) ? (Map) a.get("sections_about") : new HashMap();
						if (a.get("places") instanceof List) {
								// The path starts with the app label, so a path of size 1 marks
								// the top-bar tabs (kind "screen"), and deeper lists hold items.
								m.places(app, (List) a.get("places"), new Vector(Arrays.asList(app.label)), "", refs);
						}
						String dir = str(a.get("sections"));
						if (dir.equals("") == false) {
								// Sections must be read before plugins, because plugins() takes
								// its breadcrumb label from app.sections and appends its names to
								// app.parts, and only sections() fills those.
								m.sections(app, new File(root, dir), notes, abouts, refs);
						}
						String plugins = str(a.get("plugins"));
						if (plugins.equals("") == false) {
								m.plugins(app, new File(root, plugins), str(a.get("plugins_section")), refs);
						}
				}
				// index the word forms + fingerprint after the tree is complete
				for (int x = 0 ; x < m.entries.size() ; x++) {
						UiMap.index((Entry) m.entries.elementAt(x));
				}
				long h = 7;
				for (int x = 0 ; x < m.entries.size() ; x++) {
						Entry e = (Entry) m.entries.elementAt(x);
						String line = e.ref + "|" + e.label + "|" + e.hint + "|" + e.href;
						for (int i = 0 ; i < line.length() ; i++) {
								h = 31L * h + line.charAt(i);
						}
				}
				// The mask clears the sign bit so the base-36 part has no minus. The version moves
				// when the count changes or any ref, label, hint or href changes.
				m.version = m.entries.size() + "-" + Long.toString(h & 0x7FFFFFFFFFFFFFFFL, 36);
				return m;
		}

		void add (Entry e, HashSet refs) {
				if (entries.size() >= MAX_ENTRIES) {
						return; // a caption explosion must not exhaust memory
				}
				String ref = e.ref;
				int n = 2;
				// Suffixes count from the original ref: "a", then "a-2", then "a-3". The cap is
				// checked first, so an entry over MAX_ENTRIES is dropped without reserving a ref.
				while (refs.contains(e.ref)) {
						e.ref = ref + "-" + (n++);
				}
				refs.add(e.ref);
				entries.addElement(e);
		}

		// --- top-bar tabs and their items, from the registry ---------------------------------
		void places (App app, List list, Vector path, String hash, HashSet refs) {
				for (int x = 0 ; x < list.size() ; x++) {
						if ((list.get(x) instanceof Map) == false) {
								continue;
						}
						Map p = (Map) list.get(x);
						Entry e = new Entry();
						e.app = app.id;
						e.kind = (path.size() == 1) ? "screen" : "item";
						e.label = str(p.get("label"));
						if (e.label.equals("")) {
								continue;
						}
						e.hint = str(p.get("about")); // hand-written notes on where the control lives
						e.opts = str(p.get("words")); // extra scoring words beyond the caption
						e.path = new Vector(path);
						// a sub-place inherits its parent's route unless it has its own hash
						String h = str(p.get("hash")).equals("") ? hash : str(p.get("hash"));
						e.href = app.href + (h.equals("") ? "" : ("#" + h));
						String id = str(p.get("id")).equals("") ? slug(e.label) : str(p.get("id"));
						// Example: app "users", parent caption "Edit user" and id "folders" give
						// "users/edit-user/folders"; a top-bar tab gives "users/folders".
						e.ref = app.id + "/" + ((path.size() == 1) ? "" : (slug(String.valueOf(path.lastElement())) + "/")) + id;
						add(e, refs);
						if (path.size() == 1) {
								app.places.addElement(e.label);
						}
						if (p.get("items") instanceof List) {
								Vector deeper = new Vector(path);
								deeper.addElement(e.label);
								// Children get the resolved hash h, so each sub-place inherits the
								// nearest hash above it.
								places(app, (List) p.get("items"), deeper, h, refs);
						}
				}
		}

		// --- sections (walk each panel's markup) -----------------------------------------

		static final Pattern SECTION = Pattern.compile("section:\\s*\\{\\s*id:\\s*\"([^\"]+)\"\\s*,\\s*label:\\s*\"([^\"]+)\"");
		/**
		 * IMPORT captures the alias and the folder of an import * as alias from "./folder/index.js
		 * line. MODULES takes the bracket list, which must hold no ']'.
		 */
		static final Pattern IMPORT = Pattern.compile("import\\s+\\*\\s+as\\s+(\\w+)\\s+from\\s+\"\\./([^/\"]+)/index\\.js");
		static final Pattern MODULES = Pattern.compile("SECTION_MODULES\\s*=\\s*\\[([^\\]]*)\\]");

		/** the panel folders of a section in the ORDER its index.js lists them (SECTION_MODULES),
		    then any other folders with an index.html, alphabetically. */
		static Vector sectionFolders (File dir) {
				Vector order = new Vector();
				try {
						File idx = new File(dir, "index.js");
						if (idx.isFile()) {
								String js = UiMap.read(idx);
								HashMap byAlias = new HashMap();
								Matcher im = IMPORT.matcher(js);
								while (im.find()) {
										byAlias.put(im.group(1), im.group(2));
								}
								Matcher mm = MODULES.matcher(js);
								if (mm.find()) {
										String[] names = mm.group(1).split(",");
										for (int x = 0 ; x < names.length ; x++) {
												// Names without a matching import, and repeats, are
												// skipped. A listed folder lacking index.html stays
												// in the order, but sections() passes over it.
												Object folder = byAlias.get(names[x].trim());
												if ((folder != null) && (order.contains(folder) == false)) {
														order.addElement(folder);
												}
										}
								}
						}
				} catch (Throwable e) {
				}
				File[] subs = dir.listFiles();
				Vector rest = new Vector();
				for (int x = 0 ; (subs != null) && (x < subs.length) ; x++) {
						if (subs[x].isDirectory() && new File(subs[x], "index.html").isFile() && (order.contains(subs[x].getName()) == false)) {
								rest.addElement(subs[x].getName());
						}
				}
				Collections.sort(rest);
				order.addAll(rest);
				return order;
		}

		void sections (App app, File dir, Map notes, Map abouts, HashSet refs) {
				Vector folders = UiMap.sectionFolders(dir);
				for (int x = 0 ; x < folders.size() ; x++) {
						String folder = String.valueOf(folders.elementAt(x));
						File html = new File(new File(dir, folder), "index.html");
						if (html.isFile() == false) {
								continue;
						}
						try {
								String id = folder;
								String label = "";
								File js = new File(new File(dir, folder), "index.js");
								if (js.isFile()) {
										// SECTION needs id before label, both in double quotes.
										// When found, its id replaces the folder name, and notes
										// and sections_about are looked up by that id.
										Matcher sm = SECTION.matcher(UiMap.read(js));
										if (sm.find()) {
												id = sm.group(1);
												label = sm.group(2);
										}
								}
								UiHtml.Node doc = UiHtml.parse(UiMap.read(html));
								if (label.equals("")) {
										// no section caption in the script: the first panel's title,
										// else the folder name
										UiHtml.Node first = doc.first(IS_PANEL);
										label = ((first != null) && (first.attr("data-title").equals("") == false)) ? first.attr("data-title") : folder;
								}
								section(app, id, label, doc, str(notes.get(id)), str(abouts.get(id)), refs);
						} catch (Throwable e) {
								// one broken panel must not blank the assistant: note it and go on
								if (problem.equals("")) {
										problem = "The section " + folder + " of " + app.label + " could not be read: " + e;
								}
						}
				}
		}

		static final UiHtml.Test IS_PANEL = new UiHtml.Test() {
				public boolean accept (UiHtml.Node n) {
						return n.hasAttr("data-panel");
				}
		};
		static final UiHtml.Test IS_CONTROL = new UiHtml.Test() {
				public boolean accept (UiHtml.Node n) {
						return n.tag.equals("input") || n.tag.equals("select") || n.tag.equals("textarea");
				}
		};
		static final UiHtml.Test IS_TABS_BOX = new UiHtml.Test() {
				public boolean accept (UiHtml.Node n) {
						return n.hasClass("tabs-container");
				}
		};
		/** a form row (cuk-form-row, *-row, prefs-field, tr, p, li); a panel or tab pane also
		    stops the search, as the outer bound */
		static final UiHtml.Test IS_ROW = new UiHtml.Test() {
				public boolean accept (UiHtml.Node n) {
						if (n.hasAttr("data-panel") || n.hasClass("tab-pane")) {
								return true;
						}
						String[] c = n.classes();
						for (int x = 0 ; x < c.length ; x++) {
								if ((c[x].equals("cuk-form-row")) || (c[x].startsWith("cuk-form-row--")) || (c[x].endsWith("-row")) || (c[x].equals("prefs-field"))) {
										return true;
								}
						}
						return n.tag.equals("tr") || n.tag.equals("p") || n.tag.equals("li");
				}
		};

		/**
		 * Per-panel walk state. seen and parts are shared by every panel of one section, and refs
		 * by the whole build.
		 */
		class Walk {
				App app;
				String section = "";
				String sectionLabel = "";
				String panel = "";
				String panelTitle = "";
				String note = "";
				HashMap byId = new HashMap(); // id -> control in this panel
				HashSet labelled = new HashSet(); // field ids with an associated label
				HashSet seen;
				HashSet refs;
				Vector parts;
				Entry panelEntry = null;
		}

		void section (App app, String id, String label, UiHtml.Node doc, String note, String about, HashSet refs) {
				app.sections.put(id, label);
				Vector parts = new Vector();
				app.parts.put(id, parts);
				Entry s = new Entry();
				s.app = app.id;
				s.kind = "section";
				s.label = label;
				s.hint = about; // the section's own about text (sections_about)
				s.section = id;
				// the app-level enter (top-bar dropdown, role) applies to every section under it
				note = (app.enter + " " + note).trim();
				s.note = note;
				s.path.addElement(app.label);
				s.href = UiMap.link(app, id, "", "", "", "", "", "");
				s.ref = app.id + "/" + id;
				add(s, refs);

				// top-level panels in document order; nested panels are walked as part of their
				// ancestor panel
				Vector panels = new Vector();
				doc.all(IS_PANEL, panels);
				HashSet seen = new HashSet();
				for (int x = 0 ; x < panels.size() ; x++) {
						UiHtml.Node p = (UiHtml.Node) panels.elementAt(x);
						// Skipped panels are reached again by the walk of their outer panel, so
						// each control is walked once.
						if ((p.parent != null) && (p.parent.closest(IS_PANEL) != null)) {
								continue;
						}
						Walk w = new Walk();
						w.app = app;
						w.section = id;
						w.sectionLabel = label;
						w.note = note;
						w.seen = seen;
						w.refs = refs;
						w.parts = parts;
						w.panel = p.attr("data-panel");
						// the panel id is the data-panel value before the first colon
						if (w.panel.indexOf(':') > 0) {
								w.panel = w.panel.substring(0, w.panel.indexOf(':'));
						}
						w.panelTitle = UiMap.caption(p.attr("data-title"));

						// id and label index of this panel, for labels that live far from their input
						Vector controls = new Vector();
						p.all(new UiHtml.Test() {
								public boolean accept (UiHtml.Node n) { return n.hasAttr("id"); };
						}, controls);
						for (int i = 0 ; i < controls.size() ; i++) {
								UiHtml.Node c = (UiHtml.Node) controls.elementAt(i);
								// When several elements share an id, the first one wins.
								if (w.byId.containsKey(c.attr("id")) == false) {
										w.byId.put(c.attr("id"), c);
								}
						}
						Vector labels = new Vector();
						p.all(new UiHtml.Test() {
								public boolean accept (UiHtml.Node n) { return n.tag.equals("label") && n.hasAttr("for"); };
						}, labels);
						for (int i = 0 ; i < labels.size() ; i++) {
								w.labelled.add(((UiHtml.Node) labels.elementAt(i)).attr("for"));
						}

						Vector path = new Vector(s.path);
						path.addElement(label);
						Entry pe = null;
						// With no title, or a title equal to the section caption, no panel entry
						// is made and the fields sit straight under the section.
						if ((w.panelTitle.equals("") == false) && (w.panelTitle.equalsIgnoreCase(label) == false)) {
								pe = new Entry();
								pe.app = app.id;
								pe.kind = "panel";
								pe.label = w.panelTitle;
								pe.section = id;
								pe.panel = w.panel;
								pe.note = note;
								// data-inherit lists are shown with a space after each comma.
								pe.key = p.attr("data-inherit").replace(",", ", ");
								pe.hint = UiMap.caption(p.attr("data-description"));
								pe.path = new Vector(path);
								pe.href = UiMap.link(app, id, w.panel, "", "", "", "", "");
								pe.ref = app.id + "/" + id + "/@" + w.panel;
								// seen is shared by the whole section. A second panel with the
								// same data-panel id adds no entry and leaves panelEntry null, but
								// its fields still sit under its title.
								if (seen.add("panel|" + w.panel)) {
										add(pe, refs);
										w.panelEntry = pe;
										if (parts.contains(w.panelTitle) == false) {
												parts.addElement(w.panelTitle);
										}
								}
								path.addElement(w.panelTitle); // the panel's fields sit under its title
						}
						walk(p, w, path, "", pe);
				}
		}

		/** the caption of a tab-pane = the <li> whose rel is its name */
		static String tabTitle (UiHtml.Node pane) {
				final String name = pane.attr("name");
				// the nearest tabs container may hold no matching <li>: try each enclosing one
				UiHtml.Node box = (pane.parent == null) ? null : pane.parent.closest(IS_TABS_BOX);
				while (box != null) {
						final UiHtml.Node boxFinal = box;
						UiHtml.Node li = box.first(new UiHtml.Test() {
								public boolean accept (UiHtml.Node n) {
										return n.tag.equals("li") && n.attr("rel").equals(name);
								}
						});
						if (li != null) {
								return UiMap.caption(li.captionText());
						}
						box = (boxFinal.parent == null) ? null : boxFinal.parent.closest(IS_TABS_BOX);
				}
				return "";
		}

		static boolean endsWithAny (String s, String[] ends) {
				for (int x = 0 ; x < ends.length ; x++) {
						if (s.endsWith(ends[x])) {
								return true;
						}
				}
				return false;
		}

		// class suffixes that mark a caption element
		static final String[] HEADING_ENDS = new String[]{"-legend", "-title", "-heading", "-subhead", "-subsection", "-subtitle"};
		static final String[] HEADING_NOT = new String[]{"empty", "panel-title", "modal", "dialog", "preview", "card-header-title", "brand"};

		// legend, summary and h1-h6, or any element whose class ends like a heading
		static boolean isHeading (UiHtml.Node n) {
				if ((n.tag.equals("legend")) || (n.tag.equals("summary")) || ((n.tag.length() == 2) && (n.tag.charAt(0) == 'h') && (n.tag.charAt(1) >= '1') && (n.tag.charAt(1) <= '6'))) {
						return true;
				}
				String[] c = n.classes();
				boolean heading = false;
				for (int x = 0 ; x < c.length ; x++) {
						for (int i = 0 ; i < HEADING_NOT.length ; i++) {
								// A vetoing word anywhere in any class beats every heading class:
								// "cuk-modal-title" ends in -title but contains "modal", so it is
								// not a heading.
								if (c[x].indexOf(HEADING_NOT[i]) >= 0) { // preview/dialog/card titles are not section headings
										return false;
								}
						}
						if (endsWithAny(c[x], HEADING_ENDS)) {
								heading = true;
						}
				}
				return heading;
		}

		// hint/help/notice text classes
		static final String[] HINT_ENDS = new String[]{"-hint", "-help", "-note", "-description", "-placeholder", "-notice"};

		/**
		 * Any <small> element also counts as a hint.
		 */
		static boolean isHint (UiHtml.Node n) {
				String[] c = n.classes();
				for (int x = 0 ; x < c.length ; x++) {
						if ((endsWithAny(c[x], HINT_ENDS)) || (c[x].indexOf("-notice--") >= 0)) { // cuk-notice--info etc
								return true;
						}
				}
				return n.tag.equals("small");
		}

		/**
		 * Compared with the whole lowercased caption, so "Save" is dropped and "Save changes" is
		 * kept.
		 */
		static final HashSet SKIP_WORDS = new HashSet(Arrays.asList(new String[]{"add", "remove", "edit", "browse", "ok", "cancel", "clear", "close", "yes", "no", "copy", "save", "reset", "insert", "test", "delete", "up", "down", "new", "apply", "refresh", "reload", "more", "all", "none"}));

		/** a caption with the form punctuation (colons, question marks) stripped */
		static String caption (String s) {
				s = UiHtml.fold(s == null ? "" : s);
				// "Remote Key?" keeps its single ?; trailing colons, spaces and a ? after
				// another ?, a colon or a space go
				while (((s.endsWith(":")) || (s.endsWith("?")) || (s.endsWith(" "))) && ((s.endsWith("?") == false) || (s.endsWith("??")) || (s.endsWith(":?")) || (s.endsWith(" ?")))) {
						s = s.substring(0, s.length() - 1);
				}
				return s.trim();
		}

		static String cut (String s, int max) {
				// The result is at most max characters: a 400-character string cut to 300 keeps
				// 297 and adds "...". max must be at least 3.
				return (s.length() <= max) ? s : (s.substring(0, max - 3).trim() + "...");
		}

		/** walk a node's children; returns {whether any field was found, and - when none
		    was - the caption of the last heading at this level, so the parent can name what
		    follows it}. */
		Object[] walk (UiHtml.Node node, Walk w, Vector path, String tab, Entry over) {
				boolean found = false;
				String lone = null;    // this level's heading, offered to the parent level
				String group = null;   // current heading inside this level
				Vector here = path;
				// inside a group, fields of this level belong to that group
				Entry top = over;
				for (int x = 0 ; x < node.children.size() ; x++) {
						UiHtml.Node n = (UiHtml.Node) node.children.elementAt(x);
						if (n.isText()) {
								continue;
						}
						if ((n.tag.equals("template")) && (n.children.size() == 0)) {
								continue; // an empty template has nothing to map
						}
						if ((n.hasClass("tabs")) && (n.first(new UiHtml.Test() {
								public boolean accept (UiHtml.Node li) { return li.tag.equals("li") && li.hasAttr("rel"); }
						}) != null)) {
								// a tab strip: its captions are read per pane through tabTitle
								continue;
						}
						if (n.hasClass("tab-pane") && (n.attr("name").equals("") == false)) {
								String title = UiMap.tabTitle(n);
								Vector deeper = new Vector(here);
								Entry te = null;
								if (title.equals("") == false) {
										te = new Entry();
										te.app = w.app.id;
										te.kind = "tab";
										te.label = title;
										te.section = w.section;
										te.panel = w.panel;
										te.tab = n.attr("name");
										te.note = w.note;
										te.path = new Vector(here);
										te.href = UiMap.link(w.app, w.section, w.panel, te.tab, "", "", "", "");
										te.ref = w.app.id + "/" + w.section + "/#" + te.tab;
										if (w.seen.add("tab|" + w.panel + "|" + here.size() + "|" + te.tab)) { // nested panels legitimately repeat tab names
												add(te, w.refs);
												// a tab belongs to the panel's answer, but not
												// deeply nested tabs
												if ((here.size() <= 3) && (w.parts.contains(title) == false)) {
														w.parts.addElement(title);
												}
										}
										deeper.addElement(title);
								}
								Object[] r = walk(n, w, deeper, n.attr("name"), te);
								found = found || Boolean.TRUE.equals(r[0]);
								continue;
						}
						// A heading that holds a control, such as a legend wrapping a checkbox, is
						// not a group. Each new heading starts again from path, so successive
						// headings are siblings, not nested.
						if ((UiMap.isHeading(n)) && (n.first(IS_CONTROL) == null)) {
								String text = UiMap.caption(n.captionText());
								// Only heading captions of 2 to 80 characters make a group.
								if ((text.length() >= 2) && (text.length() <= 80) && (SKIP_WORDS.contains(text.toLowerCase()) == false)) {
										group = text;
										lone = text;
										here = new Vector(path);
										here.addElement(group);
										// group() returns null for a repeated heading or one that
										// echoes its parent. Fields then have no group, and a
										// stray hint has nowhere to go.
										top = group(w, path, tab, text); // fields belong to the newest heading only
								}
								continue;
						}
						if (n.tag.equals("label")) {
								if (label(n, w, here, tab)) {
										found = true;
								}
								continue;
						}
						if (UiMap.isHint(n)) {
								// a hint inside a row with a control belongs to that field (hintOf
								// reads it); any other hint describes the current group
								UiHtml.Node row = (n.parent == null) ? null : n.parent.closest(UiMap.IS_ROW);
								// The same bound applies here: a hint whose nearest row is the
								// panel or tab pane describes the group, not a field.
								boolean ofField = (row != null) && (row.hasAttr("data-panel") == false) && (row.hasClass("tab-pane") == false) && (row.first(IS_CONTROL) != null);
								if ((ofField == false) && (top != null) && (top.hint.equals(""))) {
										top.hint = UiMap.cut(n.allText(), 300);
								}
								continue;
						}
						// buttons and data-action links are actions
						if (n.tag.equals("button") || ((n.tag.equals("a") && n.hasAttr("data-action")))) {
								action(n, w, here, tab);
								continue;
						}
						if (IS_CONTROL.accept(n)) {
								// a bare input not under a label: still a field when it is captioned
								if (bare(n, w, here, tab)) {
										found = true;
								}
								continue;
						}
						Object[] r = walk(n, w, here, tab, top);
						if (Boolean.TRUE.equals(r[0])) {
								found = true;
						} else if ((r[1] != null) && (group == null)) {
								// a heading found one level down names what follows at this level
								group = (String) r[1];
								lone = group;
								here = new Vector(path);
								here.addElement(group);
								// last() finds the group the child level just added; it is null
								// when that heading was a repeat.
								top = last(w, group);
						}
				}
				// lone is passed up only when this level found no field; once a field is found,
				// the parent keeps its own grouping.
				return new Object[]{Boolean.valueOf(found), (found ? null : lone)};
		}

		Entry last (Walk w, String label) {
				// Looks back over at most the newest 39 entries of the same section, which is
				// where the child level's group was just added.
				for (int x = entries.size() - 1 ; (x >= 0) && (x > entries.size() - 40) ; x--) {
						Entry e = (Entry) entries.elementAt(x);
						if ((e.kind.equals("group")) && (e.label.equals(label)) && (e.section.equals(w.section))) {
								return e;
						}
				}
				return null;
		}

		Entry group (Walk w, Vector path, String tab, String text) {
				if ((path.size() > 0) && (String.valueOf(path.lastElement()).equalsIgnoreCase(text))) {
						return null; // an inner legend repeating its group is not a second place
				}
				Entry e = new Entry();
				e.app = w.app.id;
				e.kind = "group";
				e.label = text;
				e.section = w.section;
				e.panel = w.panel;
				e.tab = tab;
				e.note = w.note;
				e.path = new Vector(path);
				e.href = UiMap.link(w.app, w.section, w.panel, tab, "", "", "", text);
				e.ref = w.app.id + "/" + w.section + "/~" + slug(text);
				if (w.seen.add("group|" + w.panel + "|" + tab + "|" + text.toLowerCase()) == false) {
						return null;
				}
				add(e, w.refs);
				return e;
		}

		static String controlKind (UiHtml.Node c) {
				if (c == null) {
						return "";
				}
				if (c.tag.equals("select")) {
						return "list";
				}
				if (c.tag.equals("textarea")) {
						return "text area";
				}
				// A missing or unknown type counts as "text".
				String t = c.attr("type").toLowerCase();
				if (t.equals("checkbox")) {
						return "checkbox";
				}
				if (t.equals("radio")) {
						return "choice";
				}
				if (t.equals("password")) {
						return "secret";
				}
				if (t.equals("number")) {
						return "number";
				}
				if (t.equals("hidden")) {
						return "hidden";
				}
				return "text";
		}

		static String optionsOf (UiHtml.Node c) {
				if ((c == null) || (c.tag.equals("select") == false)) {
						return "";
				}
				Vector opts = new Vector();
				c.all(new UiHtml.Test() {
						public boolean accept (UiHtml.Node n) { return n.tag.equals("option"); }
				}, opts);
				StringBuilder sb = new StringBuilder();
				// Options stop being gathered once 300 characters are reached, and the whole list
				// is cut to 300.
				for (int x = 0 ; (x < opts.size()) && (sb.length() < 300) ; x++) {
						String t = ((UiHtml.Node) opts.elementAt(x)).allText();
						if (t.equals("")) {
								continue;
						}
						sb.append((sb.length() > 0) ? ", " : "").append(t);
				}
				return cut(sb.toString(), 300);
		}

		/** row hints, tooltip and placeholder - everything about a field that is not its
		    caption, joined into its hint */
		static String hintOf (UiHtml.Node label, UiHtml.Node control) {
				StringBuilder sb = new StringBuilder();
				UiHtml.Node from = (control != null) ? control : label;
				// Needs a label or a control; the control is preferred for finding the row.
				UiHtml.Node row = (from.parent == null) ? null : from.parent.closest(UiMap.IS_ROW);
				// hints in the shared row, in document order
				if ((row != null) && (row.hasAttr("data-panel") == false) && (row.hasClass("tab-pane") == false)) {
						Vector hints = new Vector();
						row.all(new UiHtml.Test() {
								public boolean accept (UiHtml.Node n) { return UiMap.isHint(n); }
						}, hints);
						// at most the first two hints of the row
						for (int x = 0 ; (x < hints.size()) && (x < 2) ; x++) {
								String t = ((UiHtml.Node) hints.elementAt(x)).allText();
								// A hint already contained in the text is not added twice, even as
								// part of a longer hint.
								if ((t.equals("")) || (sb.indexOf(t) >= 0)) {
										continue;
								}
								sb.append((sb.length() > 0) ? " " : "").append(t);
						}
				}
				String title = (label != null) ? label.attr("title") : "";
				if (title.equals("") && (control != null)) {
						title = control.attr("title");
				}
				if ((title.equals("") == false) && (sb.indexOf(title) < 0)) {
						sb.append((sb.length() > 0) ? " " : "").append(title);
				}
				// The placeholder is added only while the text is under 200 characters, and the
				// whole hint is cut to 320.
				if ((control != null) && (control.attr("placeholder").equals("") == false) && (sb.length() < 200)) {
						sb.append((sb.length() > 0) ? " " : "").append("(for example: ").append(control.attr("placeholder")).append(")");
				}
				return cut(UiHtml.fold(sb.toString()), 320);
		}

		boolean label (UiHtml.Node label, Walk w, Vector path, String tab) {
				String text = UiMap.caption(label.captionText());
				if ((text.length() < 2) || (SKIP_WORDS.contains(text.toLowerCase()))) {
						return false;
				}
				UiHtml.Node control = null;
				if (label.attr("for").equals("") == false) {
						control = (UiHtml.Node) w.byId.get(label.attr("for"));
				}
				if (control == null) {
						// a control inside the label itself
						control = label.first(IS_CONTROL);
				}
				// The row search runs only without a for attribute. A for that names no control in
				// this panel falls back only to a control inside the label.
				if ((control == null) && (label.attr("for").equals(""))) {
						// the caption sits in one cell of a row and the control in another cell
						// of the same row
						UiHtml.Node row = (label.parent == null) ? null : label.parent.closest(UiMap.IS_ROW);
						if ((row != null) && (row.hasAttr("data-panel") == false) && (row.hasClass("tab-pane") == false)) {
								control = row.first(IS_CONTROL);
						}
				}
				// a captioned hidden input is stored state, not a setting the screen shows
				if ((control != null) && (UiMap.controlKind(control).equals("hidden"))) {
						control = null;
				}
				return field(text, label, control, w, path, tab);
		}

		/** a control with an id but no label: captioned by its aria-label, else its title */
		boolean bare (UiHtml.Node control, Walk w, Vector path, String tab) {
				if ((UiMap.controlKind(control).equals("hidden")) || (control.attr("id").equals(""))) {
						return false;
				}
				// labelled holds every for= target in the panel, so a control captioned by a label
				// anywhere, even one walked later, is not mapped again from its aria-label or
				// title.
				if (w.seen.contains("field|" + control.attr("id")) || w.labelled.contains(control.attr("id"))) {
						return false;
				}
				String text = UiMap.caption(control.attr("aria-label"));
				if (text.equals("")) {
						text = UiMap.caption(control.attr("title"));
				}
				if (text.equals("")) {
						return false;
				}
				if (text.length() > 80) {
						return false;
				}
				return field(text, null, control, w, path, tab);
		}

		boolean field (String text, UiHtml.Node label, UiHtml.Node control, Walk w, Vector path, String tab) {
				String id = (control == null) ? "" : control.attr("id");
				// Key precedence is data-field, then name, then the element id. A field with
				// neither control nor key is not mapped.
				String key = (control == null) ? "" : control.attr("data-field");
				if (key.equals("") && (control != null)) {
						key = control.attr("name");
				}
				if (key.equals("")) {
						key = id;
				}
				if ((control == null) || ((id.equals("") && key.equals("")))) {
						return false;
				}
				// A control with an id is deduplicated by that id; one without is deduplicated by
				// key and caption together.
				String dedupe = "field|" + (id.equals("") ? (key + "|" + text.toLowerCase()) : id);
				// A repeat still returns true, so the level counts as having fields and does not
				// offer its heading upward.
				if (w.seen.add(dedupe) == false) {
						return true;
				}
				// a field captioned with its panel's own title is the panel's control: the panel
				// entry takes it over, unless the caption goes on with more words
				Entry pe = w.panelEntry;
				// Example: a panel "Logging" takes over a field captioned "Logging" or "Logging
				// (syslog)", while "Logging level" has a letter after the title and stays a field
				// of its own.
				boolean same = (pe != null) && pe.field.equals("") && (text.toLowerCase().startsWith(pe.label.toLowerCase()));
				String rest = same ? text.substring(pe.label.length()).trim() : "";
				if ((same) && (rest.length() > 0) && (Character.isLetterOrDigit(rest.charAt(0)))) {
						same = false;
				}
				if (same) {
						pe.field = id;
						if (pe.key.equals("")) {
								pe.key = key;
						}
						pe.control = UiMap.controlKind(control);
						pe.opts = UiMap.optionsOf(control);
						String more = UiMap.caption(text.substring(pe.label.length()));
						while ((more.startsWith(":")) || (more.startsWith(" "))) {
								more = more.substring(1);
						}
						String hint = (more + " " + UiMap.hintOf(label, control)).trim();
						if (pe.hint.equals("")) {
								pe.hint = UiMap.cut(hint, 320);
						}
						pe.href = UiMap.link(w.app, w.section, w.panel, tab, id, "", "", "");
						return true;
				}
				Entry e = new Entry();
				e.app = w.app.id;
				e.kind = "field";
				e.label = UiMap.cut(text, 160);
				e.section = w.section;
				e.panel = w.panel;
				e.tab = tab;
				e.field = id;
				e.key = key;
				e.note = w.note;
				e.control = UiMap.controlKind(control);
				e.opts = UiMap.optionsOf(control);
				e.hint = UiMap.hintOf(label, control);
				e.path = new Vector(path);
				e.href = UiMap.link(w.app, w.section, w.panel, tab, id, "", "", "");
				e.ref = w.app.id + "/" + w.section + "/" + (id.equals("") ? slug(key) : id);
				add(e, w.refs);
				return true;
		}

		void action (UiHtml.Node n, Walk w, Vector path, String tab) {
				String act = n.attr("data-action");
				// Buttons without a data-action are not mapped.
				if (act.equals("")) {
						return;
				}
				String text = UiMap.caption(n.captionText());
				if (text.equals("")) {
						text = UiMap.caption(n.attr("title"));
				}
				if (text.equals("")) {
						text = UiMap.caption(n.attr("aria-label"));
				}
				// Button captions must be 3 to 60 characters. The caption text is tried first,
				// then the title, then the aria-label.
				if ((text.length() < 3) || (text.length() > 60) || (SKIP_WORDS.contains(text.toLowerCase()))) {
						return;
				}
				// one entry per (panel, tab, caption): the same button repeated on many rows is
				// asked about once
				if (w.seen.add("action|" + w.panel + "|" + tab + "|" + text.toLowerCase()) == false) {
						return;
				}
				Entry e = new Entry();
				e.app = w.app.id;
				e.kind = "action";
				e.label = text;
				e.section = w.section;
				e.panel = w.panel;
				e.tab = tab;
				e.action = act;
				e.note = w.note;
				e.control = "button";
				// A title that only repeats the caption adds no hint.
				e.hint = n.attr("title").equals(text) ? "" : UiMap.cut(n.attr("title"), 200);
				e.path = new Vector(path);
				e.href = UiMap.link(w.app, w.section, w.panel, tab, "", "", act, "");
				// The ref uses the action slug, so the same action in another panel or tab gets a
				// -2 suffix.
				e.ref = w.app.id + "/" + w.section + "/!" + slug(act);
				add(e, w.refs);
		}

		// --- plugin screens, read from their JSON schemas --------------------------------

		void plugins (App app, File dir, String sectionId, HashSet refs) {
				// The section id defaults to "plugins", and the label to "Plugins" when sections()
				// did not record that id.
				if (sectionId.equals("")) {
						sectionId = "plugins";
				}
				String sectionLabel = (app.sections.get(sectionId) == null) ? "Plugins" : String.valueOf(app.sections.get(sectionId));
				File[] files = dir.listFiles();
				if (files == null) {
						return;
				}
				// Sorted so that plugin entries, and the -2 refs given on collision, come out in
				// the same order on every build.
				Arrays.sort(files);
				Vector names = new Vector();
				for (int x = 0 ; x < files.length ; x++) {
						if ((files[x].isFile() == false) || (files[x].getName().endsWith(".js") == false)) {
								continue;
						}
						try {
								String js = UiMap.read(files[x]);
								int at = js.indexOf("export default");
								if (at < 0) {
										continue;
								}
								// Everything from the first '{' after the export to the end of the
								// file is parsed, so the object must be the last thing in the file
								// apart from trailing semicolons.
								String json = js.substring(js.indexOf('{', at)).trim();
								while (json.endsWith(";")) {
										json = json.substring(0, json.length() - 1).trim();
								}
								Object o = JSONValue.parse(json);
								if ((o instanceof Map) == false) {
										continue;
								}
								Map schema = (Map) o;
								String name = str(schema.get("name"));
								if (name.equals("")) {
										continue;
								}
								names.addElement(name);
								Vector path = new Vector();
								path.addElement(app.label);
								path.addElement(sectionLabel);
								Entry e = new Entry();
								e.app = app.id;
								e.kind = "plugin";
								e.label = name;
								e.section = sectionId;
								e.panel = sectionId;
								e.plugin = name;
								e.hint = "Plugin";
								e.path = new Vector(path);
								e.href = UiMap.link(app, sectionId, sectionId, "", "", name, "", "");
								e.ref = app.id + "/" + sectionId + "/" + name;
								add(e, refs);
								Vector deeper = new Vector(path);
								deeper.addElement(name);
								// A fresh seen per plugin: ids are unique within one plugin across
								// all its tabs, while two plugins may share an id.
								pluginNodes(app, sectionId, name, schema.get("nodes"), deeper, new HashSet(), refs, 0);
						} catch (Throwable e) {
						}
				}
				// Plugin names join the parts list only when sections() made one for this section
				// id.
				Object parts = app.parts.get(sectionId);
				if (parts instanceof Vector) {
						((Vector) parts).addAll(names);
				}
		}

		/** items with the d-n / d-n-i classes are not user fields (plugin_comment is kept) */
		static boolean carrier (Object cls) {
				return (cls instanceof List)
						&& (((List) cls).contains("d-n") || ((List) cls).contains("d-n-i"));
		}

		// rows and tab strips can nest deeply in a schema; bound the recursion anyway
		static final int MAX_NODE_DEPTH = 12;

		void pluginNodes (App app, String sectionId, String plugin, Object nodes, Vector path, HashSet seen, HashSet refs, int depth) {
				if ((nodes instanceof List) == false) {
						return;
				}
				// depth starts at 0 and the test is >, so 13 levels are read.
				if (depth > MAX_NODE_DEPTH) {
						return; // a pathological schema must not exhaust the stack
				}
				List list = (List) nodes;
				for (int x = 0 ; x < list.size() ; x++) {
						if ((list.get(x) instanceof Map) == false) {
								continue;
						}
						Map node = (Map) list.get(x);
						String k = str(node.get("k"));
						if ((k.equals("tabs")) && (node.get("tabs") instanceof List)) {
								List tabs = (List) node.get("tabs");
								for (int i = 0 ; i < tabs.size() ; i++) {
										if ((tabs.get(i) instanceof Map) == false) {
												continue;
										}
										Map tab = (Map) tabs.get(i);
										String title = UiMap.caption(str(tab.get("title")).equals("") ? str(tab.get("name")) : str(tab.get("title")));
										// help and instructions tabs are prose, not fields
										if ((title.equalsIgnoreCase("help")) || (title.equalsIgnoreCase("instructions"))) {
												continue;
										}
										Vector deeper = new Vector(path);
										if (title.equals("") == false) {
												deeper.addElement(title);
										}
										pluginNodes(app, sectionId, plugin, tab.get("nodes"), deeper, seen, refs, depth + 1);
								}
								continue;
						}
						if (k.equals("section")) {
								String title = UiMap.caption(str(node.get("title")));
								Vector deeper = new Vector(path);
								if ((title.equals("") == false) && (title.length() <= 80)) {
										deeper.addElement(title);
								}
								pluginNodes(app, sectionId, plugin, node.get("nodes"), deeper, seen, refs, depth + 1);
								continue;
						}
						if (k.equals("row") && (node.get("items") instanceof List)) {
								List items = (List) node.get("items");
								// label-for pairing within the row
								HashMap byFor = new HashMap();
								// loose is the row's first label without a for. It captions any
								// field in the row that has no label of its own.
								String loose = "";
								for (int i = 0 ; i < items.size() ; i++) {
										if ((items.get(i) instanceof Map) == false) {
												continue;
										}
										Map item = (Map) items.get(i);
										if (str(item.get("k")).equals("label")) {
												if (str(item.get("for")).equals("") == false) {
														byFor.put(str(item.get("for")), str(item.get("text")));
												} else if (loose.equals("")) {
														loose = str(item.get("text"));
												}
										}
								}
								for (int i = 0 ; i < items.size() ; i++) {
										if ((items.get(i) instanceof Map) == false) {
												continue;
										}
										Map item = (Map) items.get(i);
										String ik = str(item.get("k"));
										String id = str(item.get("id"));
										// The literal id "undefined" is treated as no id.
										if ((id.equals("")) || (id.equals("undefined"))) {
												continue;
										}
										if ((carrier(item.get("cls"))) && ((id.equals("plugin_comment")) == false)) {
												continue;
										}
										String text = "";
										String control = "text";
										if (ik.equals("field")) {
												// Caption order: the label pointing at this id, then
												// the row's loose label, then the item's own label,
												// then its placeholder.
												text = (byFor.get(id) != null) ? String.valueOf(byFor.get(id))
														: (loose.equals("") == false) ? loose
														: (str(item.get("label")).equals("") == false) ? str(item.get("label"))
														: str(item.get("placeholder"));
												String t = str(item.get("type"));
												control = t.equals("select") ? "list" : t.equals("textarea") ? "text area" : t.equals("password") ? "secret" : "text";
										} else if ((ik.equals("check")) || (ik.equals("radio")) || (ik.equals("action"))) {
												text = str(item.get("label"));
												control = ik.equals("check") ? "checkbox" : ik.equals("radio") ? "choice" : "button";
										} else {
												continue; // other item kinds are not fields
										}
										text = UiMap.caption(text);
										// seen.add is tested last, so an item dropped for a short,
										// long or skip-word caption does not reserve its id. A
										// later item with the same id and a usable caption still
										// gets in.
										if ((text.length() < 2) || (text.length() > 160) || (SKIP_WORDS.contains(text.toLowerCase())) || (seen.add(id) == false)) {
												continue;
										}
										Entry e = new Entry();
										e.app = app.id;
										e.kind = ik.equals("action") ? "action" : "field";
										e.label = text;
										e.section = sectionId;
										e.panel = sectionId;
										e.plugin = plugin;
										e.field = id;
										e.key = id;
										e.control = control;
										e.hint = UiMap.cut(UiMap.caption(str(item.get("title"))), 240);
										e.path = new Vector(path);
										e.href = UiMap.link(app, sectionId, sectionId, "", id, plugin, "", "");
										e.ref = app.id + "/" + sectionId + "/" + plugin + "/" + id;
										add(e, refs);
								}
						}
				}
		}

		/** percent-encodes a link value (spaces as %20) */
		static String enc (String s) {
				try {
						// URLEncoder form-encodes a space as '+' and a real plus as %2B, so
						// turning '+' into %20 only touches spaces. UTF-8 is a charset every Java
						// runtime must support.
						return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
				} catch (Exception e) {
						return "";
				}
		}

		/**
		 * Example: for a deep app with href "app.html", section "prefs", panel "ftp" and tab
		 * "main", this gives "app.html#prefs&panel=ftp&tab=main". The key order is fixed, and an
		 * empty section gives the bare href.
		 */
		static String link (App app, String section, String panel, String tab, String field, String plugin, String action, String group) {
				StringBuilder sb = new StringBuilder(app.href);
				if (section.equals("")) {
						return sb.toString();
				}
				sb.append('#').append(section);
				// only deep apps read the panel/tab/... keys after the section; the others get
				// the bare #section route
				if (app.deep == false) {
						return sb.toString();
				}
				if (panel.equals("") == false) {
						sb.append("&panel=").append(UiMap.enc(panel));
				}
				if (tab.equals("") == false) {
						sb.append("&tab=").append(UiMap.enc(tab));
				}
				if (plugin.equals("") == false) {
						sb.append("&plugin=").append(UiMap.enc(plugin));
				}
				if (field.equals("") == false) {
						sb.append("&field=").append(UiMap.enc(field));
				}
				if (action.equals("") == false) {
						sb.append("&action=").append(UiMap.enc(action));
				}
				if (group.equals("") == false) {
						sb.append("&group=").append(UiMap.enc(group));
				}
				return sb.toString();
		}

		/**
		 * Example: "Users & Groups" gives "users-groups". A run of any other characters becomes
		 * one dash, including non-ASCII letters ("Größe" gives "gr-e"). There is no leading or
		 * trailing dash, reading stops once 60 characters are built, and an empty result is "x".
		 */
		static String slug (String s) {
				StringBuilder sb = new StringBuilder();
				for (int x = 0 ; (x < s.length()) && (sb.length() < 60) ; x++) {
						char c = Character.toLowerCase(s.charAt(x));
						if (((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9')) || (c == '_')) {
								sb.append(c);
						} else if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) != '-')) {
								sb.append('-');
						}
				}
				while ((sb.length() > 0) && (sb.charAt(sb.length() - 1) == '-')) {
						sb.setLength(sb.length() - 1);
				}
				return (sb.length() == 0) ? "x" : sb.toString();
		}

		// ---------------- lookup -----------------------------------------------------------

		/** STOP: glue words left out of a question. ALSO: a question word, then the related
		    words it should also meet, so a question phrased in a related word still finds the
		    entries that use the concept. */
		static final HashSet STOP = new HashSet(Arrays.asList(new String[]{"the","a","an","to","of","for","in","on","at","and","or","is","are","do","does","i","how","where","what","which","my","can","it","this","that","with","be"}));
		/**
		 * Each row is a question word followed by the words it also reaches; the reverse direction
		 * needs its own row, as with tls and ssl. Rows are compared with stemmed tokens, so a
		 * first word that stem() would change could never match.
		 */
		static final String[][] ALSO = {{"2fa", "otp", "two", "factor"}, {"mfa", "otp", "two", "factor"}, {"totp", "otp"}, {"tls", "ssl"}, {"ssl", "tls"}, {"cert", "certificate"}, {"certificate", "cert", "ssl"}, {"email", "mail", "smtp"}, {"mail", "email", "smtp"}, {"ban", "banning", "block"}, {"block", "ban", "banning"}, {"brute", "hammering", "hammer"}, {"bruteforce", "hammering", "hammer"}, {"lockout", "hammering", "failure"}, {"sso", "saml", "oidc"}, {"port", "server", "listener"}, {"listener", "port", "server"}, {"bandwidth", "speed"}, {"throttle", "speed", "limit"}, {"whitelist", "allow", "restriction"}, {"allowlist", "allow", "restriction"}, {"blacklist", "ban", "block"}, {"firewall", "ip", "restriction"}, {"logo", "branding", "customization"}, {"branding", "logo", "customization"}, {"theme", "customization", "css"}, {"sftp", "ssh"}, {"ssh", "sftp"}, {"folder", "directory", "dir"}, {"directory", "folder", "dir"}, {"timeout", "idle", "time"}, {"quota", "limit"}, {"share", "sharing"}, {"link", "url"}, {"url", "link"}, {"cluster", "replication"}, {"ha", "replication", "cluster"}, {"syslog", "logging"}, {"siem", "logging", "target"}, {"antivirus", "icap", "virus"}, {"virus", "icap"}, {"captcha", "recaptcha"}, {"remote", "support"}, {"screen", "support", "session"}, {"ldap", "crushldapgroup"}, {"ad", "ldap"}, {"saml", "samlsso"}, {"oidc", "crushoidc"}, {"duo", "crushduo"}, {"ai", "assistant"}, {"chatgpt", "assistant"}, {"claude", "assistant"}, {"update", "upgrade"}, {"upgrade", "update"}, {"license", "registration"}, {"licence", "registration"}, {"webhook", "postback", "http"}, {"encrypt", "encryption", "pgp"}};

		/** cut trailing s/es/ies so plurals and light inflections meet their singular forms */
		static String stem (String w) {
				// Examples: "ports" becomes "port"; "status", "class", "analysis" and three-letter
				// words such as "yes" stay as they are.
				if ((w.length() > 4) && (w.endsWith("ies"))) {
						return w.substring(0, w.length() - 3) + "y"; // policies -> policy
				}
				if ((w.length() > 4) && (w.endsWith("sses"))) {
						return w.substring(0, w.length() - 2); // addresses -> address
				}
				if ((w.length() > 3) && (w.endsWith("s")) && (w.endsWith("ss") == false) && (w.endsWith("us") == false) && (w.endsWith("is") == false)) {
						return w.substring(0, w.length() - 1);
				}
				return w;
		}

		/** split a label / sentence into lowercased, suffix-stemmed words. A word with
		    capital humps ("PublicKey") yields its parts and also their concatenation
		    ("publickey"). Apostrophes join ("don't" -> one word); any other non-letter splits.
		    Public: the assistant scores concept matches with the same word function. */
		public static String[] words (String s) {
				Vector out = new Vector();
				if (s == null) {
						return new String[0];
				}
				StringBuilder cur = new StringBuilder();
				StringBuilder whole = new StringBuilder();
				int parts = 0;
				// x runs one past the end, with a space as sentinel, so the last word is flushed
				// like any other. Example: "PublicKey file" gives public, key, publickey, file.
				for (int x = 0 ; x <= s.length() ; x++) {
						char c = (x < s.length()) ? s.charAt(x) : ' ';
						if ((c == '\'') || (c == '\u2019')) {
								continue; // DON'T -> one word, not DON | T
						}
						boolean letter = Character.isLetterOrDigit(c);
						// a capital after a lowercase letter starts a new part of the same word
						boolean hump = letter && (cur.length() > 0) && Character.isUpperCase(c) && Character.isLowerCase(s.charAt(x - 1));
						if ((letter == false) || (hump)) {
								if (cur.length() > 0) {
										out.addElement(stem(cur.toString().toLowerCase()));
										whole.append(cur);
										parts++;
										cur.setLength(0);
								}
								if (letter == false) {
										if (parts > 1) {
												// a word of several parts also adds the concatenation
												out.addElement(stem(whole.toString().toLowerCase()));
										}
										whole.setLength(0);
										parts = 0;
								}
						}
						if (letter) {
								cur.append(c);
						}
				}
				String[] a = new String[out.size()];
				out.copyInto(a);
				return a;
		}

		/** per-entry word index for search(): built once per entry, reused across every token */
		static void index (Entry e) {
				// wPath includes the plugin name and wKey joins key, field and action. nLabel is
				// the stemmed label words joined by single spaces, compared with the question in
				// the same form.
				e.wLabel = words(e.label);
				StringBuilder p = new StringBuilder();
				for (int x = 0 ; x < e.path.size() ; x++) {
						p.append(e.path.elementAt(x)).append(' ');
				}
				e.wPath = words(p.toString() + " " + e.plugin);
				e.wKey = words(e.key + " " + e.field + " " + e.action);
				e.wHint = words(e.hint);
				e.wOpts = words(e.opts);
				e.nLabel = join(words(e.label));
		}

		static String join (String[] w) {
				StringBuilder sb = new StringBuilder();
				for (int x = 0 ; x < w.length ; x++) {
						sb.append((x > 0) ? " " : "").append(w[x]);
				}
				return sb.toString();
		}

		/** how well one query word meets a word list: 1 exact, 0.75 word-prefix, 0.6 simple
		    stem prefix, 0.45 substring, 0 none */
		static double meet (String t, String[] words) {
				double best = 0;
				// The loop stops at the first exact match. The 0.45 case needs t strictly inside
				// w, because t at the start is already the prefix case.
				for (int x = 0 ; (x < words.length) && (best < 1) ; x++) {
						String w = words[x];
						if (w.equals(t)) {
								best = 1;
						} else if ((w.startsWith(t)) && (t.length() >= 2)) {
								best = Math.max(best, 0.75); // t = prefix of w
						} else if (t.length() >= 5 && w.startsWith(t.substring(0, t.length() - 1))) {
								best = Math.max(best, 0.6); // t minus its last letter = prefix of w ("enables" vs "enable")
						} else if (t.length() >= 4 && w.indexOf(t) > 0) {
								best = Math.max(best, 0.45); // a word of 4+ letters inside a longer one
						}
				}
				return best;
		}

		/** best meet of a word over the parts of an entry: its label, its setting key, its
		    place, then its hint and options, which weigh more on places than on fields. */
		static double meetEntry (String t, Entry e) {
				// Weights are label 10, key 6, place 5, hint 4 on places or 2 elsewhere, and
				// options or extra words 4 or 1.5. The best part wins, so a word found in several
				// parts still counts once, at most 10.
				double s = 10 * meet(t, e.wLabel);
				s = Math.max(s, 6 * meet(t, e.wKey));
				s = Math.max(s, 5 * meet(t, e.wPath));
				boolean place = (e.kind.equals("app")) || (e.kind.equals("screen")) || (e.kind.equals("section")) || (e.kind.equals("item"));
				s = Math.max(s, (place ? 4 : 2) * meet(t, e.wHint));
				// select options and extra words answer where-is-X questions best on places
				s = Math.max(s, (place ? 4 : 1.5) * meet(t, e.wOpts));
				return s;
		}

		public static class Hit {
				public Entry entry;
				public double score;
				public boolean whole; // every distinct question word matched something here
		}

		/** Return places ranked for a question. Places where every distinct question word is
		    met (in the caption, setting key, place or screen words) come first. When no place
		    meets every word, places meeting at least half of them are returned. */
		public Vector search (String query, int limit, String app) {
				String[] raw = UiMap.words(query);
				Vector tokens = new Vector();
				for (int x = 0 ; x < raw.length ; x++) {
						// One-letter words, stop words and repeats are left out, so a repeated
						// word never counts twice in met or in score.
						if ((raw[x].length() > 1) && (STOP.contains(raw[x]) == false) && (tokens.contains(raw[x]) == false)) {
								tokens.addElement(raw[x]);
						}
				}
				// A question of only stop words or one-letter words is scored with those words, so
				// "how do I" still ranks something.
				if (tokens.size() == 0) {
						// an all-stop-word question: score with whatever was there
						for (int x = 0 ; x < raw.length ; x++) {
								if (tokens.contains(raw[x]) == false) {
										tokens.addElement(raw[x]);
								}
						}
				}
				Vector hits = new Vector();
				if (tokens.size() == 0) {
						return hits;
				}
				// the whole question as one phrase: a caption that IS the question outranks
				// captions that merely contain the words
				String phrase = UiMap.join((String[]) tokens.toArray(new String[0]));
				// fallback: places meeting some of the question words
				Vector partial = new Vector();
				for (int x = 0 ; x < entries.size() ; x++) {
						Entry e = (Entry) entries.elementAt(x);
						if ((app != null) && (app.equals("") == false) && (e.app.equals(app) == false)) {
								continue;
						}
						double score = 0;
						int met = 0;
						boolean allInLabel = true;
						for (int i = 0 ; i < tokens.size() ; i++) {
								String t = (String) tokens.elementAt(i);
								double s = meetEntry(t, e), inLabel = meet(t, e.wLabel);
								// follow the ALSO near keys so a word met by a related word counts as met
								for (int a = 0 ; a < UiMap.ALSO.length ; a++) {
										if (UiMap.ALSO[a][0].equals(t)) {
												for (int k = 1 ; k < UiMap.ALSO[a].length ; k++) {
														s = Math.max(s, 0.6 * meetEntry(UiMap.ALSO[a][k], e));
														inLabel = Math.max(inLabel, 0.6 * meet(UiMap.ALSO[a][k], e.wLabel));
												}
										}
								}
								// 0.6 is the floor for a word to count as on the label. An exact
								// (1), prefix (0.75) or stem (0.6) meet passes and a substring
								// (0.45) does not. Through ALSO only an exact meet passes: 0.6 x 1
								// = 0.6, but 0.6 x 0.75 = 0.45.
								if (inLabel < 0.6) {
										allInLabel = false;
								}
								if (s > 0) {
										met++;
								}
								score += s;
						}
						if (met == 0) {
								continue;
						}
						Hit h = new Hit();
						h.entry = e;
						h.whole = (met == tokens.size());
						// Worked example: "ssl port" against a field labelled "SSL port" scores 10
						// + 10 for the words, +6 for all on the label, +20 for the exact caption
						// and -2/6 for length, about 45.7. A section with that caption would get 3
						// more.
						if (allInLabel) {
								score += 6; // every question word lands on the label itself
								// an exact caption match outranks a label starting with the
								// phrase, which outranks one merely containing it
								if (e.nLabel.equals(phrase)) {
										score += 20;
								} else if (e.nLabel.startsWith(phrase)) {
										score += 10;
								} else if (e.nLabel.indexOf(phrase) >= 0) {
										score += 8;
								}
								if (((e.kind.equals("field")) == false) && (e.kind.equals("action") == false)) {
										score += 3; // a place beats one of its fields or buttons
								}
						}
						// long captions lose a little; buttons lose a point
						score -= Math.min(3.0, e.wLabel.length / 6.0);
						if (e.kind.equals("action")) {
								score -= 1;
						}
						// A partial hit loses 8 per unmet word. It is kept only when at least half
						// the words met, so 1 of 2 stays and 1 of 3 is dropped.
						h.score = score - (h.whole ? 0 : 8 * (tokens.size() - met));
						if (h.whole) {
								hits.addElement(h);
						} else if (met * 2 >= tokens.size()) {
								partial.addElement(h); // met at least half the question: worth naming
						}
				}
				// Partial hits are used only when no entry met every word. The two lists are never
				// mixed, which is why answer() reads whole from the first hit alone.
				if (hits.size() == 0) {
						hits = partial;
				}
				Collections.sort(hits, new Comparator() {
						public int compare (Object a, Object b) {
								return Double.compare(((Hit) b).score, ((Hit) a).score);
						}
				});
				// At least one hit is kept, even for a limit of 0 or less. The sort is stable, so
				// equal scores keep map order.
				while (hits.size() > Math.max(1, limit)) {
						hits.removeElementAt(hits.size() - 1);
				}
				return hits;
		}

		/**
		 * A linear scan; refs are unique within one map because add() suffixes collisions.
		 */
		public Entry byRef (String ref) {
				for (int x = 0 ; x < entries.size() ; x++) {
						if (((Entry) entries.elementAt(x)).ref.equals(ref)) {
								return (Entry) entries.elementAt(x);
						}
				}
				return null;
		}

		/** A question answered as plain text: the best places with where they are, their
		    kind, key, ref, hint and notes. */
		public String answer (String query, int limit, String app) {
				// An empty map answers with the build problem when there is one.
				if (entries.size() == 0) {
						return problem.equals("") ? "This server has no map of its admin screens." : problem;
				}
				Vector hits = search(query, limit, app);
				if (hits.size() == 0) {
						return "Nothing in the admin screens matches \"" + query + "\". Try other words: the caption as a screen would show it, or the setting's key.";
				}
				StringBuilder sb = new StringBuilder();
				boolean whole = ((Hit) hits.elementAt(0)).whole;
				sb.append(hits.size()).append(whole ? " places match \"" : " places match some of the words of \"").append(query).append("\", best first:\n");
				// Notes go into a set, so each distinct note is printed once, in set order.
				HashSet notes = new HashSet();
				for (int x = 0 ; x < hits.size() ; x++) {
						Entry e = ((Hit) hits.elementAt(x)).entry;
						sb.append(x + 1).append(". ").append(e.place()).append("\n   ");
						sb.append(kindWord(e));
						// The setting key is shown only for fields and panels.
						if ((e.key.equals("") == false) && ((e.kind.equals("field")) || (e.kind.equals("panel")))) {
								sb.append(", setting key ").append(e.key);
						}
						sb.append(", ref ").append(e.ref).append('\n');
						if (e.hint.equals("") == false) {
								sb.append("   ").append(e.hint).append('\n');
						}
						if ((e.opts.equals("") == false) && (e.kind.equals("field"))) {
								sb.append("   choices: ").append(e.opts).append('\n');
						}
						if (e.note.equals("") == false) {
								notes.add(e.note);
						}
				}
				Iterator i = notes.iterator();
				while (i.hasNext()) {
						sb.append("Note: ").append(i.next()).append('\n');
				}
				return sb.toString();
		}

		static String kindWord (Entry e) {
				if (e.kind.equals("field")) {
						return e.control.equals("") ? "a field" : ("a " + e.control + " field");
				}
				if (e.kind.equals("action")) {
						return "a button";
				}
				if (e.kind.equals("group")) {
						return "a group of fields";
				}
				if (e.kind.equals("tab")) {
						return "a tab";
				}
				if (e.kind.equals("panel")) {
						return "a panel";
				}
				if (e.kind.equals("section")) {
						return "a section of " + UiMap.appLabel(e);
				}
				if (e.kind.equals("plugin")) {
						return "a plugin";
				}
				if (e.kind.equals("app")) {
						return "an admin app (top bar)";
				}
				return "a screen";
		}

		static String appLabel (Entry e) {
				return (e.path.size() > 0) ? String.valueOf(e.path.elementAt(0)) : e.app;
		}

		/** The compact map as plain text, for the assistant's prompt. */
		public synchronized String overview () {
				// The overview is built once per map object; a rebuild in get() makes a new object
				// and so a new overview.
				if (overview != null) {
						return overview;
				}
				StringBuilder sb = new StringBuilder();
				for (int x = 0 ; x < apps.size() ; x++) {
						App a = (App) apps.elementAt(x);
						sb.append("- ").append(a.label);
						if (a.about.equals("") == false) {
								sb.append(": ").append(a.about);
						}
						if (a.places.size() > 0) {
								sb.append(" Tabs: ").append(UiMap.list(a.places)).append('.');
						}
						if (a.enter.equals("") == false) {
								sb.append(" (").append(a.enter).append(")");
						}
						if (a.sections.size() > 0) {
								sb.append(" Sections: ");
								Iterator i = a.sections.keySet().iterator();
								boolean first = true;
								while (i.hasNext()) {
										Object id = i.next();
										sb.append(first ? "" : "; ").append(a.sections.get(id));
										first = false;
										Vector parts = (Vector) a.parts.get(id);
										// Parts lists longer than 12 are left out, and only the
										// section name is shown.
										if ((parts != null) && (parts.size() > 0) && (parts.size() <= 12)) {
												sb.append(" [").append(UiMap.list(parts)).append("]");
										}
								}
								sb.append('.');
						}
						sb.append('\n');
				}
				overview = sb.toString().trim();
				return overview;
		}

		static String list (Vector v) {
				StringBuilder sb = new StringBuilder();
				for (int x = 0 ; x < v.size() ; x++) {
						sb.append((x > 0) ? ", " : "").append(v.elementAt(x));
				}
				return sb.toString();
		}

		static Map entryJson (Entry e, HashMap pathAt, ArrayList paths) {
				LinkedHashMap o = new LinkedHashMap();
				o.put("r", e.ref);
				o.put("a", e.app);
				o.put("k", e.kind);
				o.put("l", e.label);
				// paths repeat across many entries - store each once and point at it
				String where = e.where();
				// "p" indexes into this call's paths list, so each distinct breadcrumb is stored
				// once per reply.
				Object at = pathAt.get(where);
				if (at == null) {
						at = paths.size();
						pathAt.put(where, at);
						paths.add(new ArrayList(e.path));
				}
				o.put("p", at);
				if (e.section.equals("") == false) {
						o.put("s", e.section);
				}
				if (e.panel.equals("") == false) {
						o.put("n", e.panel);
				}
				if (e.tab.equals("") == false) {
						o.put("t", e.tab);
				}
				if (e.field.equals("") == false) {
						o.put("f", e.field);
				}
				// "y" appears only when the key differs from "f".
				if ((e.key.equals("") == false) && (e.key.equals(e.field) == false)) {
						o.put("y", e.key);
				}
				if (e.hint.equals("") == false) {
						o.put("h", e.hint);
				}
				if (e.plugin.equals("") == false) {
						o.put("g", e.plugin);
				}
				if (e.action.equals("") == false) {
						o.put("x", e.action);
				}
				if (e.control.equals("") == false) {
						o.put("c", e.control);
				}
				if (e.opts.equals("") == false) {
						o.put("o", e.opts);
				}
				// entries without a section carry their href as is
				if (e.section.equals("")) {
						o.put("u", e.href);
				}
				return o;
		}

		/** Map for one app, or for everything, as JSON for the browser: apps, the ALSO and
		    STOP word sets, shared breadcrumb paths and the entries. */
		public Map json (String app) {
				LinkedHashMap o = new LinkedHashMap();
				o.put("version", version);
				if (problem.equals("") == false) {
						o.put("problem", problem);
				}
				ArrayList al = new ArrayList();
				for (int x = 0 ; x < apps.size() ; x++) {
						App a = (App) apps.elementAt(x);
						LinkedHashMap ao = new LinkedHashMap();
						ao.put("id", a.id);
						ao.put("label", a.label);
						ao.put("href", a.href);
						ao.put("deep", a.deep);
						al.add(ao);
				}
				o.put("apps", al);
				// ALSO rides along so the browser can follow the same near keys
				ArrayList also = new ArrayList();
				for (int x = 0 ; x < UiMap.ALSO.length ; x++) {
						also.add(new ArrayList(Arrays.asList(UiMap.ALSO[x])));
				}
				o.put("also", also);
				// STOP too, sorted, so the browser leaves out the same glue words
				ArrayList stop = new ArrayList(UiMap.STOP);
				Collections.sort(stop);
				o.put("stop", stop);
				ArrayList el = new ArrayList();
				ArrayList paths = new ArrayList();
				HashMap pathAt = new HashMap();
				for (int x = 0 ; x < entries.size() ; x++) {
						Entry e = (Entry) entries.elementAt(x);
						// A null or empty app selects every entry; apps, also and stop are always
						// sent whole.
						if ((app == null) || (app.equals("")) || (e.app.equals(app))) {
								el.add(UiMap.entryJson(e, pathAt, paths));
						}
				}
				o.put("paths", paths);
				o.put("entries", el);
				return o;
		}

		/** A place as JSON, for the assistant's structured answers. */
		public static Map place (Entry e) {
				LinkedHashMap o = new LinkedHashMap();
				o.put("ref", e.ref);
				o.put("label", e.label);
				o.put("where", e.where());
				o.put("kind", e.kind);
				o.put("app", e.app);
				o.put("href", e.href);
				return o;
		}
}
