package branevik.server;

import com.branevik.utils.json.JSONValue;

import branevik.handlers.Passkeys;
import branevik.handlers.SecondFactorCodes;
import branevik.handlers.SessionCrush;
import branevik.handlers.TwoFactorMode;
import branevik.handlers.UserTools;

import java.util.Properties;
import java.util.Vector;

/** The second-factor state of each user in a server group, for the admin user list. */
public class SecondFactors {
	/** The most users one answer holds; "more" tells when the list was cut. */
	static final int MAX_USERS = 5000;

	public static String listCommand( Properties request, String site, SessionCrush session ){
		// The user list of the server group, as the admin may see it.
		Properties req = new Properties();
		// With no group given, "MainUsers" is listed.
		req.put( "serverGroup", request.getProperty( "serverGroup", "MainUsers" ) );
		if( request.containsKey( "serverGroup_original" ) ){
			req.put( "serverGroup_original", request.getProperty( "serverGroup_original" ) );
		}
		Vector list;
		String serverGroup;
		try{
			Properties p = AdminControls.getUserList( req, site, session );
			list = p == null ? null : (Vector) p.get( "user_list" );
			// Taken from req after getUserList has run on it.
			serverGroup = req.getProperty( "serverGroup" );
		}catch( Exception e ){
			// String.valueOf turns a null message into "null" rather than failing.
			return( "{\"ok\":false,\"error\":\"" + JSONValue.escape( String.valueOf( e.getMessage() ) ) + "\"}" );
		}
		StringBuilder sb = new StringBuilder( "{\"ok\":true,\"users\":{" );
		int n = 0;
		boolean more = false;
		for( int x = 0; list != null && x < list.size(); x++ ){
			// The limit counts users written to the answer, not users read. "more" is set as soon
			// as one entry remains after 5000 are written, even if that entry would be unreadable.
			if( n >= MAX_USERS ){
				more = true;
				break;
			}
			String name = String.valueOf( list.elementAt( x ) );
			String marks = marks( serverGroup, name );
			// Unreadable users are left out of the map and are not counted.
			if( marks == null ){
				continue;
			}
			sb.append( n++ > 0 ? "," : "" ).append( "\"" ).append( JSONValue.escape( name ) ).append( "\":\"" ).append( marks ).append( "\"" );
		}
		sb.append( "},\"server\":{" );
		sb.append( "\"on\":" ).append( TwoFactorMode.serverOn() );
		sb.append( ",\"email\":" ).append( SecondFactorCodes.emailReady( null ) );
		sb.append( ",\"sms\":" ).append( SecondFactorCodes.smsReady( null ) );
		sb.append( ",\"passkeys\":" ).append( Passkeys.serverAllows() );
		sb.append( ",\"delivery\":\"" ).append( SecondFactorCodes.delivery( null ) ).append( "\"}" );
		return( sb.append( ",\"more\":" ).append( more ).append( "}" ).toString() );
	}

	/** "passkeys,app,required,code,setup", or null when the user can't be read. passkeys is the count, the rest are 1 or 0; setup marks a user who must give a second factor but has none. */
	static String marks( String serverGroup, String name ){
		try{
			Properties user = UserTools.ut.getUser( serverGroup, name, true );
			if( user == null ){
				return( null );
			}
			// Passkeys are counted only when the method is allowed, so stored but disallowed
			// passkeys show as 0. Example marks: "2,1,1,0,0".
			int passkeys = TwoFactorMode.methodAllowed( user, "passkey" ) ? Passkeys.list( user ).size() : 0;
			boolean app = TwoFactorMode.hasApp( user );
			boolean required = TwoFactorMode.required( user );
			boolean code = TwoFactorMode.canGetCode( user );
			boolean setup = required && TwoFactorMode.nothingToGive( user );
			return( passkeys + "," + ( app ? "1" : "0" ) + "," + ( required ? "1" : "0" ) + "," + ( code ? "1" : "0" ) + "," + ( setup ? "1" : "0" ) );
		}catch( Exception e ){
			return( null );
		}
	}
}
