package branevik.server;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.Passkeys;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSessionReplicated;
import branevik.handlers.TwoFactorMode;
import branevik.handlers.UserTools;
import branevik.handlers.WebAuthN;

import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** Second-factor set-up during sign-in, for a user who has no factor to give yet. A token is bound to the IP and listener of the sign-in that opened it, is shared with enterprise peers, and can be relayed from a DMZ to the server behind it. */
public class SecondFactorSetup {
	/** Lifetime from the sign-in that opened the set-up. */
	static final long TOKEN_LIFE = 10 * 60 * 1000L;
	/** How long after the factor is proven the login still has to be granted. */
	static final long PROVED_LIFE = 2 * 60 * 1000L;

	/**
	 * Compared case-insensitively: "SETUPAPPBEGIN" is handled too.
	 */
	public static final String ANSWER = "setup-";
	static final String[] COMMANDS = {"setupAppBegin","setupAppFinish","setupPasskeyBegin","setupPasskeyFinish"};

	public static boolean handles( String command ){
		for( int x = 0; x < COMMANDS.length; x++ ){
			if( COMMANDS[ x ].equalsIgnoreCase( command ) ){
				return( true );
			}
		}
		return( false );
	}

	/** token -> user_name, listener, server_group, ip, created, and proved/added once finished. */
	static Properties store(){
		// putIfAbsent never replaces a map that already holds tokens.
		ServerStatus.thisObj.server_info.putIfAbsent( "twofactor_setup_tokens", new Properties() );
		return( (Properties)ServerStatus.thisObj.server_info.get( "twofactor_setup_tokens" ) );
	}

	/**
	 * The caller holds the lock on tokens. A record with no "created" reads as 0, so it is always
	 * past TOKEN_LIFE (600000 ms) and is dropped.
	 */
	static void prune( Properties tokens ){
		long now = System.currentTimeMillis();
		for( Enumeration e = tokens.keys(); e.hasMoreElements(); ){
			Object k = e.nextElement();
			Properties t = (Properties)tokens.get(k);
			if( t == null || now - Long.parseLong( t.getProperty("created","0") ) > TOKEN_LIFE ){
				tokens.remove( k );
			}
		}
	}

	/** Mints the token the sign-in flow hands to a client owning no factor. */
	public static String create( SessionCrush s, String user_name, Properties user ){
		Properties tokens = store();
		byte[] b = new byte[24];
		// 24 random bytes encode to 32 URL-safe characters with no padding (24 * 8 / 6 = 32).
		Common.rn.nextBytes( b );
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString( b );
		Properties t = new Properties();
		t.put( "user_name", user_name );
		t.put( "listener", s.uiSG( "listen_ip_port" ) );
		t.put( "server_group", s.server_item.getProperty("linkedServer","") );
		t.put( "ip", s.uiSG( "user_ip" ) );
		t.put( "created", "" + System.currentTimeMillis() );
		if( s.uiBG( "dmz_login" ) ){
			t.put( "dmz", "true" );
		}
		synchronized( tokens ){
			// Stale tokens are pruned on each mint, so the store can't fill with abandoned
			// set-ups.
			prune( tokens );
			tokens.put( token, t );
		}
		// Peers get the record after the lock is released, so a slow peer never holds up the local
		// store.
		share( "put", token, t );
		return( token );
	}

	/** The factors the user may add, as a comma list. Passkeys come first. */
	public static String methods( Properties user ){
		String m = "";
		if( TwoFactorMode.mayAdd( user, "passkey" ) ){
			m += "passkey";
		}
		if( TwoFactorMode.mayAdd( user, "app" ) ){
			// Both allowed gives "passkey,app". Neither gives "".
			m += ( m.equals("") ? "" : "," ) + "app";
		}
		return( m );
	}

	/** The open token for this IP and listener, or null. Without a listener (a request relayed from a DMZ) only a token opened by a DMZ login is accepted. */
	static Properties find( String token, SessionCrush s ){
		return( find( token, s.uiSG( "user_ip" ), s.uiSG( "listen_ip_port" ) ) );
	}

	static Properties find( String token, String ip, String listener ){
		if( token == null || token.equals("") ){
			return( null );
		}
		Properties tokens = store();
		Properties t;
		synchronized( tokens ){
			prune( tokens );
			t = (Properties)tokens.get( token );
		}
		if( t == null ){
			return( null );
		}
		// The IP must match exactly. A token never moves to another client address.
		if( !t.getProperty("ip").equals( ip ) ){
			return( null );
		}
		if( listener != null && !t.getProperty("listener").equals( listener ) ){
			return( null );
		}
		// A null listener comes only from fromDmz. It accepts only tokens whose sign-in came
		// through a DMZ.
		if( listener == null && !t.getProperty("dmz","").equals("true") ){
			return( null );
		}
		return( t );
	}

	/** Uses up the token; true only when a factor was proven on it recently and it belongs to this user. */
	public static boolean redeem( String token, SessionCrush s, String user_name ){
		if( com.branevik.client.Common.dmz_mode ){
			// On a DMZ the token is the server behind it's, and is used up there.
			Properties request = new Properties();
			request.put( "setup_token", token );
			return( user_name.equalsIgnoreCase( routeOf( token ) ) && relay( "setupRedeem", request, s ).indexOf( "<response>Success</response>" ) >= 0 );
		}
		return( redeem( token, find( token, s ), user_name ) );
	}

	static boolean redeem( String token, Properties t, String user_name ){
		if( t == null ){
			return( false );
		}
		// The token is removed before the proof is checked, so it is single use even when redeem
		// answers false.
		if( store().remove( token ) == null ){
			return( false );
		}
		share( "remove", token, null );
		long proved = Long.parseLong( t.getProperty("proved","0") );
		// The factor must be proven within PROVED_LIFE (120000 ms). A missing "proved" reads as 0
		// and is refused.
		if( proved == 0 || System.currentTimeMillis() - proved > PROVED_LIFE ){
			return( false );
		}
		// The name is compared case-insensitively with the user the token was opened for.
		return( t.getProperty("user_name").equalsIgnoreCase( user_name ) );
	}

	/** Runs one set-up action; in DMZ mode it is relayed to the server behind the DMZ. */
	public static String run( String command, Properties request, SessionCrush s ) throws Exception {
		// Decoded first, so relayed parameters travel decoded, just like local ones.
		Common.urlDecodePost( request );
		if( com.branevik.client.Common.dmz_mode ){
			return( relay( command, request, s ) );
		}
		return( runFor( command, request, s.uiSG( "user_ip" ), s.uiSG( "listen_ip_port" ), s.passkey_host(), Passkeys.browserPorts( s ) ) );
	}

	/** Finds the token and does one step of it. The answer is "<commandResult><response>...</response></commandResult>". */
	static String runFor( String command, Properties request, String ip, String listener, String host, String ports ) throws Exception {
		Properties t = find( request.getProperty("setup_token",""), ip, listener );
		// The user is read again on every step, so changes to the account between steps take
		// effect.
		Properties user = t == null ? null : UserTools.ut.getUser( t.getProperty("server_group"), t.getProperty("user_name"), true );
		String response = null;
		if( t == null || user == null ){
			response = Common.url_encode( "ERROR:The set-up expired. Sign in again." );
		}else{
			// Any command other than the first three runs passkeyFinish, so callers must check
			// handles() first.
			if( command.equalsIgnoreCase( "setupAppBegin" ) ){
				// appBegin and passkeyBegin return values that are already URL-encoded. The other
				// two are encoded here.
				response = appBegin( request, ip, host, t, user );
			}else if( command.equalsIgnoreCase( "setupAppFinish" ) ){
				response = Common.url_encode( appFinish( request, ip, t, user ) );
			}else if( command.equalsIgnoreCase( "setupPasskeyBegin" ) ){
				response = passkeyBegin( host, t, user );
			}else{
				response = Common.url_encode( passkeyFinish( request, ip, host, ports, t, user ) );
			}
		}
		// Steps add challenge or proof fields to the token, so peers get it after every step. When
		// t is null, no record is sent and fromPeer ignores the message.
		share( "put", request.getProperty("setup_token",""), t );
		return( "<commandResult><response>" + response + "</response></commandResult>" );
	}

	/** Hands the step to the server behind the DMZ on the DMZ queue and waits for its answer. Only tokens remembered from a sign-in answer are relayed. */
	static String relay( String command, Properties request, SessionCrush s ){
		try{
			// Only tokens seen in a sign-in answer passing this DMZ have a route. Any other token
			// gets the expiry answer without touching the queue.
			String route = routeOf( request.getProperty("setup_token","") );
			if( route == null ){
				return( "<commandResult><response>" + Common.url_encode( "ERROR:The set-up expired. Sign in again." ) + "</response></commandResult>" );
			}
			Vector queue = (Vector)com.branevik.client.Common.System2.get( "branevik.dmz.queue" );
			Properties action = new Properties();
			action.put( "type", "SETUP:COMMAND" );
			action.put( "id", Common.makeBoundary() );
			action.put( "command", command );
			Properties params = new Properties();
			// Only these parameters are forwarded. Anything else in the request stays on the DMZ.
			String[] keys = { "setup_token","new","code","rawId","clientDataJSON","attestationObject","authenticatorData","transports","name","publicKey" };
			for( int x = 0; x < keys.length; x++ ){
				if( request.containsKey( keys[ x ] ) ){
					params.put( keys[ x ], request.getProperty( keys[ x ] ) );
				}
			}
			action.put( "params", params );
			action.put( "user_ip", s.uiSG( "user_ip" ) );
			action.put( "browser_host", s.passkey_host() );
			action.put( "browser_ports", Passkeys.browserPorts( s ) );
			action.put( "route_user", route );
			action.put( "need_response", "true" );
			queue.addElement( action );
			action = UserTools.waitResponse( action, 60 );
			String answer = action == null ? "" : action.getProperty( "response", "" );
			// Both a timeout (null) and an empty answer give the "did not answer" message.
			return( answer.equals("") ? "<commandResult><response>" + Common.url_encode( "ERROR:The server behind the DMZ did not answer. Try again." ) + "</response></commandResult>" : answer );
		}catch( Exception e ){
			Log.log( "DMZ", 1, e );
			return( "<commandResult><response>FAILURE:Access Denied.</response></commandResult>" );
		}
	}

	/** Pulls the set-up token out of a sign-in answer and remembers it with the user, so later steps can be relayed. */
	public static void rememberRoute( String answer, String user_name ){
		if( answer == null ){
			return;
		}
		int a = answer.indexOf( "<setup_token>" );
		int b = answer.indexOf( "</setup_token>" );
		// Only the first setup_token element is taken. A closing tag before the opening one is
		// ignored.
		if( a < 0 || b < a ){
			return;
		}
		Properties routes = routes();
		long now = System.currentTimeMillis();
		synchronized( routes ){
			// Expired routes are dropped here, on each new sign-in answer. routeOf only ignores
			// them.
			for( Enumeration e = routes.keys(); e.hasMoreElements(); ){
				Object k = e.nextElement();
				String v = routes.getProperty( k.toString(), "" );
				if( now - Long.parseLong( v.substring( 0, v.indexOf( ':' ) ) ) > TOKEN_LIFE ){
					routes.remove( k );
				}
			}
			// 13 is the length of "<setup_token>". Values are "<millis>:<user>", for example
			// "5000:alice".
			routes.put( answer.substring( a + 13, b ), now + ":" + user_name );
		}
	}

	/** The user a set-up token relays for, or null when unknown or expired. */
	static String routeOf( String token ){
		// A null token is looked up as "", which never matches a stored route.
		String v = routes().getProperty( token == null ? "" : token, "" );
		if( v.equals("") ){
			return( null );
		}
		if( System.currentTimeMillis() - Long.parseLong( v.substring( 0, v.indexOf( ':' ) ) ) > TOKEN_LIFE ){
			return( null );
		}
		// The user is everything after the first colon, so a name containing colons comes back
		// whole.
		return( v.substring( v.indexOf( ':' ) + 1 ) );
	}

	static Properties routes(){
		ServerStatus.thisObj.server_info.putIfAbsent( "twofactor_setup_routes", new Properties() );
		return( (Properties)ServerStatus.thisObj.server_info.get( "twofactor_setup_routes" ) );
	}

	/** Answers one action relayed from the DMZ. The browser host must be a plain host name or address. */
	public static String fromDmz( Properties p ){
		try{
			Properties params = (Properties)p.get( "params" );
			String host = p.getProperty( "browser_host", "" ).trim();
			// Letters, digits, dots, dashes, brackets and colons only, 1 to 255 characters. This
			// allows a name, an IPv4 address, or a bracketed IPv6 address with a port.
			if( params == null || !host.matches( "[A-Za-z0-9.\\-\\[\\]:]{1,255}" ) ){
				return( "" );
			}
			// The null listener limits this to tokens opened by a DMZ login.
			if( p.getProperty( "command", "" ).equals( "setupRedeem" ) ){
				String token = params.getProperty( "setup_token", "" );
				return( "<commandResult><response>" + ( redeem( token, find( token, p.getProperty( "user_ip", "" ), null ), p.getProperty( "route_user", "" ) ) ? "Success" : "" ) + "</response></commandResult>" );
			}
			return( runFor( p.getProperty( "command", "" ), params, p.getProperty( "user_ip", "" ), null, host, Passkeys.cleanPorts( p.getProperty( "browser_ports", "" ) ) ) );
		}catch( Exception e ){
			Log.log( "DMZ", 1, e );
			return( "" );
		}
	}

	/** Sends a token change to the enterprise peers, if there are any. */
	static void share( String op, String token, Properties t ){
		try{
			if( token == null || token.equals("") ){
				return;
			}
			// Without enterprise mode or any peer addresses, nothing is sent.
			if( SharedSessionReplicated.enterprise_enabled && SharedSessionReplicated.remote_host_ports.size() != 0 ){
				Properties pp = new Properties();
				pp.put( "op", op );
				pp.put( "token", token );
				if( t != null ){
					// Properties.clone is a shallow copy. Later changes to t after this point are
					// not part of the message.
					pp.put( "record", t.clone() );
				}
				SharedSessionReplicated.send( Common.makeBoundary(), "branevik.SecondFactorSetup.token", "info", pp );
			}
		}catch( Exception e ){
			Log.log( "LOGIN", 1, e );
		}
	}

	/** Applies a token change sent by a peer. */
	public static void fromPeer( Properties pp ){
		if( pp == null ){
			return;
		}
		String token = pp.getProperty( "token", "" );
		if( token.equals("") ){
			return;
		}
		if( pp.getProperty( "op", "" ).equals("remove") ){
			store().remove( token );
		}else if( pp.get( "record" ) instanceof Properties ){
			// A received record replaces the local one whole. It is not merged.
			store().put( token, (Properties)pp.get( "record" ) );
		}
	}

	/** Starts the authenticator app set-up. */
	static String appBegin( Properties request, String ip, String host, Properties t, Properties user ) throws Exception {
		String refused = AppSetup.refusal( user, t.getProperty("user_name") );
		if( refused != null ){
			return( refused );
		}
		return( Common.url_encode( AppSetup.beginJson( t, host, t.getProperty("user_name"), request.getProperty("new","").equals("true"), false ) ) );
	}

	/** Saves the app once a live code from it checks out. */
	static String appFinish( Properties request, String ip, Properties t, Properties user ){
		String refused = AppSetup.refusal( user, t.getProperty("user_name") );
		if( refused != null ){
			return( refused );
		}
		String why = AppSetup.checkCode( t, request.getProperty("code",""), t.getProperty("user_name") );
		if( why != null ){
			return( why );
		}
		why = AppSetup.save( t.getProperty("server_group"), t.getProperty("user_name"), null, t );
		if( why != null ){
			return( "ERROR:" + why );
		}
		// "proved" is set only after the app is saved. That is the mark redeem looks for.
		t.put( "proved", "" + System.currentTimeMillis() );
		t.put( "added", "authenticator app" );
		Log.log( "SERVER", 0,"Authenticator app set up by " + t.getProperty("user_name") + " from " + ip + " at sign-in (design/102 set-up)." );
		return( "Success" );
	}

	/** Opens the passkey registration; the challenge is kept on the token. */
	static String passkeyBegin( String host, Properties t, Properties user ) throws Exception {
		if( !TwoFactorMode.mayAdd( user, "passkey" ) ){
			return( "FAILURE:Access Denied." );
		}
		String handle = user.getProperty( "webauthn_user_handle", "" );
		if( handle.equals("") ){
			// A new handle is kept on the token until finish. It reaches the user only if a
			// passkey is saved.
			handle = Passkeys.newHandle();
		}
		String challenge = WebAuthN.generateChallenge();
		t.put( "passkey_challenge", challenge );
		t.put( "passkey_challenge_time", "" + System.currentTimeMillis() );
		t.put( "passkey_handle", handle );
		return( Common.url_encode( "{\"remember\":false,\"publicKey\":" + WebAuthN.registerOptions( t.getProperty("user_name"), handle, Passkeys.rpId( host ), challenge, Passkeys.list( user ) ) + "}" ) );
	}

	/** Verifies the registration against the stored challenge and saves the passkey on the user. */
	static String passkeyFinish( Properties request, String ip, String host, String ports, Properties t, Properties user ){
		if( !TwoFactorMode.mayAdd( user, "passkey" ) ){
			return( "FAILURE:Access Denied." );
		}
		String challenge = t.getProperty( "passkey_challenge", "" );
		long at = Long.parseLong( t.getProperty("passkey_challenge_time","0") );
		// The challenge is valid for 300 seconds (300 * 1000 ms) from passkeyBegin.
		if( challenge.equals("") || System.currentTimeMillis() - at > 300 * 1000L ){
			return( "ERROR:The passkey request expired, try again." );
		}
		// Removed before verification, so each challenge gets one attempt, pass or fail.
		t.remove( "passkey_challenge" );
		try{
			String rp = Passkeys.rpId( host );
			Properties pk = WebAuthN.registerFinish( request, challenge, rp, Passkeys.origins( rp, ports ) );
			String name = Passkeys.cleanName( request.getProperty("name","") );
			pk.put( "name", name.equals("") ? Passkeys.defaultName() : name );
			pk.put( "created", "" + System.currentTimeMillis() );
			String handle = t.getProperty("passkey_handle","");
			String r = Passkeys.change( t.getProperty("server_group"), t.getProperty("user_name"), null, new Passkeys.Change(){
				public boolean apply( Vector v, Properties u ) throws Exception {
					// Both checks run inside the change callback, against the list being saved. A
					// duplicate id, or an eleventh passkey, throws and nothing is saved.
					if( Passkeys.find( v, pk.getProperty("id") ) != null ){
						throw new Exception( "This passkey is registered already." );
					}
					if( v.size() >= 10 ){
						throw new Exception( "This account has 10 passkeys, the most it can have." );
					}
					v.addElement( pk );
					// An existing user handle is never overwritten.
					if( u.getProperty("webauthn_user_handle","").equals("") && !handle.equals("") ){
						u.put( "webauthn_user_handle", handle );
					}
					return( true );
				}
			} );
			// null: the account is not in the server's own user store
			if( r == null ){
				return( "ERROR:This account can't keep passkeys here: it is not in the server's own user store." );
			}
			if( !r.equals("") ){
				return( "ERROR:" + r );
			}
			// Called only after the passkey is saved, and before the token is marked proved.
			PasskeySignin.remember( t.getProperty("server_group"), handle, t.getProperty("user_name") );
			t.put( "proved", "" + System.currentTimeMillis() );
			t.put( "added", "passkey " + pk.getProperty("name") );
			Log.log( "SERVER", 0,"Passkey added to " + t.getProperty("user_name") + " at sign-in (design/102 set-up) from " + ip + ": " + pk.getProperty("name") );
			return( "Success" );
		}catch( Exception e ){
			Log.log( "SERVER", 1, e );
			return( "ERROR:" + e.getMessage() );
		}
	}

	/** What was set up on the token, or "" when nothing was or the token is gone. */
	public static String added( String token ){
		Properties t = (Properties)store().get( token );
		return( t == null ? "" : t.getProperty("added","") );
	}
}
