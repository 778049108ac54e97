package com.branevik.utils.watch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

/**
 * Watches one folder tree through the operating system's change events and
 * hands its listener the paths that changed: a hint to look again at those
 * paths (deep: everything below them too), or the whole folder when events
 * were lost. A backend reports through {@link #changedAt} and {@link #rescan}.
 */
public abstract class FileWatcher {
	/** Told where to look again; called on the backend's thread. */
	public interface Listener {
		void changed(Set<String> paths, boolean deep);
	}

	/** The watched folder, absolute and normalized. */
	protected final Path root;
	/** How long the backend may gather events before it reports them. */
	protected long latencyMillis = 250;
	/** The last failure on the backend's thread. */
	protected volatile Throwable lastError = null;
	private volatile Listener listener = null;

	protected FileWatcher(File folder) {
		root = folder.toPath().toAbsolutePath().normalize();
	}

	/**
	 * The watcher this system has for the folder: FSEvents on macOS, null
	 * where this build has no backend and the caller keeps scanning by itself.
	 */
	public static FileWatcher forFolder(File folder) {
		if (System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
			return new FSEventsFileWatcher(folder);
		}
		return null;
	}

	public abstract String getBackendName();

	protected abstract void startWatching() throws IOException;

	protected abstract void stopWatching();

	public void start(Listener listener) throws IOException {
		this.listener = listener;
		startWatching();
	}

	public void stop() {
		stopWatching();
		listener = null;
	}

	public File getFolder() {
		return root.toFile();
	}

	/** Events were lost: the whole folder is to be looked at again. */
	protected void rescan() {
		changedAt(Collections.singleton(root.toString()), true);
	}

	protected void changedAt(Set<String> paths, boolean deep) {
		Listener l = listener;
		if (l != null) {
			l.changed(paths, deep);
		}
	}
}
