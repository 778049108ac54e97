/*
 * Calls Windows credential and network-drive functions in Advapi32 and Mpr through the
 * java.lang.foreign API, reaching all of it by reflection. Each static operation goes through
 * call, which builds a fresh instance with its own confined arena, runs the lambda, and closes the
 * arena afterwards, so every native buffer lives only for that one operation. Inside a lambda the
 * order is: look up the library, build a downcall handle with handle or handleWithError, make
 * buffers with allocate or wide, then invoke. Only Java values such as ints, booleans and strings
 * leave the lambda.
 */
package com.branevik.drive;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

final class WinNet {
	
	/**
	 * Work run against one instance; call turns any Throwable it raises into an IOException.
	 */
	interface Call<T> {
		T run(WinNet net) throws Throwable;
	}
	
	static final int CRED_TYPE_DOMAIN_PASSWORD = 2;
	static final int CRED_PERSIST_SESSION = 1;
	static final int NO_ERROR = 0;
	static final int ERROR_NOT_CONNECTED = 2250;
	static final int ERROR_CONNECTION_UNAVAIL = 1201;
	static final int ERROR_NO_SUCH_LOGON_SESSION = 1312;
	
	final Class<?> linker_c;
	final Class<?> ms, ml, fd;
	final Class<?> arena_c, allocator, lookup_c, option;
	final Class<?> of_int, address_layout;
	/**
	 * Shared by the helpers: the native linker, the ADDRESS and JAVA_INT layouts, the NULL
	 * segment, and the confined arena that owns all memory this instance allocates.
	 */
	final Object linker, address, int32, nul, arena;
	
	private WinNet() throws IOException {
		// Each class is resolved by reflection, so a runtime without java.lang.foreign fails here,
		// and the reflective error is reported as an IOException that names the running Java
		// version.
		try {
			this.linker_c = cls("Linker");
			this.ms = cls("MemorySegment");
			this.ml = cls("MemoryLayout");
			this.fd = cls("FunctionDescriptor");
			this.arena_c = cls("Arena");
			this.allocator = cls("SegmentAllocator");
			this.lookup_c = cls("SymbolLookup");
			this.option = cls("Linker$Option");
			this.of_int = cls("ValueLayout$OfInt");
			this.address_layout = cls("AddressLayout");
			Class<?> vl = cls("ValueLayout");
			this.linker = linker_c.getMethod("nativeLinker").invoke(null);
			this.address = vl.getField("ADDRESS").get(null);
			this.int32 = vl.getField("JAVA_INT").get(null);
			this.nul = ms.getField("NULL").get(null);
			this.arena = arena_c.getMethod("ofConfined").invoke(null);
		} catch (ReflectiveOperationException | UnsupportedOperationException e) {
			throw new IOException("CrushMFTDrive needs Java 22 or later to mount on Windows (this is Java " + System.getProperty("java.version") + "): " + e, e);
		}
	}
	
	static Class<?> cls(String name) throws ClassNotFoundException {
		return Class.forName("java.lang.foreign." + name);
	}
	
	/**
	 * IOExceptions thrown by the lambda pass through unchanged, and every other Throwable is
	 * wrapped with the function name; the finally block frees the arena whether the lambda returns
	 * or throws.
	 */
	static <T> T call(String what, Call<T> c) throws IOException {
		WinNet n = new WinNet();
		try {
			return c.run(n);
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			// Reflective invoke wraps native-side exceptions, so the real cause is unwrapped
			// before it is reported.
			if (t instanceof java.lang.reflect.InvocationTargetException) {
				t = t.getCause();
			}
			throw new IOException(what + " failed: " + t, t);
		} finally {
			n.close();
		}
	}
	
	/**
	 * Writes a domain-password credential that lasts for the logon session; returns normally on
	 * success and otherwise throws an IOException carrying the GetLastError code.
	 */
	static void storeCredential(String target, String user, String password) throws IOException {
		call("CredWriteW", n -> {
			Object lib = n.lookup("Advapi32");
			MethodHandle write = n.handleWithError(lib, "CredWriteW", n.int32, n.address, n.int32);
			// The secret blob is the password in UTF-16LE without a terminator, and its byte
			// length goes into CredentialBlobSize.
			byte[] blob = password.getBytes(StandardCharsets.UTF_16LE);
			Object blob_seg = n.allocator.getMethod("allocateFrom", cls("ValueLayout$OfByte"), byte[].class).invoke(n.arena, cls("ValueLayout").getField("JAVA_BYTE").get(null), blob);
			// 80 bytes is the 64-bit CREDENTIALW structure, with offsets Flags 0, Type 4,
			// TargetName 8, CredentialBlobSize 32, CredentialBlob 40, Persist 48 and UserName 72.
			// Because allocate zeroes the buffer, the fields not set below stay zero or null.
			Object cred = n.allocate(80);
			n.setInt(cred, 0, WinNet.NO_ERROR);
			n.setInt(cred, 4, CRED_TYPE_DOMAIN_PASSWORD);
			n.setAddress(cred, 8, n.wide(target));
			n.setInt(cred, 32, blob.length);
			n.setAddress(cred, 40, blob_seg);
			n.setInt(cred, 48, CRED_PERSIST_SESSION);
			n.setAddress(cred, 72, n.wide(user));
			Object state = n.callState();
			// A handle built with captureCallState takes the state segment as an extra first
			// argument, and the thread's last error is saved there right after the call;
			// CredWriteW returns nonzero on success.
			int ok = (int) write.invokeWithArguments(state, cred, 0);
			if (ok != 0) {
				return null;
			}
			int error = n.lastError(state);
			if (error == ERROR_NO_SUCH_LOGON_SESSION) {
				throw new IOException("CrushMFTDrive must run in your Windows desktop session: this logon session cannot store the drive's credential (error 1312).");
			}
			throw new IOException("Windows refused to store the drive's credential for " + target + " (error " + error + ").");
		});
	}
	
	/**
	 * Returns true when a domain-password credential existed for target and was removed, and false
	 * when the call reports failure.
	 */
	static boolean deleteCredential(String target) throws IOException {
		return call("CredDeleteW", n -> {
			Object lib = n.lookup("Advapi32");
			MethodHandle delete = n.handle(lib, "CredDeleteW", n.int32, n.address, n.int32, n.int32);
			return (int) delete.invokeWithArguments(n.wide(target), CRED_TYPE_DOMAIN_PASSWORD, 0) != 0;
		});
	}
	
	/**
	 * Returns the remote name mapped to letter, or null when the letter is not connected or the
	 * call fails.
	 */
	static String connection(String letter) throws IOException {
		return call("WNetGetConnectionW", n -> {
			Object lib = n.lookup("Mpr");
			MethodHandle get = n.handle(lib, "WNetGetConnectionW", n.int32, n.address, n.address, n.address);
			Object buf = n.allocate(2048);
			Object len = n.allocate(4);
			// The length is counted in UTF-16 characters, so 1024 characters fill exactly the
			// 2048-byte buffer.
			n.setInt(len, 0, 1024);
			int rc = (int) get.invokeWithArguments(n.wide(letter), buf, len);
			if (rc == ERROR_NOT_CONNECTED) {
				return null;
			}
			// ERROR_CONNECTION_UNAVAIL still fills the buffer, so it is read like success; any
			// other code yields null.
			if (rc != NO_ERROR && rc != ERROR_CONNECTION_UNAVAIL) {
				return null;
			}
			// The string must be decoded here, before call closes the arena that owns buf.
			return (String) n.ms.getMethod("getString", long.class, Charset.class).invoke(buf, 0L, StandardCharsets.UTF_16LE);
		});
	}
	
	/**
	 * Returns the raw result code, NO_ERROR on success; with force set to true the mapping is
	 * dropped even while files are open.
	 */
	static int cancel(String letter, boolean force) throws IOException {
		return call("WNetCancelConnection2W", n -> {
			Object lib = n.lookup("Mpr");
			MethodHandle c = n.handle(lib, "WNetCancelConnection2W", n.int32, n.address, n.int32, n.int32);
			return (int) c.invokeWithArguments(n.wide(letter), 0, force ? 1 : 0);
		});
	}
	
	Object lookup(String library) throws ReflectiveOperationException {
		return lookup_c.getMethod("libraryLookup", String.class, arena_c).invoke(null, library, arena);
	}
	
	/**
	 * Builds a downcall without options; the empty Linker.Option array fills the varargs
	 * parameter.
	 */
	MethodHandle handle(Object lookup, String name, Object ret, Object... args) throws ReflectiveOperationException, IOException {
		return downcall(lookup, name, java.lang.reflect.Array.newInstance(option, 0), ret, args);
	}
	
	MethodHandle handleWithError(Object lookup, String name, Object ret, Object... args) throws ReflectiveOperationException, IOException {
		Object options = java.lang.reflect.Array.newInstance(option, 1);
		// The String[] is wrapped in an Object[] so reflection passes it as the one varargs
		// argument instead of spreading its elements.
		java.lang.reflect.Array.set(options, 0, option.getMethod("captureCallState", String[].class).invoke(null, new Object[] { new String[] { "GetLastError" } }));
		return downcall(lookup, name, options, ret, args);
	}
	
	MethodHandle downcall(Object lookup, String name, Object options, Object ret, Object... args) throws ReflectiveOperationException, IOException {
		Optional<?> s = (Optional<?>) lookup_c.getMethod("find", String.class).invoke(lookup, name);
		if (!s.isPresent()) {
			throw new IOException("Windows has no " + name);
		}
		// The Object varargs are copied into a real MemoryLayout[] because FunctionDescriptor.of
		// is looked up with that array type.
		Object layouts = java.lang.reflect.Array.newInstance(ml, args.length);
		for (int x = 0; x < args.length; x++) {
			java.lang.reflect.Array.set(layouts, x, args[x]);
		}
		Object desc = fd.getMethod("of", ml, layouts.getClass()).invoke(null, ret, layouts);
		return (MethodHandle) linker_c.getMethod("downcallHandle", ms, fd, options.getClass()).invoke(linker, s.get(), desc, options);
	}
	
	/**
	 * The buffer is sized from the capture-state layout; it is passed first to a handleWithError
	 * handle and then read by lastError.
	 */
	Object callState() throws ReflectiveOperationException {
		Object layout = option.getMethod("captureStateLayout").invoke(null);
		return allocate((long) ml.getMethod("byteSize").invoke(layout));
	}
	
	/**
	 * Reads the int stored at the GetLastError member's offset within the capture-state layout.
	 */
	int lastError(Object state) throws ReflectiveOperationException {
		Object layout = option.getMethod("captureStateLayout").invoke(null);
		Class<?> path_c = cls("MemoryLayout$PathElement");
		Object path = java.lang.reflect.Array.newInstance(path_c, 1);
		java.lang.reflect.Array.set(path, 0, path_c.getMethod("groupElement", String.class).invoke(null, "GetLastError"));
		long offset = (long) ml.getMethod("byteOffset", path.getClass()).invoke(layout, path);
		return (int) ms.getMethod("get", of_int, long.class).invoke(state, int32, offset);
	}
	
	/**
	 * The segment is zero-filled so any structure field not written explicitly starts as 0 or a
	 * null pointer.
	 */
	Object allocate(long bytes) throws ReflectiveOperationException {
		Object seg = allocator.getMethod("allocate", long.class).invoke(arena, bytes);
		ms.getMethod("fill", byte.class).invoke(seg, (byte) 0);
		return seg;
	}
	
	Object wide(String s) throws ReflectiveOperationException {
		// Copies s into the arena as UTF-16LE with a trailing terminator, giving the wide-string
		// pointer that the W functions take.
		return allocator.getMethod("allocateFrom", String.class, Charset.class).invoke(arena, s, StandardCharsets.UTF_16LE);
	}
	
	void setInt(Object seg, long offset, int value) throws ReflectiveOperationException {
		ms.getMethod("set", of_int, long.class, int.class).invoke(seg, int32, offset, value);
	}
	
	void setAddress(Object seg, long offset, Object value) throws ReflectiveOperationException {
		ms.getMethod("set", address_layout, long.class, ms).invoke(seg, address, offset, value);
	}
	
	/**
	 * Failures while closing are ignored so they cannot replace the result or exception of call.
	 */
	void close() {
		try {
			this.arena_c.getMethod("close").invoke(this.arena);
		} catch (ReflectiveOperationException e) {
		}
	}
}
