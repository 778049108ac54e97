/*
 * Runs a command-line tool on Windows inside an AppContainer by calling the Win32 API through the
 * Java foreign function interface, then waits for it with a timeout. run binds the native
 * functions it needs and gets the container's SID. It adds that SID to the job folder's access
 * list, opens tool.log as the tool's output, and builds a startup block naming the container, the
 * one inherited handle and a private desktop. The tool starts suspended, is placed in a Job Object
 * with limits, then resumed. desktop creates that desktop once and caches it in static fields,
 * using grant and entry.
 */
package com.branevik.utils.sandbox;

public final class WinSandbox {

	private WinSandbox() {
	}

	/**
	 * Name under which the AppContainer profile is created or looked up; because it is constant,
	 * every run derives the same SID, which is why desktop can grant that SID once and cache the
	 * result.
	 */
	static final String PROFILE = "CrushMFT.Preview";
	/**
	 * Reads the GetLastError value from the capture-state segment that handles built by
	 * downcallWithState fill in after each call.
	 */
	static final java.lang.invoke.VarHandle LAST_ERROR =
			java.lang.foreign.Linker.Option.captureStateLayout().varHandle(
					java.lang.foreign.MemoryLayout.PathElement.groupElement("GetLastError"));

	/**
	 * Holds the arena, the linker and four library lookups that one run call binds functions
	 * against, plus the shared capture-state segment; every native string and structure allocated
	 * through it lives only as long as that arena.
	 */
	static final class Api {
		final java.lang.foreign.Arena arena;
		final java.lang.foreign.Linker linker = java.lang.foreign.Linker.nativeLinker();
		final java.lang.foreign.SymbolLookup kernel32;
		final java.lang.foreign.SymbolLookup advapi32;
		final java.lang.foreign.SymbolLookup userenv;
		final java.lang.foreign.SymbolLookup user32;

		/**
		 * Must be allocated before any handle from downcallWithState is invoked, because those
		 * handles take it as their first argument; run sets it right after construction, and
		 * desktop relies on receiving an Api prepared that way.
		 */
		java.lang.foreign.MemorySegment callState;

		Api(java.lang.foreign.Arena a) {
			arena = a;
			kernel32 = java.lang.foreign.SymbolLookup.libraryLookup("kernel32", a);
			advapi32 = java.lang.foreign.SymbolLookup.libraryLookup("advapi32", a);
			userenv = java.lang.foreign.SymbolLookup.libraryLookup("userenv", a);
			user32 = java.lang.foreign.SymbolLookup.libraryLookup("user32", a);
		}

		/**
		 * Binds an exported function by name, throwing IllegalStateException naming the symbol if
		 * the library lacks it; the descriptor must match the native signature, and invokeExact
		 * call sites must cast to exactly those types.
		 */
		java.lang.invoke.MethodHandle downcall(java.lang.foreign.SymbolLookup lib, String name,
				java.lang.foreign.FunctionDescriptor d) {
			return linker.downcallHandle(lib.find(name)
					.orElseThrow(() -> new IllegalStateException("no " + name)), d);
		}

		/**
		 * Encodes the string as zero-terminated UTF-16LE, the form the W-suffixed Windows
		 * functions take; the memory is writable, which CreateProcessW needs for its command line,
		 * and is freed when the arena closes.
		 */
		java.lang.foreign.MemorySegment toWide(String s) {
			return arena.allocateFrom(s, java.nio.charset.StandardCharsets.UTF_16LE);
		}

		/**
		 * Like downcall, but the handle takes an extra leading MemorySegment into which the
		 * thread's last error is saved right after the native call, so error() is not disturbed by
		 * anything the JVM does afterwards.
		 */
		java.lang.invoke.MethodHandle downcallWithState(java.lang.foreign.SymbolLookup lib, String name,
				java.lang.foreign.FunctionDescriptor d) {
			return linker.downcallHandle(lib.find(name)
					.orElseThrow(() -> new IllegalStateException("no " + name)), d,
					java.lang.foreign.Linker.Option.captureCallState("GetLastError"));
		}

		/**
		 * Returns the error saved by the most recent state-capturing call; because all such
		 * handles share one callState, it must be read before the next one runs, as the job setup
		 * in run does.
		 */
		int error() {
			return (int) LAST_ERROR.get(callState, 0L);
		}
	}

	/**
	 * Returns a two-element array: the exit code as an Integer, which is -1 on timeout or when the
	 * code could not be read, and a Boolean that is TRUE only on timeout. Setup failures throw
	 * IllegalStateException carrying the Windows error or HRESULT.
	 */
	public static Object[] run(String tool, java.util.List<String> args, String jobDir, long timeoutMs,
			String toolFolder) throws Throwable {
		try (java.lang.foreign.Arena arena = java.lang.foreign.Arena.ofConfined()) {
			Api api = new Api(arena);
			api.callState = arena.allocate(java.lang.foreign.Linker.Option.captureStateLayout());
			java.lang.invoke.MethodHandle createProfile = api.downcall(api.userenv, "CreateAppContainerProfile",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle deriveSid = api.downcall(api.userenv,
					"DeriveAppContainerSidFromAppContainerName",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle freeSid = api.downcall(api.advapi32, "FreeSid",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle getSec = api.downcall(api.advapi32, "GetNamedSecurityInfoW",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle setEntries = api.downcall(api.advapi32, "SetEntriesInAclW",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle setSec = api.downcall(api.advapi32, "SetNamedSecurityInfoW",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle localFree = api.downcall(api.kernel32, "LocalFree",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle initAttr = api.downcall(api.kernel32, "InitializeProcThreadAttributeList",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle updAttr = api.downcallWithState(api.kernel32, "UpdateProcThreadAttribute",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.JAVA_LONG, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.JAVA_LONG, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle delAttr = api.downcall(api.kernel32, "DeleteProcThreadAttributeList",
					java.lang.foreign.FunctionDescriptor.ofVoid(java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle createFile = api.downcallWithState(api.kernel32, "CreateFileW",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle createProcess = api.downcallWithState(api.kernel32, "CreateProcessW",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle createJob = api.downcall(api.kernel32, "CreateJobObjectW",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.ADDRESS,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle setJob = api.downcallWithState(api.kernel32, "SetInformationJobObject",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT));
			java.lang.invoke.MethodHandle assign = api.downcallWithState(api.kernel32, "AssignProcessToJobObject",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle resume = api.downcall(api.kernel32, "ResumeThread",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle waitFor = api.downcall(api.kernel32, "WaitForSingleObject",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT));
			java.lang.invoke.MethodHandle terminateJob = api.downcall(api.kernel32, "TerminateJobObject",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT));
			java.lang.invoke.MethodHandle terminateProcess = api.downcall(api.kernel32, "TerminateProcess",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT));
			java.lang.invoke.MethodHandle exitCode = api.downcall(api.kernel32, "GetExitCodeProcess",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS));
			java.lang.invoke.MethodHandle close = api.downcall(api.kernel32, "CloseHandle",
					java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
							java.lang.foreign.ValueLayout.ADDRESS));

			java.lang.foreign.MemorySegment sidOut = arena.allocate(java.lang.foreign.ValueLayout.ADDRESS);
			// Creating the profile fails once it already exists, so any nonzero HRESULT falls back
			// to deriving the SID from the same name, and only a second failure stops the run.
			// Either call leaves a SID pointer in sidOut that the finally block releases with
			// FreeSid.
			int hr = (int) createProfile.invokeExact(api.toWide(PROFILE),
					api.toWide("CrushMFT previews"),
					api.toWide("CrushMFT runs preview tools in this container"),
					java.lang.foreign.MemorySegment.NULL, 0, sidOut);
			if (hr != 0) {
				hr = (int) deriveSid.invokeExact(api.toWide(PROFILE), sidOut);
				if (hr != 0)
					throw new IllegalStateException("no AppContainer: HRESULT 0x" + Integer.toHexString(hr));
			}
			java.lang.foreign.MemorySegment sid = sidOut.get(java.lang.foreign.ValueLayout.ADDRESS, 0);

			// These start as NULL so the finally block skips whatever was never created.
			java.lang.foreign.MemorySegment job = java.lang.foreign.MemorySegment.NULL;
			java.lang.foreign.MemorySegment log = java.lang.foreign.MemorySegment.NULL;
			java.lang.foreign.MemorySegment attrs = java.lang.foreign.MemorySegment.NULL;
			// PROCESS_INFORMATION: the process handle sits at offset 0 and the thread handle at 8;
			// arena memory starts zeroed, so the finally block can tell whether CreateProcessW
			// ever filled them.
			java.lang.foreign.MemorySegment pi = arena.allocate(24);

			try {
				java.lang.foreign.MemorySegment oldDacl = arena.allocate(java.lang.foreign.ValueLayout.ADDRESS);
				java.lang.foreign.MemorySegment sd = arena.allocate(java.lang.foreign.ValueLayout.ADDRESS);
				java.lang.foreign.MemorySegment newDacl = arena.allocate(java.lang.foreign.ValueLayout.ADDRESS);
				java.lang.foreign.MemorySegment jobPath = api.toWide(jobDir);
				// Reads the folder's current DACL (object type 1, information 4) together with the
				// descriptor that owns it; oldDacl points into sd, so sd is freed only after the
				// new list has been built.
				int rc = (int) getSec.invokeExact(jobPath, 1, 4,
						java.lang.foreign.MemorySegment.NULL, java.lang.foreign.MemorySegment.NULL,
						oldDacl, java.lang.foreign.MemorySegment.NULL, sd);
				if (rc != 0)
					throw new IllegalStateException("GetNamedSecurityInfoW " + rc);
				// Merges one grant entry for the container SID, inheritance 3, into the existing
				// list; SetEntriesInAclW allocates a fresh list in newDacl. On failure sd is freed
				// here, since no finally covers it.
				rc = (int) setEntries.invokeExact(1, entry(api, sid, 0x10000000, 3),
						oldDacl.get(java.lang.foreign.ValueLayout.ADDRESS, 0), newDacl);
				if (rc != 0) {
					java.lang.foreign.MemorySegment ignored = (java.lang.foreign.MemorySegment) localFree.invokeExact(
							sd.get(java.lang.foreign.ValueLayout.ADDRESS, 0));
					throw new IllegalStateException("SetEntriesInAclW " + rc);
				}
				// Both LocalFree calls below run before rc is checked, so the new list and the
				// descriptor are released whether or not writing the list succeeded.
				rc = (int) setSec.invokeExact(jobPath, 1, 4,
						java.lang.foreign.MemorySegment.NULL, java.lang.foreign.MemorySegment.NULL,
						newDacl.get(java.lang.foreign.ValueLayout.ADDRESS, 0),
						java.lang.foreign.MemorySegment.NULL);
				{
					// Each result is stored in a variable of the exact return type so the
					// invokeExact call site matches the handle's type; the value itself is not
					// used.
					java.lang.foreign.MemorySegment ignored = (java.lang.foreign.MemorySegment) localFree.invokeExact(
							newDacl.get(java.lang.foreign.ValueLayout.ADDRESS, 0));
					ignored = (java.lang.foreign.MemorySegment) localFree.invokeExact(
							sd.get(java.lang.foreign.ValueLayout.ADDRESS, 0));
				}
				if (rc != 0)
					throw new IllegalStateException("SetNamedSecurityInfoW " + rc);

				// SECURITY_ATTRIBUTES of length 24 with no descriptor and the inherit flag set, so
				// the log handle can be handed down to the tool.
				java.lang.foreign.MemorySegment sa = arena.allocate(24);
				sa.set(java.lang.foreign.ValueLayout.JAVA_INT, 0, 24);
				sa.set(java.lang.foreign.ValueLayout.ADDRESS, 8, java.lang.foreign.MemorySegment.NULL);
				sa.set(java.lang.foreign.ValueLayout.JAVA_INT, 16, 1);
				// Creates tool.log in the job folder, replacing any earlier one, to receive the
				// tool's standard output and error; a result of -1 or 0 means no handle was
				// opened.
				log = (java.lang.foreign.MemorySegment) createFile.invokeExact(api.callState, api.toWide(jobDir + "\\tool.log"),
						0x40000000, 1, sa, 2, 0x80,
						java.lang.foreign.MemorySegment.NULL);
				if (log.address() == -1L || log.address() == 0L)
					throw new IllegalStateException("CreateFileW tool.log: Windows error " + api.error());

				java.lang.foreign.MemorySegment size = arena.allocate(java.lang.foreign.ValueLayout.JAVA_LONG);
				// The first call only reports the size needed for a list of 2 attributes, so its
				// result is not checked; the second initialises the list in a buffer of that size.
				// The count of 2 matches the two UpdateProcThreadAttribute calls below.
				int ok = (int) initAttr.invokeExact(java.lang.foreign.MemorySegment.NULL, 2, 0, size);
				attrs = arena.allocate(size.get(java.lang.foreign.ValueLayout.JAVA_LONG, 0));
				ok = (int) initAttr.invokeExact(attrs, 2, 0, size);
				if (ok == 0)
					throw new IllegalStateException("InitializeProcThreadAttributeList");

				// SECURITY_CAPABILITIES: the container SID at offset 0, no capability array and a
				// count of 0, so the tool gets the container's identity with no extra
				// capabilities.
				java.lang.foreign.MemorySegment caps = arena.allocate(24);
				caps.set(java.lang.foreign.ValueLayout.ADDRESS, 0, sid);
				caps.set(java.lang.foreign.ValueLayout.ADDRESS, 8, java.lang.foreign.MemorySegment.NULL);
				caps.set(java.lang.foreign.ValueLayout.JAVA_INT, 16, 0);
				caps.set(java.lang.foreign.ValueLayout.JAVA_INT, 20, 0);
				ok = (int) updAttr.invokeExact(api.callState, attrs, 0, 0x00020009L, caps, 24L,
						java.lang.foreign.MemorySegment.NULL, java.lang.foreign.MemorySegment.NULL);
				if (ok == 0)
					throw new IllegalStateException("UpdateProcThreadAttribute SECURITY_CAPABILITIES: Windows error " + api.error());
				// A handle list of one 8-byte entry limits what the tool inherits to the log
				// handle, even though CreateProcessW is told to inherit handles.
				java.lang.foreign.MemorySegment handles = arena.allocate(java.lang.foreign.ValueLayout.ADDRESS);
				handles.set(java.lang.foreign.ValueLayout.ADDRESS, 0, log);
				ok = (int) updAttr.invokeExact(api.callState, attrs, 0, 0x00020002L, handles, 8L,
						java.lang.foreign.MemorySegment.NULL, java.lang.foreign.MemorySegment.NULL);
				if (ok == 0)
					throw new IllegalStateException("UpdateProcThreadAttribute HANDLE_LIST: Windows error " + api.error());

				// STARTUPINFOEX of 112 bytes: the desktop name at 16, flags 0x100 at 60 so the
				// handle fields are used, no standard input at 80, the log as standard output and
				// error at 88 and 96, and the attribute list at 104.
				java.lang.foreign.MemorySegment si = arena.allocate(112);
				si.set(java.lang.foreign.ValueLayout.JAVA_INT, 0, 112);
				// On first use desktop creates the private desktop and grants the SID access to
				// it; later calls return the cached name.
				si.set(java.lang.foreign.ValueLayout.ADDRESS, 16, api.toWide(desktop(api, sid)));
				si.set(java.lang.foreign.ValueLayout.JAVA_INT, 60, 0x100);
				si.set(java.lang.foreign.ValueLayout.ADDRESS, 80, java.lang.foreign.MemorySegment.NULL);
				si.set(java.lang.foreign.ValueLayout.ADDRESS, 88, log);
				si.set(java.lang.foreign.ValueLayout.ADDRESS, 96, log);
				si.set(java.lang.foreign.ValueLayout.ADDRESS, 104, attrs);

				// Every part goes through quote so the tool's argument parsing gets each element
				// back unchanged; for example tool C:\t\x.exe with args [a b, c] gives C:\t\x.exe
				// "a b" c.
				StringBuilder cmd = new StringBuilder(quote(tool));
				for (int x = 0; x < args.size(); x++)
					cmd.append(' ').append(quote(args.get(x)));
				java.lang.foreign.MemorySegment cmdLine = api.toWide(cmd.toString());
				// Home, temp and ImageMagick paths all point into the job folder.
				String systemRoot = System.getenv("SystemRoot") == null ? "C:\\Windows"
						: System.getenv("SystemRoot");
				(new java.io.File(jobDir, "Packages\\" + PROFILE + "\\AC\\Temp")).mkdirs();
				// Keys are in alphabetical order and each entry ends in a NUL, with a second NUL
				// closing the block; only these variables reach the tool. SystemRoot comes from
				// this process, or C:\Windows if unset, and the Packages folder made above matches
				// the profile name under this LOCALAPPDATA.
				String env = "HOME=" + jobDir + "\0LOCALAPPDATA=" + jobDir
						+ "\0MAGICK_CONFIGURE_PATH=" + jobDir
						+ "\0MAGICK_TEMPORARY_PATH=" + jobDir
						+ "\0SystemRoot=" + systemRoot
						+ "\0TEMP=" + jobDir + "\0TMP=" + jobDir + "\0TMPDIR=" + jobDir + "\0\0";
				byte[] envBytes = env.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
				// Two extra bytes follow the encoded text; the arena leaves them zero.
				java.lang.foreign.MemorySegment envBlock = arena.allocate(envBytes.length + 2);
				envBlock.copyFrom(java.lang.foreign.MemorySegment.ofArray(envBytes));
				// 0x4 starts the tool suspended, which the job setup below depends on; 0x400 marks
				// the environment as UTF-16; 0x80000 says si is the extended form carrying the
				// attribute list; 0x08000000 runs it without a console window.
				int flags = 0x4 | 0x400 | 0x80000 | 0x08000000;
				// The tool serves as both the application name and the first word of the command
				// line, and the job folder becomes its current directory.
				ok = (int) createProcess.invokeExact(api.callState, api.toWide(tool), cmdLine,
						java.lang.foreign.MemorySegment.NULL, java.lang.foreign.MemorySegment.NULL, 1, flags,
						envBlock, jobPath,
						si, pi);
				if (ok == 0)
					throw new IllegalStateException("CreateProcessW in the AppContainer: Windows error " + api.error());

				// The job is created after the process so the still-suspended tool can be assigned
				// to it before any of its code runs.
				job = (java.lang.foreign.MemorySegment) createJob.invokeExact(java.lang.foreign.MemorySegment.NULL,
						java.lang.foreign.MemorySegment.NULL);
				// Extended limit block of 144 bytes for information class 9: limit flags 0x2508 at
				// offset 16, a value of 1 at offset 40, and a byte cap of 1024 * 1024 * 1024 =
				// 1,073,741,824 at offset 112.
				java.lang.foreign.MemorySegment limits = arena.allocate(144);
				limits.set(java.lang.foreign.ValueLayout.JAVA_INT, 16, 0x2508);
				limits.set(java.lang.foreign.ValueLayout.JAVA_INT, 40, 1);
				limits.set(java.lang.foreign.ValueLayout.JAVA_LONG, 112, 1024L * 1024 * 1024);
				ok = (int) setJob.invokeExact(api.callState, job, 9, limits, 144);
				// setJob's error is saved before assign overwrites callState, and is replaced by
				// assign's only when setJob succeeded, so the message carries the error of the
				// call that failed first.
				int jobError = api.error();
				int assigned = (int) assign.invokeExact(api.callState, job, pi.get(java.lang.foreign.ValueLayout.ADDRESS, 0));
				if (ok != 0)
					jobError = api.error();
				// The tool is still suspended here, so terminating the job and the process stops it
				// before any of its code runs.
				if (ok == 0 || assigned == 0) {
					int t = (int) terminateJob.invokeExact(job, 1);
					t = (int) terminateProcess.invokeExact(pi.get(java.lang.foreign.ValueLayout.ADDRESS, 0), 1);
					throw new IllegalStateException("the Job Object could not hold the tool: Windows error " + jobError);
				}
				// Resumes the main thread, found at offset 8, only once the job holds the process.
				int r2 = (int) resume.invokeExact(pi.get(java.lang.foreign.ValueLayout.ADDRESS, 8));

				// Waits on the process handle; longer timeouts are clamped, so 5,000,000,000 ms
				// becomes 2,147,483,647 ms, about 24.8 days.
				int wr = (int) waitFor.invokeExact(pi.get(java.lang.foreign.ValueLayout.ADDRESS, 0),
						(int) Math.min(Integer.MAX_VALUE, timeoutMs));
				// 0x102 means the wait ran out; the tool is then ended through its job.
				if (wr == 0x102) {
					int t = (int) terminateJob.invokeExact(job, 1);
					return new Object[] {
							-1, Boolean.TRUE
					};
				}
				java.lang.foreign.MemorySegment code = arena.allocate(java.lang.foreign.ValueLayout.JAVA_INT);
				// If GetExitCodeProcess fails, the exit code is reported as -1, the same value a
				// timeout gives, but paired with FALSE.
				int got = (int) exitCode.invokeExact(pi.get(java.lang.foreign.ValueLayout.ADDRESS, 0), code);
				return new Object[] {
						got == 0 ? -1 : code.get(java.lang.foreign.ValueLayout.JAVA_INT, 0), Boolean.FALSE
				};
			} finally {
				// Runs on every path once the SID exists: it deletes the attribute list, closes
				// the process, thread, log and job handles that were created, and frees the SID
				// last; close.invoke adapts the discarded int result.
				if (attrs.address() != 0)
					delAttr.invokeExact(attrs);
				if (pi.get(java.lang.foreign.ValueLayout.ADDRESS, 0).address() != 0)
					close.invoke(pi.get(java.lang.foreign.ValueLayout.ADDRESS, 0));
				if (pi.get(java.lang.foreign.ValueLayout.ADDRESS, 8).address() != 0)
					close.invoke(pi.get(java.lang.foreign.ValueLayout.ADDRESS, 8));
				if (log.address() != 0 && log.address() != -1L)
					close.invoke(log);
				if (job.address() != 0)
					close.invoke(job);
				java.lang.foreign.MemorySegment segment = (java.lang.foreign.MemorySegment) freeSid.invokeExact(sid);
			}
		}
	}

	/**
	 * Same string as PROFILE; the full desktop path puts the window station's name in front of it.
	 */
	static final String DESKTOP = "CrushMFT.Preview";
	static final int STATION_RIGHTS = 0x00020000 | 0x0020;
	static final int DESKTOP_RIGHTS = 0x0001 | 0x0002 | 0x0080;

	/**
	 * Set together only after the desktop exists and both grants succeed; while desktopName is
	 * null, the next desktop call tries again.
	 */
	static String desktopName = null;
	static long desktopHandle = 0;

	/**
	 * Creates the tools' desktop in this process's window station on first call and returns
	 * station\desktop, so a station named S gives S\CrushMFT.Preview. The method is synchronized
	 * on the class, so concurrent runs create it only once.
	 */
	static synchronized String desktop(Api api, java.lang.foreign.MemorySegment sid) throws Throwable {
		if (desktopName != null)
			return desktopName;
		java.lang.invoke.MethodHandle station = api.downcallWithState(api.user32, "GetProcessWindowStation",
				java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.ADDRESS));
		java.lang.invoke.MethodHandle info = api.downcallWithState(api.user32, "GetUserObjectInformationW",
				java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.ADDRESS));
		java.lang.invoke.MethodHandle create = api.downcallWithState(api.user32, "CreateDesktopW",
				java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.ADDRESS,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS));
		java.lang.invoke.MethodHandle closeDesktop = api.downcall(api.user32, "CloseDesktop",
				java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.ADDRESS));

		java.lang.foreign.MemorySegment winsta = (java.lang.foreign.MemorySegment) station.invokeExact(api.callState);
		if (winsta.address() == 0)
			throw new IllegalStateException("this process has no window station: Windows error " + api.error());
		// 1024 zeroed bytes but only 1022 offered, so the last UTF-16 unit stays 0 and getString
		// below always finds a terminator; information index 2 asks for the station's name.
		java.lang.foreign.MemorySegment name = api.arena.allocate(1024);
		int ok = (int) info.invokeExact(api.callState, winsta, 2, name, 1022, java.lang.foreign.MemorySegment.NULL);
		if (ok == 0)
			throw new IllegalStateException("the window station's name: Windows error " + api.error());
		// Creates the desktop with access mask 0x000F01FF; a desktop of the same name already in
		// the station is opened instead.
		java.lang.foreign.MemorySegment desk = (java.lang.foreign.MemorySegment) create.invokeExact(api.callState,
				api.toWide(DESKTOP), java.lang.foreign.MemorySegment.NULL,
				java.lang.foreign.MemorySegment.NULL, 0, 0x000F01FF, java.lang.foreign.MemorySegment.NULL);
		if (desk.address() == 0)
			throw new IllegalStateException("CreateDesktopW: Windows error " + api.error());
		try {
			// STATION_RIGHTS is 0x00020020 and DESKTOP_RIGHTS is 0x83; if either grant fails, the
			// desktop handle is closed before the error propagates, and nothing is cached.
			grant(api, winsta, sid, STATION_RIGHTS, "the window station");
			grant(api, desk, sid, DESKTOP_RIGHTS, "the tools' desktop");
		} catch (Throwable t) {
			int closed = (int) closeDesktop.invokeExact(desk);
			throw t;
		}
		// The desktop handle is not closed here, so the desktop stays available to later runs;
		// only its address is kept.
		desktopHandle = desk.address();
		desktopName = name.getString(0, java.nio.charset.StandardCharsets.UTF_16LE) + "\\" + DESKTOP;
		return desktopName;
	}

	/**
	 * Adds one grant entry for sid to the DACL of a window station or desktop handle, using object
	 * type 7 and information 4. An absent DACL makes it return unchanged, since such an object
	 * already admits everyone. The new list is freed right after writing it and the descriptor in
	 * finally, on success and failure alike.
	 */
	static void grant(Api api, java.lang.foreign.MemorySegment handle, java.lang.foreign.MemorySegment sid, int rights,
			String what) throws Throwable {
		java.lang.invoke.MethodHandle getSec = api.downcall(api.advapi32, "GetSecurityInfo",
				java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS));
		java.lang.invoke.MethodHandle setEntries = api.downcall(api.advapi32, "SetEntriesInAclW",
				java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS));
		java.lang.invoke.MethodHandle setSec = api.downcall(api.advapi32, "SetSecurityInfo",
				java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.JAVA_INT,
						java.lang.foreign.ValueLayout.JAVA_INT, java.lang.foreign.ValueLayout.ADDRESS,
						java.lang.foreign.ValueLayout.ADDRESS, java.lang.foreign.ValueLayout.ADDRESS,
						java.lang.foreign.ValueLayout.ADDRESS));
		java.lang.invoke.MethodHandle localFree = api.downcall(api.kernel32, "LocalFree",
				java.lang.foreign.FunctionDescriptor.of(java.lang.foreign.ValueLayout.ADDRESS,
						java.lang.foreign.ValueLayout.ADDRESS));
		java.lang.foreign.MemorySegment oldDacl = api.arena.allocate(java.lang.foreign.ValueLayout.ADDRESS);
		java.lang.foreign.MemorySegment sd = api.arena.allocate(java.lang.foreign.ValueLayout.ADDRESS);
		java.lang.foreign.MemorySegment newDacl = api.arena.allocate(java.lang.foreign.ValueLayout.ADDRESS);
		int rc = (int) getSec.invokeExact(handle, 7, 4,
				java.lang.foreign.MemorySegment.NULL, java.lang.foreign.MemorySegment.NULL,
				oldDacl, java.lang.foreign.MemorySegment.NULL, sd);
		if (rc != 0)
			throw new IllegalStateException("the access list of " + what + " could not be read: Windows error " + rc);
		try {
			if (oldDacl.get(java.lang.foreign.ValueLayout.ADDRESS, 0).address() == 0)
				return;
			rc = (int) setEntries.invokeExact(1, entry(api, sid, rights, 0),
					oldDacl.get(java.lang.foreign.ValueLayout.ADDRESS, 0), newDacl);
			if (rc != 0)
				throw new IllegalStateException("SetEntriesInAclW for " + what + ": Windows error " + rc);
			rc = (int) setSec.invokeExact(handle, 7, 4,
					java.lang.foreign.MemorySegment.NULL, java.lang.foreign.MemorySegment.NULL,
					newDacl.get(java.lang.foreign.ValueLayout.ADDRESS, 0),
					java.lang.foreign.MemorySegment.NULL);
			{
				java.lang.foreign.MemorySegment ignored = (java.lang.foreign.MemorySegment) localFree.invokeExact(
						newDacl.get(java.lang.foreign.ValueLayout.ADDRESS, 0));
			}
			if (rc != 0)
				throw new IllegalStateException(
						"the container could not be let in to " + what + ": Windows error " + rc);
		} finally {
			java.lang.foreign.MemorySegment segment = (java.lang.foreign.MemorySegment) localFree.invokeExact(
					sd.get(java.lang.foreign.ValueLayout.ADDRESS, 0));
		}
	}

	/**
	 * Builds one 48-byte EXPLICIT_ACCESS_W in the arena: rights at 0, mode 1 (grant) at 4,
	 * inheritance at 8, then the trustee from 16 with no multiple trustee, form 0 so the name
	 * field holds a SID pointer, type 5, and the SID pointer at 40.
	 */
	static java.lang.foreign.MemorySegment entry(Api api, java.lang.foreign.MemorySegment sid, int rights,
			int inheritance) {
		java.lang.foreign.MemorySegment ea = api.arena.allocate(48);
		ea.set(java.lang.foreign.ValueLayout.JAVA_INT, 0, rights);
		ea.set(java.lang.foreign.ValueLayout.JAVA_INT, 4, 1);
		ea.set(java.lang.foreign.ValueLayout.JAVA_INT, 8, inheritance);
		ea.set(java.lang.foreign.ValueLayout.ADDRESS, 16, java.lang.foreign.MemorySegment.NULL);
		ea.set(java.lang.foreign.ValueLayout.JAVA_INT, 24, 0);
		ea.set(java.lang.foreign.ValueLayout.JAVA_INT, 28, 0);
		ea.set(java.lang.foreign.ValueLayout.JAVA_INT, 32, 5);
		ea.set(java.lang.foreign.ValueLayout.ADDRESS, 40, sid);
		return ea;
	}

	/**
	 * Quotes one argument so standard Windows command-line splitting returns it unchanged.
	 * Non-empty values without space, tab or quote pass as is, and an empty one becomes "".
	 * Backslashes before a quote are doubled plus one to escape it, before the closing quote only
	 * doubled, elsewhere kept. Example: a\"b gives "a\\\"b", and x y\ gives "x y\\".
	 */
	static String quote(String s) {
		if (!s.isEmpty() && s.indexOf(' ') < 0 && s.indexOf('\t') < 0 && s.indexOf('"') < 0)
			return s;
		StringBuilder b = new StringBuilder("\"");
		int slashes = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\')
				slashes++;
			else if (c == '"') {
				b.append("\\".repeat(slashes * 2 + 1)).append('"');
				slashes = 0;
			} else {
				b.append("\\".repeat(slashes)).append(c);
				slashes = 0;
			}
		}
		b.append("\\".repeat(slashes * 2)).append('"');
		return b.toString();
	}
}
