package com.branevik.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A native web view inside a native window. The SWT jar is copied out of
 * this build's own assets into an application directory and put on a
 * URLClassLoader, and every org.eclipse.swt type used here is loaded from
 * that one loader by name. Everything is by name, never compiled against,
 * so this builds without SWT on the classpath.
 */
public class WebWindow {

	public static final String SWT_VERSION = "3.135.0";

	public static Consumer<String> log = new Consumer<String>() {
		@Override public void accept(String s) {
			System.out.println(new java.util.Date() + ":WebWindow:" + s);
		}
	};

	// Asked before the window goes away (close button, window menus)
	public interface CloseGuard {
		String closeQuestion(); // null to close without asking
	}

	final String app_name;
	final String title;
	final String url;

	int width = 980;
	int height = 760;
	int min_width = 700;
	int min_height = 520;

	byte[] icon_png = null;
	CloseGuard close_guard = null;

	ClassLoader cl = null;

	// Every org.eclipse.swt type is loaded through cl, by name
	Class c_swt = null;
	Class c_display = null;
	Class c_widget = null;
	Class c_shell = null;
	Class c_browser = null;
	Class c_listener = null;

	/**
	 * Volatile because close() and asyncExec read these from other threads.
	 */
	volatile Object display = null;
	volatile Object shell = null;
	volatile Object browser = null;

	// Set by close() once we decided to close, so the guard stops asking
	volatile boolean force_close = false;

	public WebWindow(String app_name, String title, String url) {
		this.app_name = app_name;
		this.title = title;
		this.url = url;
	}

	public WebWindow size(int width, int height, int min_width, int min_height) {
		this.width = width;
		this.height = height;
		this.min_width = min_width;
		this.min_height = min_height;
		return this;
	}

	public WebWindow icon(byte[] png) {
		this.icon_png = png;
		return this;
	}

	public WebWindow closeGuard(CloseGuard guard) {
		this.close_guard = guard;
		return this;
	}

	static boolean mac() {
		// A missing os.name reads as empty and matches neither platform.
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	static boolean windows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/**
	 * The SWT jar name for this OS and architecture, or null where none is
	 * bundled.
	 */
	public static String swtJarName() {
		String arch = System.getProperty("os.arch", "").toLowerCase();
		// Both JVM spellings of 64-bit ARM and of x86-64 are accepted.
		boolean arm = arch.equals("aarch64") || arch.equals("arm64");
		boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
		String name = null;
		if (mac()) {
			name = arm ? "org.eclipse.swt.cocoa.macosx.aarch64" : (x64 ? "org.eclipse.swt.cocoa.macosx.x86_64" : null);
		} else if (windows()) {
			// Only 64-bit x86 has a jar on Windows. Other systems get null.
			name = x64 ? "org.eclipse.swt.win32.win32.x86_64" : null;
		}
		return name == null ? null : name + "-" + SWT_VERSION + ".jar";
	}

	/**
	 * Put the matching SWT jar in the first of the given directories that
	 * takes it and return it, copied out of this build's assets. An existing
	 * file is used only after checking its size and SHA-256 against the
	 * bundled bytes, otherwise the file is (re)written; the next directory is
	 * tried when writing fails.
	 */
	public static File swtJar(File... dirs) {
		String name = swtJarName();
		if (name == null)
			return null;
		byte[] b = null;
		try {
			InputStream in = WebWindow.class.getResourceAsStream("/assets/swt/" + name);
			if (in == null) {
				log.accept("This build has no assets/swt/" + name + ".");
				return null;
			}
			b = readAll(in);
		} catch (Exception e) {
			log.accept("Reading assets/swt/" + name + " failed: " + e);
			return null;
		}
		byte[] want = sha256(b);

		for (int x = 0; x < dirs.length; x++) {
			final File dir = dirs[x];
			if (dir == null)
				continue;
			File f = new File(dir, name);
			try {
				// The cheap length check runs before the file is hashed. The file is reused only
				// on an exact SHA-256 match.
				if (f.isFile() && f.length() == b.length && java.util.Arrays.equals(sha256(java.nio.file.Files.readAllBytes(f.toPath())), want)) {
					return f;
				}
				dir.mkdirs();
				// The bytes go to a .tmp file first, so the final name is only replaced once the
				// whole jar has been written.
				File tmp = new File(dir, name + ".tmp");
				FileOutputStream out = new FileOutputStream(tmp, false);
				try {
					out.write(b);
				} finally {
					out.close();
				}
				java.nio.file.Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// Other SWT jars in the directory are no longer used
				File[] others = dir.listFiles();
				// Cleanup runs only after the new jar is in place. listFiles returns null when the
				// directory cannot be read.
				for (int xx = 0; others != null && xx < others.length; xx++) {
					String n = others[xx].getName();
					if (n.startsWith("org.eclipse.swt.") && n.endsWith(".jar") && !n.equals(name)) {
						others[xx].delete();
					}
				}
				return f;
			} catch (Exception e) {
				log.accept("Could not put the SWT jar in " + dir + ": " + e);
			}
		}
		return null;
	}

	/**
	 * Whether this JVM was started on the macOS first thread, as the
	 * environment of this process reports it. Always true elsewhere.
	 */
	public static boolean onFirstThread() {
		if (!mac())
			return true;
		// The macOS java launcher sets this variable to "1" for its own pid when started with
		// -XstartOnFirstThread. Any other value counts as not on the first thread.
		return "1".equals(System.getenv("JAVA_STARTED_ON_FIRST_THREAD_" + ProcessHandle.current().pid()));
	}

	public static boolean onMainThread(File swt_jar) {
		if (!mac())
			return true;
		// Started on the first thread, and AppKit agrees this is the main thread
		if (!onFirstThread())
			return false;
		try {
			// NSThread comes from the same loader as every other SWT class. Any failure, including
			// a jar without that class, answers false.
			return (Boolean) swtLoader(swt_jar)
					.loadClass("org.eclipse.swt.internal.cocoa.NSThread")
					.getMethod("isMainThread").invoke(null);
		} catch (Throwable t) {
			log.accept("Could not ask AppKit for the main thread: " + t);
			return false;
		}
	}

	// One class loader per jar, so every use of the same jar shares SWT's classes
	static final Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

	/**
	 * Keyed by canonical path, so two File objects for the same jar share one loader and one set
	 * of SWT classes. Loaders are kept for the life of the process, and their parent is this
	 * class's loader.
	 */
	static synchronized ClassLoader swtLoader(File swt_jar) throws Exception {
		String key = swt_jar.getCanonicalPath();
		ClassLoader l = loaders.get(key);
		if (l == null) {
			l = new URLClassLoader(new URL[] { swt_jar.toURI().toURL() }, WebWindow.class.getClassLoader());
			loaders.put(key, l);
		}
		return l;
	}

	/**
	 * Start SWT from the given jar and show the window. Blocks until the
	 * window is closed. Returns false when the window was never shown.
	 */
	public boolean run(File swt_jar) {
		boolean shown = false;
		try {
			cl = swtLoader(swt_jar);
			c_swt = cl.loadClass("org.eclipse.swt.SWT");
			c_display = cl.loadClass("org.eclipse.swt.widgets.Display");
			c_widget = cl.loadClass("org.eclipse.swt.widgets.Widget");
			c_shell = cl.loadClass("org.eclipse.swt.widgets.Shell");
			c_browser = cl.loadClass("org.eclipse.swt.browser.Browser");
			c_listener = cl.loadClass("org.eclipse.swt.widgets.Listener");
			Class c_composite = cl.loadClass("org.eclipse.swt.widgets.Composite");
			Class c_layout = cl.loadClass("org.eclipse.swt.widgets.Layout");

			// The app name is set before the Display is created
			c_display.getMethod("setAppName", String.class).invoke(null, app_name);
			// SWT requires the Display to be used on the thread that created it, so this thread
			// becomes the UI thread. On the Mac that must be the first thread; see onMainThread.
			display = c_display.getConstructor().newInstance();

			shell = c_shell.getConstructor(c_display, int.class).newInstance(display, swt("SHELL_TRIM"));
			c_shell.getMethod("setText", String.class).invoke(shell, title);
			c_composite.getMethod("setLayout", c_layout)
					.invoke(shell, cl.loadClass("org.eclipse.swt.layout.FillLayout").getConstructor().newInstance());

			try {
				// EDGE selects the WebView2-based engine on Windows, and NONE leaves the platform
				// default elsewhere. A failure here is the one case that returns false after the
				// display exists.
				browser = c_browser.getConstructor(c_composite, int.class)
						.newInstance(shell, windows() ? swt("EDGE") : swt("NONE"));
			} catch (InvocationTargetException e) {
				log.accept("The web view could not start: " + e.getCause());
				// The display is disposed before returning false, so nothing is left open.
				dispose();
				return false;
			}

			// All listeners and the menu are in place before setUrl and open, so even the first
			// navigation passes through watchNavigation.
			setIcon();
			placeWindow();
			watchNavigation();
			if (mac())
				addEditMenu();
			guardClose();

			c_browser.getMethod("setUrl", String.class).invoke(browser, url);

			c_shell.getMethod("open").invoke(shell);
			// From here on a failure is reported as the window failing rather than SWT not
			// starting, and run returns true.
			shown = true;
			try {
				c_shell.getMethod("forceActive").invoke(shell);
			} catch (Exception ignored) {
				// the window is open either way
			}

			/*
			 * Event loop: an exception from a listener is logged and does not
			 * end the loop unless the display is gone
			 */
			Method is_disposed = c_widget.getMethod("isDisposed");
			Method read_and_dispatch = c_display.getMethod("readAndDispatch");
			Method sleep = c_display.getMethod("sleep");
			while (!(Boolean) is_disposed.invoke(shell)) {
				try {
					if (!(Boolean) read_and_dispatch.invoke(display)) {
						sleep.invoke(display);
					}
				} catch (InvocationTargetException e) {
					// A listener exception that leaves the display alive is logged and the loop
					// goes on. Once the display is disposed the loop ends.
					if ((Boolean) c_display.getMethod("isDisposed").invoke(display)) {
						break;
					}
					log.accept("Event loop: " + e.getCause());
				}
			}
		} catch (Throwable t) {
			// For an InvocationTargetException its cause is logged, since that is the actual SWT
			// failure.
			log.accept((shown ? "The window failed: " : "SWT could not start: ") + (t instanceof InvocationTargetException ? ((InvocationTargetException) t).getCause() : t));
		}
		// Runs after a normal close as well as after any failure. Afterwards close() and asyncExec
		// do nothing.
		dispose();
		return shown;
	}

	/**
	 * Close the window from any thread, without asking the close guard.
	 */
	public void close() {
		// The flag is set before the close is queued, so the Close listeners from guardClose
		// already see it when the shell closes.
		force_close = true;
		asyncExec(new Runnable() {
			public void run() {
				try {
					if (shell != null && !(Boolean) c_widget.getMethod("isDisposed").invoke(shell))
						c_shell.getMethod("close").invoke(shell);
				} catch (Exception e) {
					log.accept("close: " + e);
				}
			}
		});
	}

	/**
	 * Runs r later on the SWT thread. When there is no display, or it is disposed, r is dropped
	 * without a message.
	 */
	void asyncExec(Runnable r) {
		Object d = display;
		if (d == null)
			return;
		try {
			if (!(Boolean) c_display.getMethod("isDisposed").invoke(d))
				c_display.getMethod("asyncExec", Runnable.class).invoke(d, r);
		} catch (Exception e) {
			log.accept("asyncExec: " + e);
		}
	}

	void dispose() {
		try {
			if (display != null && !(Boolean) c_display.getMethod("isDisposed").invoke(display))
				c_display.getMethod("dispose").invoke(display);
		} catch (Throwable ignore) {
			// we are going away anyway
		}
		display = null;
		shell = null;
		browser = null;
	}

	/*
	 * Everything else below is reflection through cl: the SWT classes must
	 * all come from the one loader.
	 */

	int swt(String constant) throws Exception {
		// The constant name must match an SWT field exactly, such as "Close" or "SHELL_TRIM".
		return c_swt.getField(constant).getInt(null);
	}

	static int intField(Object o, String name) throws Exception {
		// Reads a public int field of the runtime class of o, such as the x, y, width and height
		// of a client area.
		return o.getClass().getField(name).getInt(o);
	}

	Object listener(final java.util.function.Consumer<Object> handler) {
		return proxy(c_listener, "handleEvent", handler);
	}

	/**
	 * The proxy is created in cl so it can implement an SWT interface. Handler exceptions are
	 * logged and never reach SWT. Any other interface method returns null.
	 */
	Object proxy(Class iface, final String method, final java.util.function.Consumer<Object> handler) {
		return Proxy.newProxyInstance(cl, new Class[] { iface }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				String name = m.getName();
				if (name.equals(method)) {
					try {
						handler.accept(args[0]);
					} catch (Throwable t) {
						log.accept(method + ": " + t);
					}
					return null;
				} else if (name.equals("equals")) {
					// Identity equality and hash keep a listener findable when SWT compares or
					// removes it.
					return proxy == args[0];
				} else if (name.equals("hashCode")) {
					return System.identityHashCode(proxy);
				} else if (name.equals("toString")) {
					return "WebWindow " + method;
				}
				return null;
			}
		});
	}

	void setIcon() {
		if (icon_png == null)
			return;
		try {
			Class c_device = cl.loadClass("org.eclipse.swt.graphics.Device");
			Class c_image = cl.loadClass("org.eclipse.swt.graphics.Image");
			// A PNG that cannot be decoded is logged, and the window keeps its default icon.
			Object image = c_image.getConstructor(c_device, InputStream.class).newInstance(display, new ByteArrayInputStream(icon_png));
			cl.loadClass("org.eclipse.swt.widgets.Decorations").getMethod("setImage", c_image).invoke(shell, image);
		} catch (Throwable t) {
			log.accept("icon: " + t);
		}
	}

	/**
	 * The preferred size, shrunk to fit the primary monitor's client area
	 * (but not below 400x300), centered on it. The minimum size never
	 * exceeds the chosen size.
	 */
	void placeWindow() throws Exception {
		int w = width;
		int h = height;
		int x = -1;
		int y = -1;
		try {
			Object monitor = c_display.getMethod("getPrimaryMonitor").invoke(display);
			Object area = monitor.getClass().getMethod("getClientArea").invoke(monitor);
			int ax = intField(area, "x");
			int ay = intField(area, "y");
			int aw = intField(area, "width");
			int ah = intField(area, "height");
			// Example: a 1280x720 client area at 0,0 with a 980x760 preferred size gives 980x680
			// at 150,20.
			w = Math.max(Math.min(w, aw - 40), 400);
			h = Math.max(Math.min(h, ah - 40), 300);
			x = ax + (aw - w) / 2;
			y = ay + (ah - h) / 2;
		} catch (Exception e) {
			// No monitor area: the shell keeps its default location
		}
		c_shell.getMethod("setSize", int.class, int.class).invoke(shell, w, h);
		// x stays -1 when the monitor area could not be read. setLocation runs only for x >= 0.
		if (x >= 0)
			c_shell.getMethod("setLocation", int.class, int.class).invoke(shell, x, y);
		// Example: with a 640x480 chosen size, the 700x520 minimum becomes 640x480.
		c_shell.getMethod("setMinimumSize", int.class, int.class).invoke(shell, Math.min(min_width, w), Math.min(min_height, h));
	}

	/*
	 * Navigation away from the page's origin is cancelled in the web view and
	 * opened in the system browser instead.
	 */
	void watchNavigation() throws Exception {
		final String origin = url.indexOf('/', url.indexOf("//") + 2) > 0 ? url.substring(0, url.indexOf('/', url.indexOf("//") + 2)) : url;
		Class c_location_listener = cl.loadClass("org.eclipse.swt.browser.LocationListener");
		Object l = proxy(c_location_listener, "changing", new java.util.function.Consumer<Object>() {
			public void accept(Object event) {
				try {
					String location = (String) event.getClass().getField("location").get(event);
					if (location == null || location.equals(origin) || location.startsWith(origin + "/") || location.startsWith("about:"))
						return;
					// Setting doit to false cancels the load in the web view. The location then
					// goes to openUrl, which ignores anything but http and https.
					event.getClass().getField("doit").setBoolean(event, false);
					WebWindow.openUrl(location);
				} catch (Exception e) {
					log.accept("navigation: " + e);
				}
			}
		});
		c_browser.getMethod("addLocationListener", c_location_listener).invoke(browser, l);
	}

	/*
	 * Ask close_guard before the shell or the display closes, unless close()
	 * was called.
	 */
	void guardClose() throws Exception {
		if (close_guard == null)
			return;
		final java.util.function.Consumer<Object> ask = new java.util.function.Consumer<Object>() {
			public void accept(Object event) {
				try {
					// After close() the guard is not asked again, neither by the shell nor by the
					// display.
					if (force_close)
						return;
					String question = close_guard.closeQuestion();
					// A null question closes without asking. Clearing doit on No keeps the window
					// open.
					if (question != null && !confirm(question))
						event.getClass().getField("doit").setBoolean(event, false);
				} catch (Exception e) {
					log.accept("close guard: " + e);
				}
			}
		};
		int close = swt("Close");
		c_widget.getMethod("addListener", int.class, c_listener).invoke(shell, close, listener(ask));
		// The display's Close is hooked as well, so quitting the application is asked about too.
		c_display.getMethod("addListener", int.class, c_listener).invoke(display, close, listener(ask));
	}

	/**
	 * A Yes/No question in a message box; true on Yes.
	 */
	boolean confirm(String question) throws Exception {
		Class c_message_box = cl.loadClass("org.eclipse.swt.widgets.MessageBox");
		Object box = c_message_box.getConstructor(c_shell, int.class)
				.newInstance(shell, swt("ICON_QUESTION") | swt("YES") | swt("NO"));
		c_message_box.getMethod("setText", String.class).invoke(box, title);
		c_message_box.getMethod("setMessage", String.class).invoke(box, question);
		return (Integer) c_message_box.getMethod("open").invoke(box) == swt("YES");
	}

	/*
	 * The Edit menu carries the editing shortcuts. Undo, redo and select all
	 * run in the page; cut and copy read the selection with SELECTED_TEXT_JS
	 * and put it on the SWT clipboard, and paste inserts the clipboard text
	 * into the page.
	 */
	static final String SELECTED_TEXT_JS = "var a=document.activeElement;if(a&&(a.tagName==='INPUT'||a.tagName==='TEXTAREA')&&typeof a.selectionStart==='number'){if(a.type==='password')return '';return a.value.substring(a.selectionStart,a.selectionEnd);}return String(window.getSelection()||'');";

	void addEditMenu() {
		try {
			Class c_menu = cl.loadClass("org.eclipse.swt.widgets.Menu");
			Class c_item = cl.loadClass("org.eclipse.swt.widgets.MenuItem");
			Class c_decorations = cl.loadClass("org.eclipse.swt.widgets.Decorations");

			Object bar = c_menu.getConstructor(c_decorations, int.class).newInstance(shell, swt("BAR"));
			Object edit_item = c_item.getConstructor(c_menu, int.class).newInstance(bar, swt("CASCADE"));
			c_item.getMethod("setText", String.class).invoke(edit_item, "Edit");
			Object edit = c_menu.getConstructor(c_decorations, int.class).newInstance(shell, swt("DROP_DOWN"));
			c_item.getMethod("setMenu", c_menu).invoke(edit_item, edit);

			int mod1 = swt("MOD1");
			int shift = swt("SHIFT");
			// MOD1 plus a character code is the SWT accelerator. MOD1 is the Command key on the
			// Mac, the only platform where this menu is built.
			menuItem(c_menu, c_item, edit, "Undo", mod1 + 'Z', "document.execCommand('undo');");
			menuItem(c_menu, c_item, edit, "Redo", mod1 + shift + 'Z', "document.execCommand('redo');");
			c_item.getConstructor(c_menu, int.class).newInstance(edit, swt("SEPARATOR"));
			menuItem(c_menu, c_item, edit, "Cut", mod1 + 'X', "cut");
			menuItem(c_menu, c_item, edit, "Copy", mod1 + 'C', "copy");
			menuItem(c_menu, c_item, edit, "Paste", mod1 + 'V', "paste");
			menuItem(c_menu, c_item, edit, "Select All", mod1 + 'A', "document.execCommand('selectAll');");

			c_decorations.getMethod("setMenuBar", c_menu).invoke(shell, bar);
		} catch (Throwable t) {
			log.accept("Edit menu: " + t);
		}
	}

	void menuItem(Class c_menu, Class c_item, Object menu, String text, int accelerator, final String action) throws Exception {
		Object item = c_item.getConstructor(c_menu, int.class).newInstance(menu, swt("PUSH"));
		c_item.getMethod("setText", String.class).invoke(item, text);
		c_item.getMethod("setAccelerator", int.class).invoke(item, accelerator);
		c_widget.getMethod("addListener", int.class, c_listener).invoke(item, swt("Selection"), listener(new java.util.function.Consumer<Object>() {
			public void accept(Object event) {
				try {
					// An empty selection leaves the clipboard unchanged, and cut still deletes the
					// selection after copying. Password fields give an empty string through
					// SELECTED_TEXT_JS.
					if (action.equals("copy") || action.equals("cut")) {
						Object text = c_browser.getMethod("evaluate", String.class).invoke(browser, SELECTED_TEXT_JS);
						if (text != null && !text.toString().equals(""))
							setClipboard(text.toString());
						if (action.equals("cut"))
							execute("document.execCommand('delete');");
					} else if (action.equals("paste")) {
						String text = getClipboard();
						if (text != null && !text.equals(""))
							execute("document.execCommand('insertText',false," + jsString(text) + ");");
					} else {
						// Undo, Redo and Select All pass their JavaScript through unchanged.
						execute(action);
					}
				} catch (Exception e) {
					log.accept("Edit menu " + action + ": " + e);
				}
			}
		}));
	}

	void execute(String js) throws Exception {
		c_browser.getMethod("execute", String.class).invoke(browser, js);
	}

	Object text_transfer() throws Exception {
		return cl.loadClass("org.eclipse.swt.dnd.TextTransfer").getMethod("getInstance").invoke(null);
	}

	void setClipboard(String text) throws Exception {
		Class c_clipboard = cl.loadClass("org.eclipse.swt.dnd.Clipboard");
		Class c_transfer = cl.loadClass("org.eclipse.swt.dnd.Transfer");
		// A Clipboard is created per call and always disposed, so none outlives the call.
		Object clipboard = c_clipboard.getConstructor(c_display).newInstance(display);
		try {
			Object transfers = java.lang.reflect.Array.newInstance(c_transfer, 1);
			java.lang.reflect.Array.set(transfers, 0, text_transfer());
			// The lookup uses the Transfer[] class from cl, because a Transfer[] from another
			// loader would not match setContents.
			c_clipboard.getMethod("setContents", Object[].class, transfers.getClass())
					.invoke(clipboard, new Object[] { text }, transfers);
		} finally {
			c_clipboard.getMethod("dispose").invoke(clipboard);
		}
	}

	String getClipboard() throws Exception {
		Class c_clipboard = cl.loadClass("org.eclipse.swt.dnd.Clipboard");
		Class c_transfer = cl.loadClass("org.eclipse.swt.dnd.Transfer");
		Object clipboard = c_clipboard.getConstructor(c_display).newInstance(display);
		try {
			Object text = c_clipboard.getMethod("getContents", c_transfer).invoke(clipboard, text_transfer());
			// null when the clipboard holds no text.
			return text == null ? null : text.toString();
		} finally {
			c_clipboard.getMethod("dispose").invoke(clipboard);
		}
	}

	/**
	 * Quote s as a JavaScript string literal. Quotes and backslashes are
	 * escaped, and control characters, line separators and angle brackets
	 * become \\u escapes, so pasted text cannot end the expression early.
	 */
	public static String jsString(String s) {
		StringBuffer sb = new StringBuffer("\"");
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * Open an http or https URL in the system browser.
	 */
	public static boolean openUrl(String url) {
		// Only http and https URLs without quotes or spaces are opened. Anything else returns
		// false without running a command.
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://")) || url.indexOf('"') >= 0 || url.indexOf(' ') >= 0)
			return false;
		if (mac())
			return start(new String[] { "open", url });
		if (windows())
			return start(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
		return start(new String[] { "xdg-open", url });
	}

	/**
	 * Show a local file in the desktop's own file manager -- Finder on the
	 * Mac, Explorer on Windows, the default handler elsewhere. No terminal,
	 * and no shell interpretation of the path.
	 */
	public static boolean openPath(File f, boolean reveal) {
		try {
			String path = f.getCanonicalPath();
			if (mac())
				return start(reveal ? new String[] { "open", "-R", path } : new String[] { "open", path });
			if (windows())
				return start(reveal ? new String[] { "explorer.exe", "/select," + path } : new String[] { "explorer.exe", path });
			// xdg-open cannot select a file, so revealing opens the parent directory. A path with
			// no parent throws, which is logged, and false is returned.
			return start(new String[] { "xdg-open", reveal ? f.getParentFile().getCanonicalPath() : path });
		} catch (Exception e) {
			log.accept("open " + f + " failed: " + e);
			return false;
		}
	}

	static boolean start(String[] cmd) {
		try {
			// Common.check_exec runs first. If it throws, nothing is started and false is
			// returned.
			Common.check_exec();
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectErrorStream(true);
			// Output is discarded and stderr merged into it, so the child never waits on a full
			// pipe. true means only that the process started.
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			pb.start();
			return true;
		} catch (Exception e) {
			log.accept(Arrays.asList(cmd) + " failed: " + e);
			return false;
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[65536];
			int read;
			// Reads until end of stream. The stream is closed even when reading fails.
			while ((read = in.read(b)) >= 0) {
				baos.write(b, 0, read);
			}
			return baos.toByteArray();
		} finally {
			in.close();
		}
	}

	static byte[] sha256(byte[] b) {
		try {
			return java.security.MessageDigest.getInstance("SHA-256").digest(b);
		} catch (Exception e) {
			// Returns an empty array when SHA-256 is not available.
			return new byte[0];
		}
	}
}
