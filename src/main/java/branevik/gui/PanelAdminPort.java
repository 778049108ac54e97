/*
 * Runs a local control channel between a server process and a control-panel window on the same
 * machine, with both ends in one class. The server binds a random loopback port and publishes its
 * port and pid in a file. For each connection it runs a handshake: the client writes a fresh
 * secret to a file in the auth folder that only allowed accounts can read, names that file in
 * HELLO, and each side proves it knows the secret with HMAC-SHA256 over a random nonce. After OK,
 * each request line carries an id, a command and Base64 JSON, and the server runs each one in its
 * own thread through PanelCommands, so replies can come back in any order. The client keeps one
 * shared connection, matches replies to waiting futures by id, and reconnects when the connection
 * dies or the published port changes.
 */
package branevik.gui;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PanelAdminPort{
	/**
	 * Holds a "port=N" line and a "pid=N" line; readPort parses it, and the shutdown hook uses the
	 * pid to tell whether the file is still this process's.
	 */
	static final String PORT_FILE=ConfigFolder.path() + "panel_port";
	static final String AUTH_FOLDER=ConfigFolder.path() + "panel_auth/";
	/**
	 * Limit, in characters, that readLine accepts from either end before it throws.
	 */
	static final int MAX_LINE=1048576;

	/**
	 * Set on the first call even when a later check returns early, so a skipped or failed start is
	 * never retried in this process.
	 */
	static boolean started=false;
	static final SecureRandom random=new SecureRandom();

	// Thrown when the server's admin port cannot be reached or trusted
	public static class NoAnswer extends Exception{
		NoAnswer(String message){
			super(message);
		}
	}

	// Server: listens on a random loopback port and publishes it in PORT_FILE
	public static synchronized void start(){
		if(started)return;
		started=true;
		if(Common.dmz_mode)return;
		if(System.getProperty("crushmft.panel.engine", "false").equals("true"))return;
		if(!System.getProperty("crushmft.security.panel_port", "true").equals("true"))return; // turned off
		if(!branevik.handlers.Common.machine_is_x() && !branevik.handlers.Common.machine_is_windows())return;
		try{
			ServerSocket ss=new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
			try{
				File tmp=new File_S(PORT_FILE + ".tmp");
				try(FileOutputStream out=new FileOutputStream(tmp)){
					out.write(("port=" + ss.getLocalPort() + "\npid=" + ProcessHandle.current().pid() + "\n").getBytes("UTF8"));
				}
				// The contents are written to a .tmp file and then moved atomically, so a client
				// reading PORT_FILE sees the old contents or the complete new ones, never a
				// partial write.
				Files.move(tmp.toPath(), new File_S(PORT_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}catch(Exception e){
				// The socket is closed so no unpublished listener stays bound, and the error goes
				// to the outer catch to be logged.
				ss.close();
				throw(e);
			}
			hook=new Thread(new Runnable(){
				public void run(){
					// Deletes the file only if its pid is still this process's; a file since
					// published by another server is left alone.
					if(readPort()[1] == ProcessHandle.current().pid())new File_S(PORT_FILE).delete();
				}
			});
			Runtime.getRuntime().addShutdownHook(hook);
			// Kept so stop can close the socket, which ends the accept loop, and can unregister
			// the hook.
			server=ss;
			Thread t=new Thread(new Runnable(){
				public void run(){
					accept(ss);
				}
			});
			t.setName("PanelAdminPort:127.0.0.1:" + ss.getLocalPort());
			t.setDaemon(true);
			t.start();
			Log.log("SERVER", 1, "Control panel admin port on 127.0.0.1:" + ss.getLocalPort());
		}catch(Exception e){
			Log.log("SERVER", 0, "Control panel admin port: " + e);
		}
	}
	static final AtomicInteger connections=new AtomicInteger();
	static ServerSocket server=null;
	static Thread hook=null;
	/**
	 * Closing the server socket makes the blocked accept throw and the loop exit. started is not
	 * reset, so a later start returns at once; connections already being served keep running.
	 */
	public static synchronized void stop(){
		try{
			if(server != null)server.close();
		}catch(Exception e){
		}
		try{
			if(hook != null)Runtime.getRuntime().removeShutdownHook(hook);
		}catch(Exception e){
		}
		server=null;
		hook=null;
	}
	static void accept(ServerSocket ss){
		while(!ss.isClosed()){
			try{
				Socket s=ss.accept();
				// Loopback only, and at most 8 connections at once
				if(s.getInetAddress().isLoopbackAddress() && connections.get() < 8){
					// Only this thread increments and the connection threads only decrement, so
					// the count checked above cannot pass 8 between the check and the increment.
					connections.incrementAndGet();
					Thread t=new Thread(new Runnable(){
						public void run(){
							try{
								serve(s);
							}catch(Throwable e){
							}
							// Frees the slot whether serve returned or threw.
							connections.decrementAndGet();
							try{
								s.close();
							}catch(Exception e){
							}
						}
					});
					t.setName("PanelAdminPort:connection");
					t.setDaemon(true);
					t.start();
				}else{
					s.close();
				}
			}catch(Throwable e){
				// Back off so a failing accept does not spin a core
				ServiceControl.sleep(1000);
			}
		}
	}
	static void serve(Socket s) throws Exception{
		// The 10 s read timeout covers only the handshake; it is cleared after OK so an
		// authenticated connection may stay idle.
		s.setSoTimeout(10000);
		BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
		OutputStream out=s.getOutputStream();
		// Handshake; commands queue replies in any order after it
		String hello=readLine(in);
		if(hello == null || !hello.startsWith("HELLO "))return; // not for us, drop it without helping it guess
		// HELLO names a file in the auth folder; anything but a plain name would walk out of it
		String name=hello.substring("HELLO ".length()).trim();
		// The client's 24-byte random name encodes to 32 URL-safe Base64 characters, which fits
		// this 16 to 64 character pattern.
		if(!name.matches("[A-Za-z0-9_\\-]{16,64}"))return;
		File f=new File_S(AUTH_FOLDER + name);
		byte[] secret;
		try{
			// Only a small file written within the last minute is accepted; it is deleted either way
			if(!f.isFile() || f.length() > 4096 || Math.abs(System.currentTimeMillis() - f.lastModified()) > 60000L)return;
			secret=Files.readAllBytes(f.toPath());
		}finally{
			// Runs on every path, including the early return, so each secret can serve only one
			// handshake.
			f.delete();
		}
		// A new nonce for each connection, so proofs from an earlier connection do not match this
		// one.
		String nonce=randomString(24);
		// The server proves it read the secret first
		write(out, "CHALLENGE " + nonce + " " + hmac(secret, "server:" + nonce));
		String auth=readLine(in);
		// The whole expected line is compared with MessageDigest.isEqual. The "server:" and
		// "client:" prefixes make the two proofs differ, so the server's CHALLENGE mac cannot be
		// sent back as AUTH.
		if(auth == null || !MessageDigest.isEqual(("AUTH " + hmac(secret, "client:" + nonce)).getBytes("UTF8"), auth.getBytes("UTF8")))return;
		write(out, "OK");
		s.setSoTimeout(0);
		// Read whole lines on the thread for the socket, and run each in its own thread: one slow command
		// must not hold back the others
		String line;
		while((line=readLine(in)) != null){
			// For example, "7 stats e30" gives id 7, command stats and Base64 args; the id is
			// limited to 18 digits so it fits in a long.
			String[] parts=line.split(" ", 3);
			if(parts.length < 2 || !parts[0].matches("[0-9]{1,18}"))return; // a line without a numeric id ends the connection
			Thread t=new Thread(new Runnable(){
				public void run(){
					String command=parts[1];
					JSONObject r;
					try{
						// A missing or empty third part means empty args; a payload that is valid
						// JSON but not an object fails the cast and becomes an error reply.
						JSONObject args=(parts.length >= 3 && !parts[2].equals("")) ? (JSONObject) JSONValue.parseWithException(new String(Base64.getDecoder().decode(parts[2]), "UTF8")) : new JSONObject();
						// The four frequently polled commands are not logged; every other command
						// is logged with its username and ip arguments when present.
						if(!(command.equals("stats") || command.equals("ping") || command.equals("bans") || command.equals("listeners")))Log.log("SERVER", 0, "Control panel: " + command + (args.get("username") != null ? " " + args.get("username") : "") + (args.get("ip") != null ? " " + args.get("ip") : ""));
						r=PanelCommands.run(command, args);
						if(r == null)r=PanelCommands.error("Unknown command " + command + ".");
					}catch(Throwable e){
						Log.log("SERVER", 1, e);
						r=PanelCommands.error(e.getMessage() == null ? e.toString() : e.getMessage());
					}
					try{
						// The reply echoes the id so the client can match it; write locks out, so
						// replies from concurrent command threads do not interleave.
						write(out, parts[0] + " " + Base64.getEncoder().encodeToString(r.toJSONString().getBytes("UTF8")));
					}catch(Exception e){
					}
				}
			});
			t.setName("PanelAdminPort:" + command(parts[1]));
			t.setDaemon(true);
			t.start();
		}
	}
	static String command(String c){
		// Used only to keep thread names short.
		return (c.length() > 40) ? c.substring(0, 40) : c;
	}
	// Bounded: a line with no end must not fill the heap
	static String readLine(BufferedReader in) throws Exception{
		StringBuilder sb=new StringBuilder();
		int c;
		// Reads one character at a time so the limit is checked before any line is complete; '\r'
		// is dropped, so CRLF endings also work.
		while((c=in.read()) >= 0){
			if(c == '\n')return(sb.toString());
			if(c != '\r')sb.append((char) c);
			if(sb.length() > MAX_LINE)throw(new Exception("Line too long."));
		}
		// At end of stream a partial last line is still returned; null only when nothing was read,
		// while a blank line in the middle returns "".
		return((sb.length() > 0) ? sb.toString() : null);
	}
	static void write(OutputStream out, String line) throws Exception{
		synchronized(out){
			out.write((line + "\n").getBytes("UTF8"));
			out.flush();
		}
	}
	static String hmac(byte[] key, String text) throws Exception{
		Mac mac=Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		StringBuilder sb=new StringBuilder();
		// Lowercase hex, 64 characters for SHA-256. Both ends compare these strings, so the format
		// must stay the same on both.
		for(byte b : mac.doFinal(text.getBytes("UTF8")))sb.append(String.format("%02x", b & 0xff));
		return(sb.toString());
	}
	static String randomString(int bytes){
		byte[] b=new byte[bytes];
		random.nextBytes(b);
		// URL-safe without padding: 24 bytes give 32 characters and 32 bytes give 43.
		return(Base64.getUrlEncoder().withoutPadding().encodeToString(b));
	}
	// port and pid, or zeros
	static long[] readPort(){
		// Zeros when the file is missing or unreadable; connection treats port 0 as no admin port.
		long[] r={0, 0};
		try{
			for(String line : new String(Files.readAllBytes(new File_S(PORT_FILE).toPath()), "UTF8").split("\\r?\\n")){
				if(line.startsWith("port="))r[0]=Long.parseLong(line.substring(5).trim());
				if(line.startsWith("pid="))r[1]=Long.parseLong(line.substring(4).trim());
			}
		}catch(Exception e){
		}
		return(r);
	}

	// Client: one connection per window, commands correlated by id, a timeout per command
	static Client client=null;
	/**
	 * Raises an exception for send failure, timeout, closed connection or an ok:false reply;
	 * otherwise returns the reply object.
	 */
	public static JSONObject call(String command, JSONObject args, long timeout_ms) throws Exception{
		return(connection().call(command, args, timeout_ms));
	}
	static synchronized Client connection() throws Exception{
		long[] port=readPort();
		// Reused only while alive and while the published port is unchanged; a restarted server
		// publishes a new port, which forces a new connection.
		if(client != null && client.alive() && client.port == port[0])return(client);
		if(client != null)client.close();
		client=null;
		if(port[0] <= 0)throw(new NoAnswer("The server has no admin port for this window: it is an older build, or it is still starting."));
		client=new Client((int) port[0], port[1]);
		return(client);
	}
	public static synchronized void disconnect(){
		if(client != null)client.close();
		client=null;
	}
	static class Client{
		final int port;
		final Socket s;
		final OutputStream out;
		final BufferedReader in;
		/**
		 * Pending calls keyed by id; an entry is removed by the reader when its reply arrives, by
		 * call on timeout or send failure, or by close.
		 */
		final Map<String, CompletableFuture<JSONObject>> waiting=new ConcurrentHashMap<String, CompletableFuture<JSONObject>>();
		final AtomicLong ids=new AtomicLong();
		/**
		 * Volatile so alive, called from other threads, sees a close done on the reader thread.
		 */
		volatile boolean closed=false;
		Client(int port, long server_pid) throws Exception{
			this.port=port;
			File folder=new File_S(AUTH_FOLDER);
			folder.mkdirs();
			// Removes leftovers from earlier handshakes that did not delete their file.
			cleanup(folder);
			String name=randomString(24);
			// The key is the ASCII bytes of a 43-character string, not the raw random bytes; the
			// server reads the file bytes as they are, so both ends use the same key.
			byte[] secret=randomString(32).getBytes("UTF8");
			File f=new File_S(AUTH_FOLDER + name);
			Socket sock=new Socket();
			try{
				// The handshake file is created readable only by the allowed accounts before the secret goes in
				if(!branevik.handlers.Common.machine_is_windows())Files.createFile(f.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
				else WindowsPrivate.createFile(folder, f, server_pid);
				// The secret is written only after the file exists with restricted access, so it
				// is never in a file that others can read.
				FileOutputStream fo=new FileOutputStream(f);
				fo.write(secret);
				fo.close();
				try{
					sock.connect(new InetSocketAddress("127.0.0.1", port), 2000);
				}catch(Exception e){
					throw(new NoAnswer("The server's admin port does not answer: it is not running, or still starting."));
				}
				sock.setSoTimeout(10000);
				BufferedReader r=new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF8"));
				OutputStream w=sock.getOutputStream();
				PanelAdminPort.write(w, "HELLO " + name);
				String challenge=readLine(r);
				if(challenge == null || !challenge.startsWith("CHALLENGE "))throw(new NoAnswer("The program on the admin port is not this folder's server."));
				// CHALLENGE nonce mac: the server proves it read the secret
				String[] p=challenge.split(" ");
				// The client checks the server's proof before sending its own, so a process on the
				// port without the secret never receives a valid AUTH line.
				if(p.length != 3 || !MessageDigest.isEqual(hmac(secret, "server:" + p[1]).getBytes("UTF8"), p[2].getBytes("UTF8")))throw(new NoAnswer("The program on the admin port could not prove it is this folder's server."));
				PanelAdminPort.write(w, "AUTH " + hmac(secret, "client:" + p[1]));
				if(!"OK".equals(readLine(r)))throw(new NoAnswer("The server refused this window."));
				// Cleared because the reader thread waits for replies with no time limit.
				sock.setSoTimeout(0);
				s=sock;
				out=w;
				in=r;
			}catch(Exception e){
				try{sock.close();}catch(Exception ex){}
				// NoAnswer passes through unchanged and other errors are wrapped in it, so callers
				// need to handle one type.
				if(e instanceof NoAnswer)throw(e);
				throw(new NoAnswer("The server's admin port: " + e.getMessage()));
			}finally{
				// Deleted whether the handshake succeeded or not; the server also deletes it,
				// whichever comes first.
				f.delete();
			}
			Thread t=new Thread(new Runnable(){
				public void run(){
					read();
				}
			});
			t.setName("PanelAdminPort:client");
			t.setDaemon(true);
			t.start();
		}
		void read(){
			try{
				String line;
				while((line=readLine(in)) != null){
					String[] parts=line.split(" ", 2);
					// Removing the entry ensures each future is completed at most once.
					CompletableFuture<JSONObject> f=waiting.remove(parts[0]);
					if(f == null)continue; // a reply to a command we had already given up on
					try{
						f.complete((JSONObject) JSONValue.parseWithException(new String(Base64.getDecoder().decode((parts.length > 1) ? parts[1] : ""), "UTF8")));
					}catch(Exception e){
						f.completeExceptionally(e);
					}
				}
			}catch(Exception e){
			}
			// Reached on end of stream or on a read error; close then fails every pending call.
			close();
		}
		boolean alive(){
			return(!closed && !s.isClosed());
		}
		void close(){
			closed=true;
			try{
				s.close();
			}catch(Exception e){
			}
			// Wakes callers blocked in call at once with an ExecutionException instead of leaving
			// them to wait for their timeout.
			for(CompletableFuture<JSONObject> f : waiting.values())f.completeExceptionally(new Exception("The connection to the server ended."));
			waiting.clear();
		}
		JSONObject call(String command, JSONObject args, long timeout_ms) throws Exception{
			// Ids start at 1 and increase with each call on this connection.
			String id=ids.incrementAndGet() + "";
			CompletableFuture<JSONObject> f=new CompletableFuture<JSONObject>();
			// Registered before the write, so a fast reply finds its future.
			waiting.put(id, f);
			try{
				PanelAdminPort.write(out, id + " " + command + " " + Base64.getEncoder().encodeToString(((args == null) ? new JSONObject() : args).toJSONString().getBytes("UTF8")));
			}catch(Exception e){
				waiting.remove(id);
				close();
				throw(new Exception("The connection to the server ended."));
			}
			JSONObject r;
			try{
				r=f.get(timeout_ms, TimeUnit.MILLISECONDS);
			}catch(TimeoutException e){
				// Removed so a late reply is skipped by read.
				waiting.remove(id);
				throw(new Exception("The server did not answer " + command + " within " + (timeout_ms / 1000) + " seconds."));
			}catch(ExecutionException e){
				// Unwraps the cause, so the caller sees the close or parse message.
				throw(new Exception((e.getCause().getMessage())));
			}
			// Only an explicit false counts as failure; a missing ok returns the reply.
			if(Boolean.FALSE.equals(r.get("ok")))throw(new Exception((r.get("message") + "")));
			return(r);
		}
	}
	// The ACLs are manipulated through the standard API only.
	static class WindowsPrivate{
		// This account, SYSTEM, and the account the server process runs as
		static List<UserPrincipal> allowed(File folder, long server_pid) throws Exception{
			// Always the current account first, then SYSTEM and the server's account, each added
			// only when the lookup succeeds; acl gives the first entry full control.
			UserPrincipalLookupService lookup=folder.toPath().getFileSystem().getUserPrincipalLookupService();
			List<UserPrincipal> who=new ArrayList<UserPrincipal>();
			String me=ProcessHandle.current().info().user().orElse(System.getProperty("user.name", ""));
			who.add(lookup.lookupPrincipalByName(me));
			try{
				who.add(lookup.lookupPrincipalByName("SYSTEM"));
			}catch(Exception e){
			}
			try{
				String server=ProcessHandle.of(server_pid).flatMap(h -> h.info().user()).orElse("");
				if(!server.equals(""))who.add(lookup.lookupPrincipalByName(server));
			}catch(Exception e){
			}
			return(who);
		}
		// Full control for the first account, read and delete for the others, inherited by files and folders
		static List<AclEntry> acl(List<UserPrincipal> who){
			List<AclEntry> acl=new ArrayList<AclEntry>();
			Set<AclEntryPermission> read=EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.EXECUTE, AclEntryPermission.READ_ACL, AclEntryPermission.SYNCHRONIZE, AclEntryPermission.DELETE);
			Set<AclEntryFlag> inherit=EnumSet.of(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT);
			for(int x=0;x<who.size();x++){
				AclEntry.Builder b=AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(who.get(x)).setFlags(inherit);
				// Allow entries only
				acl.add((x == 0) ? b.setPermissions(EnumSet.allOf(AclEntryPermission.class)).build() : b.setPermissions(read).build());
			}
			return(acl);
		}
		/**
		 * True when every ALLOW entry names an account in who; DENY entries are ignored, and a
		 * file system without ACLs gives false.
		 */
		static boolean only(Path p, List<UserPrincipal> who) throws Exception{
			AclFileAttributeView v=Files.getFileAttributeView(p, AclFileAttributeView.class);
			if(v == null)return(false);
			List<AclEntry> now=v.getAcl();
			for(int x=0;x<now.size();x++)if(now.get(x).type() == AclEntryType.ALLOW && !who.contains(now.get(x).principal()))return(false);
			return(true);
		}
		static void createFile(File folder, File f, long server_pid) throws Exception{
			List<UserPrincipal> who=allowed(folder, server_pid);
			AclFileAttributeView v=Files.getFileAttributeView(folder.toPath(), AclFileAttributeView.class);
			if(v == null)throw(new NoAnswer("The admin port's folder has no ACL to make private."));
			// Replaces the folder's ACL only when it is not already restricted to these accounts.
			if(!only(folder.toPath(), who))v.setAcl(acl(who));
			// Check again: the new ACL must have held
			if(!only(folder.toPath(), who))throw(new NoAnswer("The admin port's folder could not be made private to this account."));
			// createFile throws if its name is already in use
			Files.createFile(f.toPath());
			// The new file must not have picked up other accounts' access
			if(!only(f.toPath(), who)){
				f.delete();
				throw(new NoAnswer("The admin port's handshake file would be readable by other accounts."));
			}
		}
	}
	// Deletes handshake files older than five minutes.
	static void cleanup(File folder){
		File[] list=folder.listFiles();
		long old=System.currentTimeMillis() - 300000L;
		// Deletes files older than 300000 ms, five minutes, well past the 60 s age the server
		// accepts.
		for(int x=0;list != null && x<list.length;x++)if(list[x].isFile() && list[x].lastModified() < old)list[x].delete();
	}
}
