package branevik.server;

import branevik.handlers.Common;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/** Saves a list of per-server entries, keeping the stored entry for each server that is sent again. */
public class ServerListSave {
	/** Each sent entry that matches a stored one is applied onto a copy of the stored entry; unmatched sent entries are added, and unmatched stored entries are dropped. All changes are logged. */
	public static Vector merge( Vector sent, Vector had, String path, StringBuffer log_summary ){
		int[] match = new int[ sent.size() ];
		// -1 marks a sent entry with no stored match.
		java.util.Arrays.fill( match, -1 );
		boolean[] used = new boolean[ had.size() ];
		// The first pass matches on serverType, port and ip; the second on serverType and port only.
		for( int pass = 1; pass <= 2; pass++ ){
			for( int x = 0; x < sent.size(); x++ ){
				// Entries that aren't Properties are never matched, so they are added as sent.
				if( match[ x ] >= 0 || !( sent.elementAt( x ) instanceof Properties ) ){
					continue;
				}
				Properties s = (Properties)sent.elementAt( x );
				for( int y = 0; y < had.size(); y++ ){
					if( used[ y ] || !( had.elementAt( y ) instanceof Properties ) ){
						continue;
					}
					Properties h = (Properties)had.elementAt( y );
					// The exact ip pass runs first, so each entry keeps its own stored row before
					// a second entry with the same type and port can take it. The second pass
					// pairs entries whose ip changed.
					if( same( s, h, "serverType" ) && same( s, h, "port" ) && ( pass != 1 || same( s, h, "ip" ) ) ){
						match[ x ] = y;
						used[ y ] = true;
						break;
					}
				}
			}
		}
		for( int y = 0; y < had.size(); y++ ){
			if( !used[ y ] ){
				// Removals are logged before additions and changes.
				Common.updateObjectLogOnly( had.elementAt( y ), path + ":remove " + y + "=", log_summary, null );
			}
		}
		Vector out = new Vector();
		for( int x = 0; x < sent.size(); x++ ){
			Object s = sent.elementAt( x );
			if( match[ x ] < 0 ){
				Common.updateObjectLogOnly( s, path + ":add " + x + "=", log_summary, null );
				out.addElement( s );
			}else{
				// Changes are applied to a copy, so the stored list is not altered. The output
				// follows the order of sent.
				Properties row = (Properties)com.branevik.client.Common.CLONE( had.elementAt( match[ x ] ) );
				Common.updateObjectLog( s, row, path + "/" + x, true, log_summary, null );
				out.addElement( row );
			}
		}
		return( out );
	}

	static boolean same( Properties left, Properties right, String key ){
		// A missing key compares as "". Values are trimmed and compared case-insensitively, so "
		// FTP" matches "ftp".
		return( left.getProperty( key, "" ).trim().equalsIgnoreCase( right.getProperty( key, "" ).trim() ) );
	}
}
