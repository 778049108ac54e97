package branevik.server.ssh.synergy;

import com.sshtools.common.command.AbstractExecutableCommand;
import com.sshtools.common.command.ExecutableCommand;
import com.sshtools.common.sftp.AbstractFileSystem;
import com.sshtools.common.sftp.SftpFile;
import com.sshtools.common.sftp.SftpFileAttributes;
import com.sshtools.common.ssh.ConnectionAwareTask;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.util.UnsignedInteger32;
import com.sshtools.common.util.UnsignedInteger64;

import branevik.handlers.Log;
import branevik.server.ssh.ScpFileNamePattern;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Vector;

/**
 * The "scp -t" (upload) and "scp -f" (download) commands of the legacy scp protocol, run in
 * process on a file system of the connection's own, built for scp. Sources may hold wildcards in
 * their last part (ScpFileNamePattern); -r copies folders, -p keeps modification times.
 */
public class SSHSynergyScpCommand extends AbstractExecutableCommand {

	public static class Factory implements ExecutableCommand.ExecutableCommandFactory<SSHSynergyScpCommand> {
		@Override
		public SSHSynergyScpCommand create() {
			return new SSHSynergyScpCommand();
		}

		@Override
		public String[] getKeys() {
			return new String[] { "scp" };
		}
	}

	boolean from = false;
	boolean recursive = false;
	boolean preserve = false;
	boolean failed = false;
	String target = null;
	AbstractFileSystem nfs = null;
	volatile int exit_code = ExecutableCommand.STILL_ACTIVE;
	InputStream in = null;
	byte[] buffer = new byte[65536];

	@Override
	public boolean createProcess(String[] args, Map<String, String> environment) {
		boolean to = false;
		int x = 1;
		for (; x < args.length && args[x].startsWith("-"); x++) {
			from |= args[x].indexOf('f') > 0;
			to |= args[x].indexOf('t') > 0;
			recursive |= args[x].indexOf('r') > 0;
			preserve |= args[x].indexOf('p') > 0;
		}
		target = "";
		for (; x < args.length; x++)
			target += (target.equals("") ? "" : " ") + args[x];
		if (target.length() > 1 && (target.startsWith("\"") && target.endsWith("\"") || target.startsWith("'") && target.endsWith("'")))
			target = target.substring(1, target.length() - 1);
		if (from == to || target.equals(""))
			return false;
		SshConnection con = session.getConnection();
		// The file system is made here: with a factory of its own, for scp.
		con.removeProperty(SSHSynergyFileFactory.CACHED_FILE_FACTORY);
		con.setProperty(SSHSynergyFileFactory.PROTOCOL, "scp");
		try {
			nfs = new AbstractFileSystem(con, AbstractFileSystem.SCP);
			return true;
		} catch (Exception e) {
			Log.log("SSH_SERVER", 1, e);
			return false;
		} finally {
			con.removeProperty(SSHSynergyFileFactory.CACHED_FILE_FACTORY);
		}
	}

	@Override
	public void onStart() {
		session.getConnection().executeTask(new ConnectionAwareTask(session.getConnection()) {
			protected void doTask() {
				copy();
			}
		});
	}

	void copy() {
		in = SSHSynergyOrderedInputStream.wrap(session, getInputStream());
		try {
			if (from) {
				readAck();
				send(target);
			} else
				receive(target, true);
			exit_code = failed ? 1 : 0;
		} catch (Throwable t) {
			Log.log("SSH_SERVER", 1, "scp " + (from ? "-f " : "-t ") + target + ": " + t);
			exit_code = 1;
		} finally {
			nfs.closeFilesystem();
			if (!session.isClosed())
				session.close();
		}
	}

	@Override
	public void kill() {
		try {
			getInputStream().close();
		} catch (IOException e) {
		}
	}

	@Override
	public int getExitCode() {
		return exit_code;
	}

	// ---- the protocol ----

	void write(String line) throws IOException {
		OutputStream out = getOutputStream();
		out.write(line.getBytes("UTF8"));
		out.flush();
	}

	void ok() throws IOException {
		OutputStream out = getOutputStream();
		out.write(0);
		out.flush();
	}

	/** A refusal the client reports; with fatal it ends the copy. */
	void error(String msg, boolean fatal) throws IOException {
		failed = true;
		OutputStream out = getOutputStream();
		out.write(fatal ? 2 : 1);
		write(msg.replace('\n', ' ') + "\n");
	}

	/** The client's answer to what was sent: 0, else its error line. */
	void readAck() throws IOException {
		int c = in.read();
		if (c < 0)
			throw new EOFException("The client closed the copy.");
		if (c != 0) {
			String msg = readLine();
			if (c == 2)
				throw new IOException(msg);
			Log.log("SSH_SERVER", 1, "scp: the client says " + msg);
		}
	}

	String readLine() throws IOException {
		java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new EOFException();
			line.write(c);
		}
		return line.toString("UTF8");
	}

	static String join(String dir, String name) {
		if (dir.equals(".") || dir.equals(""))
			return name;
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	SftpFileAttributes stat(String path) throws Exception {
		try {
			return nfs.getFileAttributes(path);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** Takes what the client sends into path: a folder to copy into, else the name of the one file. */
	void receive(String path, boolean top) throws Exception {
		ok();
		long mtime = -1;
		while (true) {
			// The channel closes as soon as the client ends the copy: its exit status is ready here.
			if (top)
				exit_code = failed ? 1 : 0;
			String line;
			try {
				line = readLine();
			} catch (EOFException e) {
				return;
			}
			exit_code = ExecutableCommand.STILL_ACTIVE;
			if (line.length() == 0)
				continue;
			char command = line.charAt(0);
			if (command == 'E') {
				ok();
				return;
			}
			if (command == 1 || command == 2) {
				Log.log("SSH_SERVER", 1, "scp: the client says " + line.substring(1));
				if (command == 2)
					return;
				continue;
			}
			if (command == 'T') {
				mtime = Long.parseLong(line.substring(1).split(" ")[0]) * 1000L;
				ok();
				continue;
			}
			String[] parts = line.substring(1).split(" ", 3);
			if ((command != 'C' && command != 'D') || parts.length < 3 || parts[2].indexOf('/') >= 0 || parts[2].equals("..")) {
				error("scp: protocol error: " + line, true);
				throw new IOException("Bad scp command " + line);
			}
			SftpFileAttributes attrs = stat(path);
			String dest = attrs != null && attrs.isDirectory() ? join(path, parts[2]) : path;
			boolean nested = false;
			try {
				if (command == 'D') {
					if (!recursive)
						throw new IOException("scp: not copying folders without -r");
					SftpFileAttributes there = stat(dest);
					if (there == null)
						nfs.makeDirectory(dest, SftpFileAttributes.SftpFileAttributesBuilder.ofType(SftpFileAttributes.SSH_FILEXFER_TYPE_DIRECTORY, "UTF-8").build());
					else if (!there.isDirectory())
						throw new IOException(dest + ": not a folder");
					nested = true;
					receive(dest, false);
				} else
					receiveFile(dest, Long.parseLong(parts[1]), mtime);
			} catch (Exception e) {
				if (nested)
					throw e;
				error("scp: " + dest + ": " + SSHSynergyTypes.message(e), false);
				if (command == 'C')
					throw e;
			}
			mtime = -1;
		}
	}

	void receiveFile(String path, long size, long mtime) throws Exception {
		byte[] handle = nfs.openFile(path, new UnsignedInteger32(AbstractFileSystem.OPEN_CREATE | AbstractFileSystem.OPEN_WRITE | AbstractFileSystem.OPEN_TRUNCATE), null);
		try {
			ok();
			long count = 0;
			while (count < size) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, size - count));
				if (read < 0)
					throw new EOFException("The client stopped in the middle of " + path);
				nfs.writeFile(handle, new UnsignedInteger64(count), buffer, 0, read);
				count += read;
			}
			readAck();
			if (mtime > 0)
				nfs.setFileAttributes(handle, SftpFileAttributes.SftpFileAttributesBuilder.ofType(SftpFileAttributes.SSH_FILEXFER_TYPE_REGULAR, "UTF-8").withLastModifiedTime(mtime).build());
		} finally {
			nfs.closeFile(handle);
		}
		ok();
	}

	/** Sends the items of path, whose last part may be a pattern. */
	void send(String path) throws Exception {
		int slash = path.lastIndexOf('/');
		String dir = slash < 0 ? "." : slash == 0 ? "/" : path.substring(0, slash);
		String name = path.substring(slash + 1);
		if (name.indexOf('*') < 0 && name.indexOf('?') < 0 && name.indexOf('[') < 0) {
			sendItem(path, name);
			return;
		}
		ScpFileNamePattern pattern = new ScpFileNamePattern(name);
		Vector found = new Vector();
		byte[] handle = nfs.openDirectory(dir);
		try {
			while (true) {
				SftpFile[] files = nfs.readDirectory(handle);
				for (int x = 0; x < files.length; x++)
					if (!files[x].getFilename().equals(".") && !files[x].getFilename().equals("..") && pattern.matches(files[x].getFilename()))
						found.addElement(files[x].getFilename());
			}
		} catch (EOFException e) {
		} finally {
			nfs.closeFile(handle);
		}
		if (found.size() == 0)
			error("scp: " + path + ": No such file or directory", false);
		for (int x = 0; x < found.size(); x++)
			sendItem(join(dir, found.elementAt(x).toString()), found.elementAt(x).toString());
	}

	void sendItem(String path, String name) throws Exception {
		SftpFileAttributes attrs = stat(path);
		if (attrs == null) {
			error("scp: " + path + ": No such file or directory", false);
			return;
		}
		if (preserve) {
			long t = attrs.lastModifiedTime().toMillis() / 1000;
			write("T" + t + " 0 " + t + " 0\n");
			readAck();
		}
		if (attrs.isDirectory()) {
			if (!recursive) {
				error("scp: " + path + ": not a regular file", false);
				return;
			}
			write("D0755 0 " + name + "\n");
			readAck();
			Vector names = new Vector();
			byte[] handle = nfs.openDirectory(path);
			try {
				while (true) {
					SftpFile[] files = nfs.readDirectory(handle);
					for (int x = 0; x < files.length; x++)
						if (!files[x].getFilename().equals(".") && !files[x].getFilename().equals(".."))
							names.addElement(files[x].getFilename());
				}
			} catch (EOFException e) {
			} finally {
				nfs.closeFile(handle);
			}
			for (int x = 0; x < names.size(); x++)
				sendItem(join(path, names.elementAt(x).toString()), names.elementAt(x).toString());
			write("E\n");
			readAck();
			return;
		}
		byte[] handle = nfs.openFile(path, new UnsignedInteger32(AbstractFileSystem.OPEN_READ), null);
		try {
			long size = attrs.size().longValue();
			write("C0644 " + size + " " + name + "\n");
			readAck();
			long count = 0;
			OutputStream out = getOutputStream();
			while (count < size) {
				int read = nfs.readFile(handle, new UnsignedInteger64(count), buffer, 0, (int) Math.min(buffer.length, size - count));
				if (read < 0)
					throw new EOFException(path + " ended before its size");
				out.write(buffer, 0, read);
				count += read;
			}
			ok();
		} finally {
			nfs.closeFile(handle);
		}
		readAck();
	}
}
