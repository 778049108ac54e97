package net.garnolia.client.debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Blanks the secret bytes of an SMB, NTLM, SPNEGO or Kerberos message in
 * place, and reports what was blanked.
 *
 * <p>What cannot be read is blanked rather than guessed at.
 */
public final class SmbDebugMask
{
	private static final byte[] NTLMSSP =
		{ 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };

	private static final byte[] OID_SPNEGO =
		{ 43, 6, 1, 5, 5, 2 };
	private static final byte[] OID_KRB5 =
		{ 42, -122, 72, -122, -9, 18, 1, 2, 2 };
	private static final byte[] OID_MS_KRB5 =
		{ 42, -122, 72, -126, -9, 18, 1, 2, 2 };
	private static final byte[] OID_KRB5_U2U =
		{ 42, -122, 72, -122, -9, 18, 1, 2, 2, 3 };
	private static final byte[] OID_NTLMSSP =
		{ 43, 6, 1, 4, 1, -126, 55, 2, 2, 10 };

	private static final int SMB2_SESSION_SETUP        = 0x01;
	private static final int SMB2_READ                 = 0x08;
	private static final int SMB2_WRITE                = 0x09;
	private static final int SMB1_SESSION_SETUP_ANDX   = 0x73;
	private static final int SMB1_TREE_CONNECT_ANDX    = 0x75;

	/** DER nesting guard against malformed tokens. */
	private static final int MAX_DEPTH = 40;

	private SmbDebugMask()
	{
	}

	/** The masked bytes and what was found in them. */
	public static final class Result
	{
		/** The masked MESSAGE - secrets blanked, unused tail cut. */
		public final byte [] bytes ;
		/** The length of the message before masking. */
		public final int originalLength ;
		/** What was blanked, in order of appearance. */
		public final List<String> masked ;
		/** A description of the cut file data, or null when nothing was cut. */
		public final String cut ;

		Result ( byte [] bytes, int originalLength, List<String> masked, String cut )
		{
			this.bytes = bytes ;
			this.originalLength = originalLength ;
			this.masked = Collections.unmodifiableList( masked ) ;
			this.cut = cut ;
		}

		/** A one-line description. */
		public String describe()
		{
			// Empty when nothing was masked or cut.
			StringBuilder sb = new StringBuilder() ;

			if ( !masked.isEmpty() )
				sb.append( "masked: " ).append( String.join( ", ", masked ) ) ;

			if ( cut != null )
			{
				if ( sb.length() > 0 )
					sb.append( "; " ) ;
				sb.append( cut ) ;
			}

			return sb.toString() ;
		}
	}

	/**
	 * Masks an SMB1 or SMB2 message, including a chain of related SMB2
	 * messages.
	 *
	 * @param dataBytes how much file data each READ response or WRITE
	 *        request may keep, or negative for no cut at all
	 */
	public static Result message ( byte [] pdu, int off, int len, int dataBytes )
	{
		// Masking works on a copy, so the caller's array keeps its original bytes.
		byte [] b = Arrays.copyOfRange( pdu, off, off + len ) ;
		List<String> notes = new ArrayList<>() ;
		// A one-element array lets smb2 and dataCut report the cut description alongside the keep
		// offset they return.
		String [] cut = new String [ 1 ] ;
		int keep = -1 ;

		try
		{
			if ( isSmb( b, 0xfe ) )
			{
				keep = smb2( b, notes, dataBytes, cut ) ;
			}
			else if ( isSmb( b, 0xff ) )
			{
				smb1( b, notes ) ;
			}
			else if ( isSmb( b, 0xfd ) )
			{
				// A 0xFD frame carries only ciphertext, so there is nothing readable to blank.
				notes.add( "ciphertext (" + len + " bytes) left as it is" ) ;
			}
			else if ( len > 4 )
			{
				// unknown content - keep only the first 4 bytes
				blank( b, 4, len - 4 ) ;
				// A frame of 4 bytes or fewer is kept whole.
				notes.add( "unrecognised frame (" + len + " bytes, blanked after its first 4 bytes)" ) ;
			}
		}
		catch ( RuntimeException e )
		{
			// Any parse failure discards partial results: notes and the cut are reset and no
			// trimming happens. Everything past the first 4 bytes is zeroed, including bytes
			// already masked.
			if ( b.length > 4 )
				blank( b, 4, b.length - 4 ) ;
			notes.clear() ;
			notes.add( "frame could not be read for masking (" + e.getClass().getSimpleName() + "), blanked after its first 4 bytes" ) ;
			keep = -1 ;
			cut [ 0 ] = null ;
		}

		// keep is an absolute offset in the copy, and only the last message of a chain can be
		// trimmed. Example: data at offset 80 with dataBytes 16 gives keep 96. originalLength
		// still records len.
		if ( keep >= 0 && keep < b.length )
			b = Arrays.copyOf( b, keep ) ;

		return new Result( b, len, notes, cut [ 0 ] ) ;
	}

	/** Masks a Kerberos message - an AS-REQ, TGS-REQ and the like. */
	public static Result kerberos ( byte [] msg, int off, int len )
	{
		byte [] b = Arrays.copyOfRange( msg, off, off + len ) ;
		List<String> notes = new ArrayList<>() ;

		try
		{
			kerberosAt( b, 0, b.length, notes ) ;
		}
		catch ( RuntimeException e )
		{
			// a message that cannot be read is blanked whole
			blank( b, 0, b.length ) ;
			notes.clear() ;
			notes.add( "Kerberos message (" + len + " bytes, not readable, blanked whole)" ) ;
		}

		return new Result( b, len, notes, null ) ;
	}

	/** Masks a raw security token. */
	public static Result token ( byte [] token )
	{
		byte [] b = token.clone() ;
		List<String> notes = new ArrayList<>() ;
		// maskToken catches its own failures and blanks the token, so no try is needed here.
		maskToken( b, 0, b.length, notes ) ;
		return new Result( b, token.length, notes, null ) ;
	}

	// ----------------------------------------------------------------
	//  SMB2
	// ----------------------------------------------------------------

	private static int smb2 ( byte [] b, List<String> notes, int dataBytes, String [] cut )
	{
		int off = 0 ;
		int keep = -1 ;
		int guard = 0 ;

		// 64 is the SMB2 header size. The guard stops the walk after 128 chained messages.
		while ( off + 64 <= b.length && guard < 128 )
		{
			if ( !isSmbAt( b, off, 0xfe ) )
			{
				// no secret may hide where the masker stopped reading
				blank( b, off, b.length - off ) ;
				notes.add( "unrecognised message in a related chain, blanked" ) ;
				break ;
			}

			// Header fields: Command at 12, Flags at 16, NextCommand at 20, all little-endian.
			int command     = u16( b, off + 12 ) ;
			// Flags bit 0 is set on server responses.
			boolean response = ( u32( b, off + 16 ) & 1 ) != 0 ;
			long next       = u32( b, off + 20 ) ;

			// a NextCommand smaller than the header or past the end is
			// treated as the last message
			if ( next != 0 && ( next < 64 || off + next > b.length ) )
				next = 0 ;

			int end = ( next == 0 ) ? b.length : (int) ( off + next ) ;

			if ( command == SMB2_SESSION_SETUP )
				sessionSetup( b, off, end, response, notes ) ;

			// Example: data at 80, dataBytes 16, DataLength 100 blanks bytes 96 to 180 and leaves
			// the message length unchanged.
			if ( next != 0 )
			{
				// cutting inside a chain would take the next message with
				// it - the data is blanked in place instead
				if ( dataBytes >= 0 )
				{
					int at = dataCut( b, off, end, command, response, dataBytes, cut ) ;
					if ( at >= 0 && at < end )
					{
						int dataEnd = Math.min( end, dataEndOf( b, off, end, command ) ) ;
						blank( b, at, dataEnd - at ) ;
						// dataCut has just written cut[0], so only its wording changes to say the
						// bytes stayed in place.
						cut [ 0 ] = cut [ 0 ].replace( "cut to", "blanked past" ) + " (in a related chain)" ;
					}
				}
				off += next ;
				guard++ ;
			}
			else
			{
				if ( dataBytes >= 0 )
					keep = dataCut( b, off, end, command, response, dataBytes, cut ) ;
				break ;
			}
		}

		return keep ;
	}

	/** Masks the security buffer of an SMB2 SESSION_SETUP message. */
	private static void sessionSetup ( byte [] b, int off, int end, boolean response, List<String> notes )
	{
		int body  = off + 64 ;
		// The request's fixed part is 24 bytes, with SecurityBufferOffset/Length at 12/14. The
		// response's is 8 bytes, with them at 4/6.
		int fixed = body + ( response ? 8 : 24 ) ;

		if ( fixed > end )
		{
			// A short response body is left as it is. Only a short request body is blanked.
			if ( body < end && !response )
			{
				blank( b, body, end - body ) ;
				notes.add( "SESSION_SETUP request too short to read, body blanked" ) ;
			}
			return ;
		}

		int secOff = u16( b, body + ( response ? 4 : 12 ) ) ;
		int secLen = u16( b, body + ( response ? 6 : 14 ) ) ;

		// An empty security buffer carries nothing to mask.
		if ( secLen == 0 )
			return ;

		int start = off + secOff ;

		// secOff counts from the start of the SMB2 header, so a value below 64 would point into
		// the header itself.
		if ( secOff < 64 || start + secLen > end )
		{
			// offset out of bounds - take the whole rest of the message
			blank( b, fixed, end - fixed ) ;
			notes.add( "SESSION_SETUP security buffer (offset out of bounds, blanked whole)" ) ;
			return ;
		}

		maskToken( b, start, secLen, notes ) ;
	}

	/**
	 * Decides how much of the file data of a READ response or WRITE request
	 * may stay. Only the data is cut - the header and the fixed fields stay.
	 *
	 * @return the offset to cut at, or -1 for no cut
	 */
	private static int dataCut ( byte [] b, int off, int end, int command, boolean response, int dataBytes, String [] cut )
	{
		int body = off + 64 ;
		int dataOffset ;
		long dataLength ;

		if ( command == SMB2_READ && response && body + 8 <= end && u16( b, body ) == 17 )
		{
			// READ response: StructureSize 17, DataOffset, then DataLength
			dataOffset = b [ body + 2 ] & 0xff ;
			dataLength = u32( b, body + 4 ) ;
		}
		else
		if ( command == SMB2_WRITE && !response && body + 8 <= end && u16( b, body ) == 49 )
		{
			// WRITE request: StructureSize 49, DataOffset, then Length
			dataOffset = u16( b, body + 2 ) ;
			dataLength = u32( b, body + 4 ) ;
		}
		else
			return -1 ;

		int dataStart = off + dataOffset ;

		// A DataOffset inside the header or past the message means no cut.
		if ( dataOffset < 64 || dataStart > end )
			return -1 ;

		// Only the data actually present counts. Example: DataLength 65536 with 1000 bytes present
		// and dataBytes 512 cuts at dataStart + 512. With 400 present, no cut.
		long present = Math.min( dataLength, (long) ( end - dataStart ) ) ;

		if ( present <= dataBytes )
			return -1 ;

		cut [ 0 ] = "file data cut to " + dataBytes + " of " + dataLength + " bytes" ;

		// dataBytes 0 cuts at dataStart, dropping all of the data.
		return dataStart + dataBytes ;
	}

	/** The end of the data a READ response or WRITE request carries. */
	private static int dataEndOf ( byte [] b, int off, int end, int command )
	{
		int body = off + 64 ;
		// Called only after dataCut returned a cut, so the command and these fields have already
		// been checked.
		int dataOffset = ( command == SMB2_READ ) ? ( b [ body + 2 ] & 0xff ) : u16( b, body + 2 ) ;
		long dataLength = u32( b, body + 4 ) ;

		return (int) Math.min( end, off + dataOffset + dataLength ) ;
	}

	// ----------------------------------------------------------------
	//  SMB1 - logon passwords, security blobs, share passwords
	// ----------------------------------------------------------------

	private static void smb1 ( byte [] b, List<String> notes )
	{
		// 32 header bytes plus the WordCount byte.
		if ( b.length < 33 )
			return ;

		// Command sits at offset 4. Flags at offset 9 has 0x80 set on replies.
		int command = b [ 4 ] & 0xff ;
		boolean reply = ( b [ 9 ] & 0x80 ) != 0 ;

		// Walk the AndX command chain - the blocks before the last one carry
		// secrets too. A chain that never ends keeps its tail whole.
		int off = 32 ;
		int guard = 0 ;

		while ( guard < 16 && off < b.length )
		{
			int wc = b [ off ] & 0xff ;
			int w  = off + 1 ;
			// The parameter words are wc two-byte words, followed by a two-byte ByteCount.
			int bcOff = w + wc * 2 ;

			if ( bcOff + 2 > b.length )
			{
				if ( command == SMB1_SESSION_SETUP_ANDX || command == SMB1_TREE_CONNECT_ANDX )
				{
					blank( b, off, b.length - off ) ;
					notes.add( "SMB1 logon message too short to read, blanked" ) ;
				}
				return ;
			}

			int bc = u16( b, bcOff ) ;
			int bytes = bcOff + 2 ;
			// A ByteCount larger than the frame is clipped to the frame.
			int bytesEnd = Math.min( b.length, bytes + bc ) ;

			if ( command == SMB1_SESSION_SETUP_ANDX )
				smb1SessionSetup( b, wc, w, bytes, bytesEnd, reply, notes ) ;
			else
			if ( command == SMB1_TREE_CONNECT_ANDX && !reply && wc == 4 )
			{
				// T_C_ANDX request: AndX block, Flags(2), PasswordLength(2)
				int pwLen = u16( b, w + 6 ) ;
				// PasswordLength is checked against the clipped byte count before anything is
				// blanked.
				if ( bytes + pwLen > bytesEnd )
				{
					// PasswordLength past the byte count - blank all the bytes
					blank( b, bytes, bytesEnd - bytes ) ;
					notes.add( "SMB1 TREE_CONNECT_ANDX password (length out of bounds, bytes blanked)" ) ;
				}
				else
				if ( pwLen > 0 )
				{
					// plaintext or obfuscated share password - blanked
					blank( b, bytes, pwLen ) ;
					notes.add( "SMB1 share password (" + pwLen + " bytes)" ) ;
				}
			}

			// no further command in the chain
			if ( !isAndX( command ) || wc < 2 )
				return ;

			// The AndX block: AndXCommand at w, AndXOffset at w+2, counted from the start of the
			// SMB header.
			int next = b [ w ] & 0xff ;
			int nextOff = u16( b, w + 2 ) ;

			// 0xFF ends the chain; an offset pointing backwards would loop
			if ( next == 0xff || nextOff <= off || nextOff >= b.length )
				return ;

			command = next ;
			off = nextOff ;
			guard++ ;
		}
	}

	private static void smb1SessionSetup ( byte [] b, int wc, int w, int bytes, int bytesEnd, boolean reply, List<String> notes )
	{
		if ( reply )
		{
			// a reply with word count 4 has SecurityBlobLength at w+6;
			// other word counts carry no blob
			if ( wc == 4 )
			{
				int blobLen = u16( b, w + 6 ) ;
				if ( blobLen > 0 )
				{
					if ( bytes + blobLen > bytesEnd )
					{
						blank( b, bytes, bytesEnd - bytes ) ;
						notes.add( "SMB1 security blob (length out of bounds, blanked)" ) ;
					}
					else
						maskToken( b, bytes, blobLen, notes ) ;
				}
			}
			return ;
		}

		// Word count 12 is the extended security request. Word count 13 carries the OEM and
		// Unicode password lengths.
		if ( wc == 12 )
		{
			// extended security: SecurityBlobLength(2) at w+14
			int blobLen = u16( b, w + 14 ) ;
			// a length past the byte count would leave a token spilling into
			// the next structure - the secret takes precedence over the data
			if ( bytes + blobLen > bytesEnd )
			{
				blank( b, bytes, bytesEnd - bytes ) ;
				notes.add( "SMB1 security blob (length out of bounds, blanked)" ) ;
			}
			else
			if ( blobLen > 0 )
				maskToken( b, bytes, blobLen, notes ) ;
		}
		else
		if ( wc == 13 )
		{
			// the Bytes section starts with the OEM and Unicode passwords
			int oem = u16( b, w + 14 ) ;
			int uni = u16( b, w + 16 ) ;

			// Both lengths are checked together before anything is blanked.
			if ( bytes + oem + uni > bytesEnd )
			{
				blank( b, bytes, bytesEnd - bytes ) ;
				notes.add( "SMB1 passwords (lengths out of bounds, bytes blanked)" ) ;
			}
			else
			{
				blank( b, bytes, oem + uni ) ;
				notes.add( "SMB1 passwords (" + oem + " + " + uni + " bytes)" ) ;
			}
		}
		else
		{
			// any other word count on a SESSION_SETUP_ANDX - its bytes are
			// blanked whole
			blank( b, bytes, bytesEnd - bytes ) ;
			notes.add( "SMB1 SESSION_SETUP_ANDX with word count " + wc + " (bytes blanked whole)" ) ;
		}
	}

	private static boolean isAndX ( int command )
	{
		switch ( command )
		{
			case 0x24: case 0x2d: case 0x2e: case 0x2f:   // LOCKING/OPEN/READ/WRITE
			case 0x73: case 0x74: case 0x75: case 0xa2:   // SESSION_SETUP/LOGOFF/TREE_CONNECT/NT_CREATE
				return true ;
			default:
				return false ;
		}
	}

	// ----------------------------------------------------------------
	//  Tokens - GSS, SPNEGO, Kerberos, NTLM
	// ----------------------------------------------------------------

	/**
	 * Masks one token, blanking it whole when its structure cannot be read,
	 * so no secret behind an unknown structure stays behind.
	 */
	static void maskToken ( byte [] b, int start, int len, List<String> notes )
	{
		if ( len <= 0 )
			return ;

		// Notes added by a partly successful parse are removed on failure, so the list shows only
		// the one whole-token note.
		int before = notes.size() ;

		try
		{
			if ( !maskKnownToken( b, start, len, notes ) )
				throw new IllegalStateException( "not a known token" ) ;
		}
		catch ( RuntimeException e )
		{
			blank( b, start, len ) ;

			while ( notes.size() > before )
				notes.remove( notes.size() - 1 ) ;

			notes.add( "security token (" + len + " bytes, not recognised, blanked whole)" ) ;
		}
	}

	/** Masks the secrets of a recognised token, or returns false. */
	private static boolean maskKnownToken ( byte [] b, int start, int len, List<String> notes )
	{
		// raw NTLMSSP
		if ( startsWith( b, start, len, NTLMSSP ) )
		{
			ntlm( b, start, len, notes ) ;
			return true ;
		}

		// maskToken guarantees len > 0, so this read stays inside the token.
		int tag = b [ start ] & 0xff ;

		if ( tag == 0x60 )
		{
			gss( b, start, len, notes ) ;
			return true ;
		}

		if ( tag == 0xa0 || tag == 0xa1 )
		{
			spnego( b, start, len, notes ) ;
			return true ;
		}

		if ( isKerberosApplication( tag ) )
		{
			kerberosAt( b, start, len, notes ) ;
			return true ;
		}

		// a 2-byte token id (01 00 to 04 00) right before the Kerberos message
		if ( len > 3 && b [ start + 1 ] == 0
			&& b [ start ] >= 1 && b [ start ] <= 4
			&& isKerberosApplication( b [ start + 2 ] & 0xff ) )
		{
			kerberosAt( b, start + 2, len - 2, notes ) ;
			return true ;
		}

		return false ;
	}

	private static boolean isKerberosApplication ( int tag )
	{
		switch ( tag )
		{
			case 0x6a: case 0x6b:   // AS-REQ / AS-REP
			case 0x6c: case 0x6d:   // TGS-REQ / TGS-REP
			case 0x6e: case 0x6f:   // AP-REQ / AP-REP
			case 0x74: case 0x75: case 0x76:   // KRB-SAFE / KRB-PRIV / KRB-CRED
			case 0x7e:              // KRB-ERROR
				return true ;
			default:
				return false ;
		}
	}

	private static void gss ( byte [] b, int start, int len, List<String> notes )
	{
		Tlv outer = Tlv.at( b, start, start + len ) ;
		int p = outer.cs ;
		Tlv oid = Tlv.at( b, p, outer.ce ) ;

		if ( oid.tag != 6 )
			throw new IllegalStateException( "GSS token without a mechanism OID" ) ;

		p = oid.ce ;
		// Everything after the OID inside the GSS wrapper is the mechanism's own token.
		int innerLen = outer.ce - p ;

		if ( equalsAt( b, oid.cs, oid.ce, OID_SPNEGO ) )
			spnego( b, p, innerLen, notes ) ;
		else
		if ( equalsAt( b, oid.cs, oid.ce, OID_KRB5 )
			|| equalsAt( b, oid.cs, oid.ce, OID_MS_KRB5 )
			|| equalsAt( b, oid.cs, oid.ce, OID_KRB5_U2U ) )
		{
			// tok_id (2) sits after the mech OID
			if ( innerLen < 3 )
				throw new IllegalStateException( "krb5 token too short" ) ;
			// innerLen of at least 3 leaves at least one byte after the two-byte token id.
			kerberosAt( b, p + 2, innerLen - 2, notes ) ;
		}
		else
		if ( equalsAt( b, oid.cs, oid.ce, OID_NTLMSSP ) )
		{
			// a raw NTLMSSP follows the OID
			if ( !startsWith( b, p, innerLen, NTLMSSP ) )
				throw new IllegalStateException( "GSS token of an unknown mechanism" ) ;
			ntlm( b, p, innerLen, notes ) ;
		}
		else
			// an unknown mechanism hides secrets we cannot locate
			throw new IllegalStateException( "GSS token of an unknown mechanism" ) ;
	}

	private static void spnego ( byte [] b, int start, int len, List<String> notes )
	{
		Tlv choice = Tlv.at( b, start, start + len ) ;

		if ( choice.tag != 0xa0 && choice.tag != 0xa1 )
			throw new IllegalStateException( "not a SPNEGO token" ) ;

		Tlv seq = Tlv.at( b, choice.cs, choice.ce ) ;

		if ( seq.tag != 0x30 )
			throw new IllegalStateException( "SPNEGO token without its SEQUENCE" ) ;

		// Every field must parse. An unreadable field throws, and maskToken then blanks the whole
		// token.
		for ( int p = seq.cs ; p < seq.ce ; )
		{
			Tlv field = Tlv.at( b, p, seq.ce ) ;

			// the mechanism token at [2]
			if ( field.tag == 0xa2 )
			{
				Tlv octets = Tlv.at( b, field.cs, field.ce ) ;
				if ( octets.tag != 4 )
					throw new IllegalStateException( "mechanism token is not an OCTET STRING" ) ;
				// A nested token that is not recognised throws, so the enclosing token gets
				// blanked whole.
				maskKnownTokenOrThrow( b, octets.cs, octets.ce - octets.cs, notes ) ;
			}

			p = field.ce ;    // other fields are left alone
		}
	}

	/** A nested mechanism token - it must be as readable as the whole. */
	private static void maskKnownTokenOrThrow ( byte [] b, int start, int len, List<String> notes )
	{
		if ( len == 0 )
			return ;    // an empty token - nothing carried, nothing leaks

		if ( !maskKnownToken( b, start, len, notes ) )
			throw new IllegalStateException( "unknown mechanism token" ) ;
	}

	private static void ntlm ( byte [] b, int s, int len, List<String> notes )
	{
		if ( len < 12 )
			throw new IllegalStateException( "NTLM message too short" ) ;

		// MessageType follows the 8-byte signature.
		long type = u32( b, s + 8 ) ;

		if ( type == 1 || type == 2 )
			return ;    // NEGOTIATE and CHALLENGE carry no secrets

		if ( type != 3 )
			throw new IllegalStateException( "NTLM message of type " + type ) ;

		if ( len < 64 )
			throw new IllegalStateException( "NTLM AUTHENTICATE too short" ) ;

		// Each entry is a security buffer: Len(2), MaxLen(2), Offset(4), with offsets from s.
		// Domain, user and host are bounds-checked but not blanked.
		int [] fields = { 12, 20, 28, 36, 44, 52 } ;   // LM, NT, domain, user, host, key
		long minOffset = Long.MAX_VALUE ;

		for ( int f : fields )
		{
			int flen = u16( b, s + f ) ;
			long foff = u32( b, s + f + 4 ) ;

			if ( flen == 0 )
				continue ;

			// All fields are bounds-checked before any is blanked, so blankField writes only
			// inside the message.
			if ( foff + flen > len )
				throw new IllegalStateException( "NTLM field outside the message" ) ;

			minOffset = Math.min( minOffset, foff ) ;
		}

		StringBuilder what = new StringBuilder( "NTLM AUTHENTICATE " ) ;
		boolean any = false ;

		any |= blankField( b, s, 12, "LM response", what, any ) ;
		any |= blankField( b, s, 20, "NT response", what, any ) ;
		any |= blankField( b, s, 52, "session key", what, any ) ;

		// The payload starting at 88 or later leaves room for Version at 64 and the MIC at 72 to
		// 87. Example: minOffset 88 blanks bytes 72 to 87.
		if ( minOffset >= 88 && len >= 88 ) // a version field exists
		{
			blank( b, s + 72, 16 ) ;    // the MIC
			what.append( any ? ", " : "" ).append( "MIC (16)" ) ;
			any = true ;
		}

		if ( any )
			notes.add( what.toString() ) ;
	}

	private static boolean blankField ( byte [] b, int s, int field, String name, StringBuilder what, boolean comma )
	{
		int flen = u16( b, s + field ) ;

		if ( flen == 0 )
			return false ;

		int foff = (int) u32( b, s + field + 4 ) ;
		blank( b, s + foff, flen ) ;
		what.append( comma ? ", " : "" ).append( name ).append( " (" ).append( flen ).append( ')' ) ;

		return true ;
	}

	// ----------------------------------------------------------------
	//  Kerberos - structural recursion, no byte patterns
	// ----------------------------------------------------------------

	private static void kerberosAt ( byte [] b, int start, int len, List<String> notes )
	{
		Tlv msg = Tlv.at( b, start, start + len ) ;

		if ( !isKerberosApplication( msg.tag ) )
			throw new IllegalStateException( "not a Kerberos message" ) ;

		// A one-element array lets the recursive walk add to a shared count.
		int [] count = new int [ 1 ] ;
		walk( b, msg.cs, msg.ce, 0, count ) ;

		if ( count [ 0 ] > 0 )
			notes.add( kerberosName( msg.tag ) + ": " + count [ 0 ] + ( count [ 0 ] == 1 ? " secret field" : " secret fields" ) ) ;
	}

	private static String kerberosName ( int tag )
	{
		switch ( tag )
		{
			case 0x6a: return "Kerberos AS-REQ" ;
			case 0x6b: return "Kerberos AS-REP" ;
			case 0x6c: return "Kerberos TGS-REQ" ;
			case 0x6d: return "Kerberos TGS-REP" ;
			case 0x6e: return "Kerberos AP-REQ" ;
			case 0x6f: return "Kerberos AP-REP" ;
			case 0x74: return "Kerberos KRB-SAFE" ;
			case 0x75: return "Kerberos KRB-PRIV" ;
			case 0x76: return "Kerberos KRB-CRED" ;
			default:   return "Kerberos KRB-ERROR" ;
		}
	}

	private static void walk ( byte [] b, int off, int end, int depth, int [] count )
	{
		if ( depth > MAX_DEPTH )
			throw new IllegalStateException( "DER nested too deeply" ) ;

		for ( int p = off ; p < end ; )
		{
			Tlv t = Tlv.at( b, p, end ) ;

			if ( t.constructed )
			{
				// EncryptedData is tried before the key-like shape. A matched SEQUENCE is blanked
				// and not walked further.
				if ( t.tag == 0x30 && blankEncryptedData( b, t ) )
					count [ 0 ]++ ;
				else
				if ( t.tag == 0x30 && blankKeyLike( b, t ) )
					count [ 0 ]++ ;
				else
					walk( b, t.cs, t.ce, depth + 1, count ) ;
			}
			else
			if ( t.tag == 4 && ( t.ce - t.cs ) >= 2 && looksLikeDer( b, t.cs, t.ce ) )
			{
				int before = count [ 0 ] ;
				try
				{
					walk( b, t.cs, t.ce, depth + 1, count ) ;
				}
				catch ( RuntimeException e )
				{
					// opaque bytes that only looked like DER, or a structure
					// we do not know - blank the whole run
					blank( b, t.cs, t.ce - t.cs ) ;
					// A failed walk counts as one field, replacing whatever it had counted so far.
					count [ 0 ] = before + 1 ;
				}
			}

			p = t.ce ;
		}
	}

	/** EncryptedData ::= SEQUENCE { [0] etype, [1] kvno OPT, [2] cipher } */
	private static boolean blankEncryptedData ( byte [] b, Tlv seq )
	{
		List<Tlv> kids = children( b, seq ) ;

		// Two members means kvno is absent.
		if ( kids == null || ( kids.size() != 2 && kids.size() != 3 ) )
			return false ;

		// [0] etype INTEGER - the shape must match exactly, or this is not
		// the secret we know how to blank
		if ( !wraps( b, kids.get( 0 ), 0xa0, 2 ) )
			return false ;

		// The cipher field is always the last member.
		Tlv cipherField = kids.get( kids.size() - 1 ) ;

		if ( kids.size() == 3 && !wraps( b, kids.get( 1 ), 0xa1, 2 ) )
			return false ;

		if ( !wraps( b, cipherField, 0xa2, 4 ) )
			return false ;

		Tlv cipher = Tlv.at( b, cipherField.cs, cipherField.ce ) ;
		blank( b, cipher.cs, cipher.ce - cipher.cs ) ;

		return true ;
	}

	/** A key-like value - [0] INTEGER type, [1] OCTET STRING value - blanked. */
	private static boolean blankKeyLike ( byte [] b, Tlv seq )
	{
		List<Tlv> kids = children( b, seq ) ;

		if ( kids == null || kids.size() != 2 )
			return false ;

		if ( wraps( b, kids.get( 0 ), 0xa0, 2 ) && wraps( b, kids.get( 1 ), 0xa1, 4 ) )
		{
			Tlv value = Tlv.at( b, kids.get( 1 ).cs, kids.get( 1 ).ce ) ;
			blank( b, value.cs, value.ce - value.cs ) ;
			return true ;
		}

		return false ;
	}

	/** The sibling TLVs of a constructed value, or null when they are no DER. */
	private static List<Tlv> children ( byte [] b, Tlv seq )
	{
		List<Tlv> kids = new ArrayList<>( 4 ) ;

		for ( int p = seq.cs ; p < seq.ce ; )
		{
			try
			{
				Tlv t = Tlv.at( b, p, seq.ce ) ;
				kids.add( t ) ;
				p = t.ce ;
			}
			catch ( RuntimeException e )
			{
				return null ;
			}

			// Parsing stops at the fifth member.
			if ( kids.size() > 4 )
				return null ;   // more members than any shape looked for here
		}

		return kids ;
	}

	/** A context field [tag] that wraps exactly one UNIVERSAL real-tag value. */
	private static boolean wraps ( byte [] b, Tlv field, int tag, int realTag )
	{
		if ( field.tag != tag )
			return false ;

		try
		{
			Tlv in = Tlv.at( b, field.cs, field.ce ) ;
			// The inner value must fill the context field exactly, with nothing after it.
			return in.tag == realTag && in.ce == field.ce ;
		}
		catch ( RuntimeException e )
		{
			return false ;
		}
	}

	/** DER TLV heuristic - tag class/constructed and a length that fits. */
	private static boolean looksLikeDer ( byte [] b, int off, int end )
	{
		int tag = b [ off ] & 0xff ;

		boolean plausible =
			tag == 0x30

			|| tag == 0x31
			|| ( tag >= 0x60 && tag <= 0x7f )
			|| ( tag >= 0xa0 && tag <= 0xbf ) ;

		if ( !plausible )
			return false ;

		try
		{
			// The TLV must end exactly where the candidate ends.
			return Tlv.at( b, off, end ).ce == end ;
		}
		catch ( RuntimeException e )
		{
			return false ;
		}
	}

	// ----------------------------------------------------------------
	//  DER, helpers
	// ----------------------------------------------------------------

	static final class Tlv
	{
		final int tag ;
		final boolean constructed ;
		final int cs, ce ;

		private Tlv ( int tag, boolean constructed, int cs, int ce )
		{
			this.tag = tag ;
			this.constructed = constructed ;
			this.cs = cs ;
			this.ce = ce ;
		}

		/** The TLV at p within [p, end) - tag, definite length, contents. */
		static Tlv at ( byte [] b, int p, int end )
		{
			if ( p >= end || end > b.length )
				throw new IllegalStateException( "DER past its end" ) ;

			int first = b [ p++ ] & 0xff ;
			int tag = first ;

			// High tag form puts the first byte in the top bits, so such tags never equal one-byte
			// constants. Example: first 0x7f and a byte 0x05 give 0x7f000005.
			if ( ( first & 0x1f ) == 0x1f )
			{
				// high tag number form - 7 bits per byte, at most 4 bytes
				int n = 0, x ;
				int bytes = 0 ;
				do
				{
					if ( p >= end )
						throw new IllegalStateException( "DER tag past its end" ) ;
					x = b [ p++ ] & 0xff ;
					n = ( n << 7 ) | ( x & 0x7f ) ;
					if ( ++bytes > 4 )
						throw new IllegalStateException( "DER tag too long" ) ;
				}
				while ( ( x & 0x80 ) != 0 ) ;

				tag = ( first << 24 ) | n ;
			}

			if ( p >= end )
				throw new IllegalStateException( "DER length past its end" ) ;

			int l = b [ p++ ] & 0xff ;
			long len ;

			if ( l < 0x80 )
				len = l ;
			else
			{
				int n = l & 0x7f ;
				// n == 0 is the indefinite form, which DER does not allow. More than 4 length
				// bytes is rejected.
				if ( n == 0 || n > 4 )
					throw new IllegalStateException( "DER length form not allowed" ) ;
				if ( p + n > end )
					throw new IllegalStateException( "DER length past its end" ) ;
				len = 0 ;
				for ( int i = 0 ; i < n ; i++ )
					len = ( len << 8 ) | ( b [ p++ ] & 0xff ) ;
			}

			// len is a long, so a 4-byte length cannot overflow before this check.
			if ( len > end - p )
				throw new IllegalStateException( "DER content past its end" ) ;

			// cs and ce bound the contents, and ce is where the next sibling starts.
			return new Tlv( tag, ( first & 0x20 ) != 0, p, p + (int) len ) ;
		}
	}

	/** An SMB header at the beginning of the given message. */
	private static boolean isSmb ( byte [] b, int first )
	{
		return isSmbAt( b, 0, first ) ;
	}

	private static boolean isSmbAt ( byte [] b, int off, int first )
	{
		return off + 4 <= b.length
			&& ( b [ off ] & 0xff ) == first
			&& b [ off + 1 ] == 'S' && b [ off + 2 ] == 'M' && b [ off + 3 ] == 'B' ;
	}

	private static boolean startsWith ( byte [] b, int off, int len, byte [] prefix )
	{
		if ( len < prefix.length || off + prefix.length > b.length )
			return false ;

		for ( int i = 0 ; i < prefix.length ; i++ )
		{
			if ( b [ off + i ] != prefix [ i ] )
				return false ;
		}

		return true ;
	}

	private static boolean equalsAt ( byte [] b, int off, int end, byte [] value )
	{
		return ( end - off ) == value.length && startsWith( b, off, value.length, value ) ;
	}

	/** Fills a region with zeros - the one and only way bytes die here. */
	static void blank ( byte [] b, int off, int len )
	{
		// A zero or negative length is a no-op, so callers need not check for empty ranges.
		if ( len <= 0 )
			return ;

		// a region that stands outside the message is a parsing error
		if ( off < 0 || off + len > b.length )
			throw new IllegalStateException( "blank outside the buffer" ) ;

		java.util.Arrays.fill( b, off, off + len, (byte) 0 ) ;
	}

	static int u16 ( byte [] b, int off )
	{
		if ( off + 2 > b.length )
			throw new IllegalStateException( "read past the end" ) ;
		// SMB and NTLM fields are little-endian.
		return ( b [ off ] & 0xff ) | ( ( b [ off + 1 ] & 0xff ) << 8 ) ;
	}

	static long u32 ( byte [] b, int off )
	{
		if ( off + 4 > b.length )
			throw new IllegalStateException( "read past the end" ) ;
		return ( b [ off ] & 0xffL ) | ( ( b [ off + 1 ] & 0xffL ) << 8 )
			| ( ( b [ off + 2 ] & 0xffL ) << 16 ) | ( ( b [ off + 3 ] & 0xffL ) << 24 ) ;
	}
}
