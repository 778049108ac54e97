/*
 * Serves one open SFTP handle by forwarding reads, writes and close to the core through
 * core_handle. It keeps its own file pointer, which read and write advance. It also tracks the
 * highest offset written, so length covers bytes written past the starting size. The constructor
 * builds a new SSHSynergyFile for the same path and links it back to this object and to the core
 * handle.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.events.Event;
import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.OpenFile;
import com.sshtools.common.util.UnsignedInteger32;
import com.sshtools.common.util.UnsignedInteger64;

import java.io.EOFException;
import java.io.IOException;

public class SSHSynergyOpenFile implements OpenFile{

	SSHSynergyFile file=null;
	byte[] core_handle=null;
	byte[] handle=null;
	UnsignedInteger32 flags=null;
	long pos=0;
	long start_size=0;
	long highest=0;
	boolean closed=false;

	SSHSynergyOpenFile(SSHSynergyFile opened, byte[] core_handle, UnsignedInteger32 flags, byte[] handle, long start_size){
		this.core_handle=core_handle;
		this.flags=flags;
		this.handle=handle;
		this.start_size=start_size;
		file=new SSHSynergyFile(opened.factory, opened.path, false);
		file.open_handle=core_handle;
		file.open_file=this;
	}

	/**
	 * Example: with start_size 100, a 50-byte write at position 120 sets highest to 170, so length
	 * returns 170; writes that end within the first 100 bytes leave it at 100.
	 */
	long length(){
		return Math.max(start_size, highest);
	}

	public AbstractFile getFile(){
		return file;
	}

	public byte[] getHandle(){
		return handle;
	}

	public UnsignedInteger32 getFlags(){
		return flags;
	}

	// 0x40 is the SFTP text mode open flag
	public boolean isTextMode(){
		return (flags.longValue() & 0x40L) != 0;
	}

	public long getFilePointer() throws IOException{
		return pos;
	}

	public void seek(long pos) throws IOException{
		// Any position is accepted; nothing checks it against length here.
		this.pos=pos;
	}

	public int read(byte[] buf, int off, int len) throws IOException, PermissionDeniedException{
		try{
			int n=file.factory.core.readFile(core_handle, new UnsignedInteger64(pos), buf, off, len);
			// A zero or negative count for a non-empty request means end of file. A zero-length
			// request returns 0 and leaves pos unchanged.
			if(n<=0 && len>0)
				return -1;
			pos+=n;
			return n;
		}catch(final EOFException eof){
			return -1;
		}catch(final Throwable t){
			SSHSynergyTypes.rethrow(t);
			return -1;
		}
	}

	public void write(byte[] buf, int off, int len) throws IOException, PermissionDeniedException{
		try{
			file.factory.core.writeFile(core_handle, new UnsignedInteger64(pos), buf, off, len);
			// pos advances by the full len once writeFile returns without throwing.
			pos+=len;
			if(pos>highest)
				highest=pos;
		}catch(final Throwable t){
			SSHSynergyTypes.rethrow(t);
		}
	}

	public void close() throws IOException{
		// closed is set before the core call, so a close that throws is not attempted again.
		if(closed)
			return;
		closed=true;
		try{
			// Only a handle the core still reports open is closed. Boolean.TRUE.equals treats an
			// unset teardown value as false; during teardown the close carries a message naming
			// the handle, decoded as UTF-8.
			if(file.factory.core.isHandleOpen(core_handle)){
				if(Boolean.TRUE.equals(SSHSynergySftpSubsystem.tearing_down.get()))
					file.factory.core.closeFileMsg(core_handle, "SSH Session disconnected while transfer in progress!:" + new String(core_handle, "UTF8"));
				else
					file.factory.core.closeFile(core_handle);
			}
		}catch(final IOException e){
			throw e;
		}catch(final Throwable t){
			// Failures other than IOException become an IOException, using toString when the cause
			// has no message.
			throw new IOException(t.getMessage()==null ? t.toString() : t.getMessage(), t);
		}
	}

	public void processEvent(Event evt){
	}
}
