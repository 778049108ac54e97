/*
 * Checks three preconditions in order (not in DMZ mode, Java 17 or later, a task bridge present)
 * and then loads the AS2 v2 runner by name and calls its static run method with the task. A failed
 * precondition or any throwable from loading or running ends in failClosed, which sets task.error
 * and marks one item with the message.
 */
package tasks;

import com.branevik.client.Common;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/** Entry point for AS2 v2 tasks; fails the task cleanly where the runner cannot be used. */
public class As2V2Door {
	public static void run(As2Task task) {
		try {
			String reason = null;
			// Only the first failing check supplies the reason, so a DMZ process never reaches the
			// Java version or bridge checks.
			if (Common.dmz_mode)
				reason = "AS2 v2 tasks do not run in a DMZ";
			else if (Common.javaFeatureVersion() < 17)
				reason = "AS2 v2 needs Java 17 or later; this JVM is " + System.getProperty("java.version");
			else if (task.task_bridge == null)
				reason = "AS2 v2 tasks need the CrushMFT server (no TaskBridge in this process)";
			if (reason != null) {
				failClosed(task, "AS2 v2 not available: " + reason);
				return;
			}
			// The runner needs Java 17 and is loaded reflectively.
			Class<?> runner = Class.forName("tasks.as2v2.As2V2TaskRunner", true, As2V2Door.class.getClassLoader());
			// A null receiver works because the method invoked is static; it must take a Task
			// parameter exactly.
			runner.getMethod("run", Task.class).invoke(null, task);
		} catch (Throwable e) {
			// Unwraps InvocationTargetException so the reported class is the runner's own
			// exception, not the reflection wrapper.
			Throwable root = e;
			if (root instanceof InvocationTargetException && root.getCause() != null)
				root = root.getCause();
			String what = root.getClass().getName();
			// The message is appended only for linkage and class-not-found errors, where it names
			// what could not be loaded.
			if ((root instanceof LinkageError || root instanceof ClassNotFoundException) && root.getMessage() != null)
				what = what + ": " + root.getMessage();
			try {
				// Skipped when the runner already set task.error, so its own error is kept.
				if (task.error == null)
					failClosed(task, "AS2 v2 task failed: " + what);
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Picks lastItem, or else the first item, puts the error text on it and adds it once to
	 * newItems. It then sets task.error before messaging and logging, so a failure in those still
	 * leaves the error recorded.
	 */
	static void failClosed(As2Task task, String msg) {
		Exception e = new Exception(msg);
		try {
			Properties file = task.lastItem;
			if (file == null && task.items != null && task.items.size() > 0)
				file = (Properties) task.items.elementAt(0);
			if (file != null) {
				task.lastItem = file;
				file.put("error", "" + e);
				if (!task.newItems.contains(file))
					task.newItems.addElement(file);
			}
		} catch (Throwable ignored) {
		}
		task.error = e;
		try {
			task.msg("" + e);
			task.log(false, e.toString(), null);
		} catch (Throwable ignored) {
		}
	}
}
