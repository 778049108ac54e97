package com.branevik.client.scan;

/**
 *<pre>
 * Where received bytes wait for their scan.  The bytes stay in memory for small files, and turn to
 * a temporary file above ram_limit (8 MB by default), or when all spools together hold
 * ram_total_limit in memory.  The file is ENCRYPTED with AES under a random key kept in this
 * object: once a spool that was never handed on is discarded, the key is gone and the file
 * cannot be read back.
 * Bias: to lose a file rather than leak its contents.
 * 
 * The file used to write data is named with a random name.
 * 
 * </pre>
 */
public class Spool{
	public static volatile long ram_limit = 8l * 1024 * 1024;
	public static volatile long ram_total_limit = 256l * 1024 * 1024;
	static final java.util.concurrent.atomic.AtomicLong ram_in_use = new java.util.concurrent.atomic.AtomicLong();
	static final java.security.SecureRandom random = new java.security.SecureRandom();
	static java.io.File staging = null;

	/**
	 * Made once per process and cached. The first call also removes folders under scan_staging
	 * whose name starts with a time in milliseconds more than a day old.
	 */
	public static synchronized java.io.File stagingFolder() throws java.io.IOException{
		if(staging != null){
			return staging;
		}
		java.io.File base = new java.io.File(System.getProperty("crushmft.home", "./") + "scan_staging/");
		base.mkdirs();
		java.io.File[] list = base.listFiles();
		long now = System.currentTimeMillis();
		// folders left over from earlier runs, older than a day, are removed
		for(int x = 0; list != null && x < list.length; x++){
			String n = list[x].getName();
			int dash = n.indexOf('-');
			try{
				// Names with no number before the dash throw here and are skipped. 24 * 60 * 60 *
				// 1000 = 86,400,000 ms, which still fits an int.
				if(dash > 0 && now - Long.parseLong(n.substring(0, dash)) > 24 * 60 * 60 * 1000){
					deleteTree(list[x]);
				}
			}catch(NumberFormatException e){
			}
		}
		// The "<millis>-" prefix is what the cleanup above parses on a later run.
		java.io.File mine = new java.io.File(base, now + "-" + Long.toHexString(random.nextLong() & 0xFFFFFFFFl));
		// mkdirs is false when the folder already exists, so an existing directory is accepted.
		if(!mine.mkdirs() && !mine.isDirectory()){
			throw new java.io.IOException("cannot make the scan staging folder " + mine);
		}
		// owner only, where the form of this system has it
		mine.setReadable(false, false);
		mine.setReadable(true, true);
		mine.setWritable(false, false);
		mine.setWritable(true, true);
		mine.setExecutable(false, false);
		mine.setExecutable(true, true);
		staging = mine;
		return staging;
	}

	/**
	 * Children go first because a directory that is not empty cannot be deleted. Failed deletes
	 * are ignored.
	 */
	static void deleteTree(java.io.File f){
		java.io.File[] list = f.listFiles();
		for(int x = 0; list != null && x < list.length; x++){
			deleteTree(list[x]);
		}
		f.delete();
	}

	java.io.ByteArrayOutputStream ram = new java.io.ByteArrayOutputStream();
	long ram_reserved = 0;
	java.io.File file = null;
	java.io.OutputStream file_out = null;
	byte[] key = null;
	byte[] iv = null;
	long size = 0;
	boolean done = false;

	public void write(byte[] b, int off, int len) throws java.io.IOException{
		if(done){
			throw new java.io.IOException("spool already read");
		}
		if(file_out == null){
			// Only the growth past what this spool already reserved is asked for. With 3 MB held
			// and 1 MB more, want is 4 MB and reserve asks for 1 MB.
			long want = ram.size() + len;
			if(want <= ram_limit && reserve(want - ram_reserved)){
				ram.write(b, off, len);
				size += len;
				return;
			}
			toFile();
		}
		// Once a file is open, every later write goes to it, however small.
		file_out.write(b, off, len);
		size += len;
	}

	/**
	 * The compare-and-set loop lets spools on many threads share ram_in_use without passing
	 * ram_total_limit. It retries when another thread changed the count between get and set.
	 */
	boolean reserve(long more){
		if(more <= 0){
			return true;
		}
		while(true){
			long now = ram_in_use.get();
			if(now + more > ram_total_limit){
				return false;
			}
			if(ram_in_use.compareAndSet(now, now + more)){
				ram_reserved += more;
				return true;
			}
		}
	}

	void releaseRam(){
		if(ram_reserved > 0){
			ram_in_use.addAndGet(-ram_reserved);
		}
		ram_reserved = 0;
	}

	void toFile() throws java.io.IOException{
		// A fresh 32-byte key and 16-byte IV for every file. CTR needs no padding, so the file is
		// exactly size bytes long.
		key = new byte[32];
		iv = new byte[16];
		random.nextBytes(key);
		random.nextBytes(iv);
		file = new java.io.File(stagingFolder(), Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime()) + ".spool");
		try{
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
			file_out = new java.io.BufferedOutputStream(new javax.crypto.CipherOutputStream(new java.io.FileOutputStream(file), c), 65536);
		}catch(java.security.GeneralSecurityException e){
			file.delete();
			throw new java.io.IOException("scan staging cipher: " + e, e);
		}
		// The bytes held in memory go in first, keeping their order. Only then is the memory
		// reservation given back.
		if(ram.size() > 0){
			file_out.write(ram.toByteArray());
		}
		ram = null;
		releaseRam();
	}

	public long size(){
		return size;
	}

	public boolean onDisk(){
		return file != null;
	}

	/*** the bytes, once - then the spool is closed */
	public java.io.InputStream read() throws java.io.IOException{
		// Set first, so write and keep refuse from here on.
		done = true;
		if(file_out == null){
			return new java.io.ByteArrayInputStream(ram.toByteArray());
		}
		// Closing flushes the buffer and cipher stream, so the reader sees every byte.
		file_out.close();
		try{
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
			c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
			return new javax.crypto.CipherInputStream(new java.io.FileInputStream(file), c);
		}catch(java.security.GeneralSecurityException e){
			throw new java.io.IOException("scan staging cipher: " + e, e);
		}
	}

	/*** what keep() leaves behind: an encrypted FILE and the key - the bytes may NEVER exist unencrypted on the disk */
	public static class Kept{
		public java.io.File file;
		public byte[] key;
		public byte[] iv;
		public long size;
	}

	/*** take the spooled file to a keeper's folder and give up the key.  Turn to a temporary file
	 * if the spool had not yet - never keep the bytes as they were received. */
	public Kept keep(java.io.File dest) throws java.io.IOException{
		// Renaming works within one file system; elsewhere the file is copied and then deleted.
		// The file stays encrypted either way.
		if(done){
			throw new java.io.IOException("spool already read");
		}
		if(file_out == null){
			toFile();
		}
		file_out.close();
		file_out = null;
		dest.getParentFile().mkdirs();
		if(!file.renameTo(dest)){
			java.nio.file.Files.copy(file.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			file.delete();
		}
		Kept k = new Kept();
		k.file = dest;
		k.key = key;
		k.iv = iv;
		k.size = size;
		// Dropping key and file here means a later discard() neither zeroes the array handed to
		// Kept nor deletes dest.
		key = null;
		file = null;
		done = true;
		releaseRam();
		return k;
	}

	/**
	 * Reads back a Kept file with its key and IV.
	 */
	public static java.io.InputStream open(java.io.File file, byte[] key, byte[] iv) throws java.io.IOException{
		try{
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
			c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
			return new javax.crypto.CipherInputStream(new java.io.FileInputStream(file), c);
		}catch(java.security.GeneralSecurityException e){
			throw new java.io.IOException("quarantine cipher: " + e, e);
		}
	}

	/**
	 * Can be called in any state. Close errors are ignored, and the key is zeroed in place so the
	 * file cannot be read again.
	 */
	public void discard(){
		done = true;
		try{
			if(file_out != null){
				file_out.close();
			}
		}catch(java.io.IOException e){
		}
		if(file != null){
			file.delete();
		}
		file = null;
		if(key != null){
			java.util.Arrays.fill(key, (byte)0);
		}
		key = null;
		ram = null;
		releaseRam();
	}
}
