package branevik.server.ssh.synergy;

import com.sshtools.common.permissions.PermissionDeniedException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Turns what the shared SFTP core throws into the exceptions the library answers with its SFTP
 * status codes: IOException (a failure), FileNotFoundException (no such file) and
 * PermissionDeniedException.
 */
public class SSHSynergyTypes {

	/** Throws t as it is when the library knows it, a refusal as PermissionDeniedException, anything else as IOException. */
	public static void rethrow(Throwable t) throws IOException, PermissionDeniedException {
		if (t instanceof IOException)
			throw (IOException) t;
		if (t instanceof PermissionDeniedException)
			throw (PermissionDeniedException) t;
		if (t instanceof Error)
			throw (Error) t;
		if (refusal(t))
			throw new PermissionDeniedException(message(t), t);
		throw new IOException(message(t), t);
	}

	/** As rethrow, but what is neither a refusal nor an IOException is taken as a missing item. */
	public static void rethrowNotFound(Throwable t) throws IOException, PermissionDeniedException {
		if (!(t instanceof IOException) && !(t instanceof PermissionDeniedException) && !(t instanceof Error) && !refusal(t))
			throw new FileNotFoundException(message(t));
		rethrow(t);
	}

	/** Throws any throwable, checked or not, past a method that does not declare it. */
	public static void throwUnchecked(Throwable t) {
		SSHSynergyTypes.<RuntimeException>sneaky(t);
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> void sneaky(Throwable t) throws T {
		throw (T) t;
	}

	static boolean refusal(Throwable t) {
		String msg = message(t);
		return msg.indexOf("bad permissions") >= 0 || msg.indexOf("Access denied") >= 0 || msg.indexOf("not allowed") >= 0;
	}

	static String message(Throwable t) {
		return t.getMessage() == null ? t.toString() : t.getMessage();
	}
}
