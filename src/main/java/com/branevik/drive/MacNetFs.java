/*
 * Mounts a URL through macOS NetFS by loading the foreign-function API reflectively, building
 * downcall handles, turning the URL, user, password and option keys into CoreFoundation objects,
 * and calling NetFSMountURLSync. mount() makes one instance per call, doMount does the work, and
 * close() always runs afterwards in a finally block. Every CoreFoundation object passed to own()
 * is released in close(). All native buffers and library lookups live in one confined arena, which
 * close() shuts last. An instance therefore serves a single mount on the thread that made it.
 */
package com.branevik.drive;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Mounts a URL with macOS NetFS, calling CoreFoundation and NetFS through the
 * java.lang.foreign API (Java 22), reached by reflection. CoreFoundation
 * objects made here are released, and the arena closed, when the mount is done.
 */
final class MacNetFs {

	static final String CORE_FOUNDATION = "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation";
	static final String NETFS = "/System/Library/Frameworks/NetFS.framework/NetFS";
	// kCFStringEncodingUTF8
	static final int UTF8 = 0x08000100;

	/**
	 * Foreign-API classes and constants are held as Class and Object values, so the class never
	 * names a java.lang.foreign type directly and an older Java fails only in the constructor,
	 * with an IOException.
	 */
	final Class<?> linker_c;
	final Class<?> ms;
	final Class<?> ml;
	final Class<?> fd;
	final Class<?> arena_c;
	final Class<?> allocator;
	final Class<?> lookup_c;
	final Class<?> option;
	final Object linker;
	final Object address;
	final Object int32;
	final Object int64;
	final Object int8;
	final Object nul;
	final Object arena;
	/**
	 * CoreFoundation objects that close() hands to CFRelease; own() never adds a null or
	 * zero-address segment.
	 */
	final List<Object> owned = new ArrayList<>();

	private MacNetFs() throws IOException {
		try {
			linker_c = cls("Linker");
			ms = cls("MemorySegment");
			ml = cls("MemoryLayout");
			fd = cls("FunctionDescriptor");
			arena_c = cls("Arena");
			allocator = cls("SegmentAllocator");
			lookup_c = cls("SymbolLookup");
			option = cls("Linker$Option");
			Class<?> vl = cls("ValueLayout");
			linker = linker_c.getMethod("nativeLinker").invoke(null);
			address = vl.getField("ADDRESS").get(null);
			int32 = vl.getField("JAVA_INT").get(null);
			int64 = vl.getField("JAVA_LONG").get(null);
			int8 = vl.getField("JAVA_BYTE").get(null);
			nul = ms.getField("NULL").get(null);
			// A confined arena may be used and closed only by the thread that opened it, so the
			// whole mount runs on that thread.
			arena = arena_c.getMethod("ofConfined").invoke(null);
		} catch (ReflectiveOperationException | UnsupportedOperationException e) {
			throw new IOException("CrushMFTDrive needs Java 22 or later to mount on macOS (this is Java " + System.getProperty("java.version") + "): " + e, e);
		}
	}

	static Class<?> cls(String name) throws ClassNotFoundException {
		return Class.forName("java.lang.foreign." + name);
	}

	/**
	 * Mounts url as user with password and returns the mount path, or null when
	 * NetFS names none.
	 */
	static String mount(String url, String user, String password) throws IOException {
		MacNetFs n = new MacNetFs();
		try {
			return n.doMount(url, user, password);
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			// Reflective Method.invoke wraps native failures in InvocationTargetException, so the
			// cause is unwrapped to give the real message.
			Throwable c = t instanceof InvocationTargetException ? t.getCause() : t;
			throw new IOException("NetFS mount failed: " + c, c);
		} finally {
			n.close();
		}
	}

	String doMount(String url, String user, String password) throws Throwable {
		Object cf = lookup(CORE_FOUNDATION);
		Object netfs = lookup(NETFS);
		MethodHandle string = handle(cf, "CFStringCreateWithCString", address, address, address, int32);
		MethodHandle cfurl = handle(cf, "CFURLCreateWithString", address, address, address, address);
		MethodHandle dict = handle(cf, "CFDictionaryCreateMutable", address, address, int64, address, address);
		MethodHandle set = handle(cf, "CFDictionarySetValue", null, address, address, address);
		MethodHandle count = handle(cf, "CFArrayGetCount", int64, address);
		MethodHandle at = handle(cf, "CFArrayGetValueAtIndex", address, address, int64);
		MethodHandle cstring = handle(cf, "CFStringGetCString", int8, address, address, int64, int32);
		// The seven pointers are URL, mount path (passed as nul), user, password, open options,
		// mount options and the out slot for the array of mount points.
		MethodHandle mount = handle(netfs, "NetFSMountURLSync", int32,
			address, address, address, address, address, address, address);

		Object key_callbacks = symbol(cf, "kCFTypeDictionaryKeyCallBacks");
		Object value_callbacks = symbol(cf, "kCFTypeDictionaryValueCallBacks");

		// Default allocator (nul) and no base URL; a failed parse yields address 0, which isNull
		// catches below.
		Object u = own((Object)cfurl.invokeWithArguments(nul, cf(string, url), nul));
		if (isNull(u))
			throw new IOException("not a URL: " + url.replaceAll("//[^@/]*@", "//"));

		// No dialogs from NetFS
		Object open_options = own((Object)dict.invokeWithArguments(nul, Long.valueOf(0l), key_callbacks, value_callbacks));
		// Both dictionaries use the kCFType callbacks, so they retain their keys and values, and
		// releasing the strings in close() still balances.
		set.invokeWithArguments(open_options, cf(string, "UIOption"), cf(string, "NoUI"));

		// A soft mount
		Object mount_options = own((Object)dict.invokeWithArguments(nul, Long.valueOf(0l), key_callbacks, value_callbacks));
		// The kCFBooleanTrue symbol has size zero; it is widened to 8 bytes so that the
		// CFBooleanRef stored there can be read at offset 0. That constant is not passed to own().
		Object cf_true = ms.getMethod("get", cls("AddressLayout"), long.class)
			.invoke(ms.getMethod("reinterpret", long.class).invoke(symbol(cf, "kCFBooleanTrue"), Long.valueOf(8l)),
				address, Long.valueOf(0l));
		set.invokeWithArguments(mount_options, cf(string, "SoftMount"), cf_true);

		// out receives the CFArray of mount points
		Object out = allocator.getMethod("allocate", long.class).invoke(arena, Long.valueOf(8l));
		// The slot is zeroed first, so if NetFS leaves it unset, points reads as null and the
		// method returns null.
		ms.getMethod("fill", byte.class).invoke(out, Byte.valueOf((byte)0));
		int rc = ((Integer)mount.invokeWithArguments(u, nul, cf(string, user), cf(string, password), open_options, mount_options, out)).intValue();
		if (rc != 0)
			throw new IOException("NetFS refused the mount (error " + rc + ")");

		Object points = ms.getMethod("get", cls("AddressLayout"), long.class).invoke(out, address, Long.valueOf(0l));
		if (isNull(points))
			return null;
		// Recorded only after the null check, so close() releases a real array.
		own(points);
		if (((Long)count.invokeWithArguments(points)).longValue() < 1l)
			return null;
		// A value taken from the array is not recorded, so close() does not release it separately
		// from the array.
		Object first = at.invokeWithArguments(points, Long.valueOf(0l));
		Object buf = allocator.getMethod("allocate", long.class).invoke(arena, Long.valueOf(4096l));
		// The 4096-byte buffer must hold the path and its NUL. A path that does not fit, or does
		// not convert, returns 0, and the method returns null.
		byte ok = ((Byte)cstring.invokeWithArguments(first, buf, Long.valueOf(4096l), Integer.valueOf(UTF8))).byteValue();
		return ok == 0 ? null :
			(String)ms.getMethod("getString", long.class).invoke(buf, Long.valueOf(0l));
	}

	Object lookup(String library) throws ReflectiveOperationException {
		// A library looked up through the arena stays loaded until the arena closes, so close()
		// can look up CoreFoundation again before closing it.
		return lookup_c.getMethod("libraryLookup", String.class, arena_c).invoke(null, library, arena);
	}

	Object symbol(Object lookup, String name) throws ReflectiveOperationException, IOException {
		Optional<?> s = (Optional<?>)lookup_c.getMethod("find", String.class).invoke(lookup, name);
		if (!s.isPresent())
			throw new IOException("macOS has no " + name);
		return s.get();
	}

	/**
	 * A null ret gives a void descriptor. The layouts are copied into a MemoryLayout[] so the
	 * reflective call on the varargs method matches its signature.
	 */
	MethodHandle handle(Object lookup, String name, Object ret, Object... args) throws ReflectiveOperationException, IOException {
		Object layouts = Array.newInstance(ml, args.length);
		for (int x = 0; x < args.length; x++)
			Array.set(layouts, x, args[x]);
		Object desc =
			ret == null ? fd.getMethod("ofVoid", layouts.getClass()).invoke(null, layouts) :
			fd.getMethod("of", ml, layouts.getClass()).invoke(null, ret, layouts);
		Object no_options = Array.newInstance(option, 0);
		return (MethodHandle)linker_c.getMethod("downcallHandle", ms, fd, no_options.getClass())
			.invoke(linker, symbol(lookup, name), desc, no_options);
	}

	Object cf(MethodHandle string, String s) throws Throwable {
		// The string is copied NUL-terminated into the arena. The CFString made from it is
		// recorded; a failed, null result passes through unrecorded.
		Object c = allocator.getMethod("allocateFrom", String.class).invoke(arena, s);
		return own((Object)string.invokeWithArguments(nul, c, Integer.valueOf(UTF8)));
	}

	Object own(Object cf_object) {
		if (!isNull(cf_object))
			owned.add(cf_object);
		return cf_object;
	}

	/**
	 * Address 0 counts as null, and so does a reflection failure, so own() skips such an object.
	 */
	boolean isNull(Object segment) {
		try {
			return segment == null || ((Long)ms.getMethod("address").invoke(segment)).longValue() == 0l;
		} catch (ReflectiveOperationException e) {
			return true;
		}
	}

	/**
	 * Objects are released before the arena closes because the release handle and library lookup
	 * live in that arena. Clearing owned keeps a second close() from releasing anything twice.
	 */
	void close() {
		try {
			Object cf = lookup(CORE_FOUNDATION);
			MethodHandle release = handle(cf, "CFRelease", null, address);
			for (Object o : owned)
				release.invokeWithArguments(o);
		} catch (Throwable e) {
			// Best effort: releasing is only cleanup
		}
		owned.clear();
		try {
			arena_c.getMethod("close").invoke(arena);
		} catch (ReflectiveOperationException e) {
		}
	}
}
