package branevik.server;

import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.client.File_U;

import branevik.handlers.Common;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.Vector;

/** Lists folders on the machine the server runs on. */
public class ServerFolders {
	/** Where macOS mounts its disks, start-up disk included. */
	static String volumes = "/Volumes/";

	/** A folder that could not be listed, with a readable message. */
	public static class ListingException extends java.lang.Exception {
		private static final long serialVersionUID = 1L;
		ListingException( String message ){ super( message ); }
	}

	/** The path as a File_S when server is set, else as a File_U. */
	static File file( String path, boolean server ){
		return( server ? (File)new File_S( path ) : (File)new File_U( path ) );
	}

	/** On macOS, maps a path on the start-up disk reached through /Volumes/ to its path from /, and a missing top folder naming a disk to that disk. Elsewhere the path is returned as is. */
	public static String realFolder( String path, boolean server ){
		// "/" itself is never rewritten: on macOS it lists the disks.
		if( !Common.machine_is_x() || path.equals("/") ){
			return( path );
		}
		// The start-up disk is unlinked first. After that, an existing path wins over a disk of
		// the same name.
		String real = unlinkStartupDisk( path, false, server );
		if( !real.equals( path ) ){
			return( real );
		}
		if( path.startsWith( volumes ) || file( path, server ).exists() ){
			return( path );
		}
		int end = path.indexOf( '/', 1 );
		String disk = path.substring( 1, end < 0 ? path.length() : end );
		if( disk.equals("") || !file( volumes + disk, server ).isDirectory() ){
			return( path );
		}
		// Example: "/Data/x" with no /Data but a folder /Volumes/Data becomes "/Volumes/Data/x".
		// It becomes "/x" if Data is the start-up disk.
		return( unlinkStartupDisk( volumes + path.substring( 1 ), false, server ) );
	}

	/** Rewrites /Volumes/<start-up disk>/rest to /rest. The disk itself is only rewritten when top is set. */
	public static String unlinkStartupDisk( String folder, boolean top, boolean server ){
		if( !Common.machine_is_x() || !folder.startsWith( volumes ) ){
			return( folder );
		}
		int slash = folder.indexOf( '/', volumes.length() );
		// Catches both "/Volumes/" followed directly by a slash and a disk name with no slash
		// after it (-1). So "/Volumes/Disk" is left as is.
		if( slash <= volumes.length() ){
			return( folder );
		}
		String rest = folder.substring( slash + 1 );
		// "/Volumes/Disk/" becomes "/" only when top is set.
		if( rest.equals("") && !top ){
			return( folder );
		}
		if( !startupDisk( folder.substring( 0, slash ), server ) ){
			return( folder );
		}
		return( "/" + rest );
	}

	/** Whether the volume resolves to /, by its canonical path rather than its name. */
	static boolean startupDisk( String volume, boolean server ){
		try{
			// Judged by canonical path, so the start-up disk is found whatever its name. An I/O
			// failure counts as not the start-up disk.
			return( file( volume, server ).getCanonicalPath().equals("/") );
		}catch( java.io.IOException e ){
			return( false );
		}
	}

	/** Hidden entries and Time Machine entries in /Volumes/ are not disks. */
	static boolean notADisk( String name ){
		return( name.startsWith(".") || name.startsWith("com.apple.TimeMachine.") );
	}

	/** The entries of the folder. On macOS, / and /Volumes/ list the disks; on Windows, / lists the drive roots. */
	public static File_B[] list( String path, boolean server ) throws ListingException {
		if( Common.machine_is_x() && ( path.equals("/") || path.equals( volumes ) ) ){
			return( disks( server ) );
		}
		if( path.equals("/") && Common.machine_is_windows() ){
			File[] roots = server ? File_S.listRoots() : File_U.listRoots();
			// A null from listRoots becomes an empty listing.
			return( Common.convert_files_to_files_both( roots == null ? new File[]{} : roots ) );
		}
		return( Common.convert_files_to_files_both( read( path, server ) ) );
	}

	/** The disks mounted in /Volumes/. */
	static File_B[] disks( boolean server ) throws ListingException {
		File[] all;
		try{
			all = read( volumes, server );
		}catch( ListingException e ){
			throw new ListingException( "The disks in " + volumes + " could not be listed. " + e.getMessage() );
		}
		Vector found = new Vector();
		for( int x = 0; x < all.length; x++ ){
			// Plain files in /Volumes/ are skipped along with hidden and Time Machine names.
			if( !notADisk( all[ x ].getName() ) && all[ x ].isDirectory() ){
				found.addElement( new File_B( all[ x ] ) );
			}
		}
		return( (File_B[])found.toArray( new File_B[ found.size() ] ) );
	}

	/** Reads the folder, turning each failure into a ListingException with a readable message. */
	static File[] read( String path, boolean server ) throws ListingException {
		try{
			return( server ? new File_S( path ).listFiles2() : new File_U( path ).listFiles2() );
		}catch( NoSuchFileException e ){
			throw new ListingException( missing( path, server ) );
		}catch( NotDirectoryException e ){
			throw new ListingException( path + " is a file, not a folder." );
		}catch( AccessDeniedException e ){
			throw new ListingException( "The server may not read " + path + ": permission denied for the account it runs as." );
		}catch( FileSystemException e ){
			// getReason can be null. The exception's own text is used then.
			String reason = ( e.getReason() == null ) ? e.toString() : e.getReason();
			// macOS privacy protection refuses the read until the Java running the server has Full Disk Access.
			if( Common.machine_is_x() && reason.equals("Operation not permitted") ){
				throw new ListingException( "macOS does not let the server read " + path + " (Operation not permitted). Give the Java that runs the server Full Disk Access in System Settings, Privacy & Security." );
			}
			throw new ListingException( path + " could not be listed: " + reason + "." );
		}catch( java.io.IOException e ){
			throw new ListingException( path + " could not be listed: " + e.getMessage() + "." );
		}catch( SecurityException e ){
			throw new ListingException( "Access Denied: " + path );
		}
	}

	/** Why the folder is missing: on macOS, the disk under /Volumes/ may not be mounted. */
	static String missing( String path, boolean server ){
		if( Common.machine_is_x() && path.startsWith( volumes ) && path.length() > volumes.length() ){
			int end = path.indexOf( '/', volumes.length() );
			String disk = path.substring( volumes.length(), end < 0 ? path.length() : end );
			// A missing disk folder is reported as an unmounted disk. A missing folder on a
			// mounted disk gets the general message.
			if( !file( volumes + disk, server ).exists() ){
				return( "No disk named " + disk + " is mounted on this server (" + path + ")." );
			}
		}
		return( "There is no folder " + path + " on this server." );
	}
}
