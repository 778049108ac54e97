/*
 * Looks up named Kerberos entries in the server's settings, which it reaches by reflection. The
 * settings hold Vector tables of Properties rows, and find scans one for a matching name.
 * namedConfig reads the kerberos_configs table and named reads the TABLE one. Both turn an absent
 * server class, an unreadable settings field or an unknown name into an Exception with a readable
 * message.
 */
package com.branevik.client;

import java.util.Properties;
import java.util.Vector;

public class KerberosCredentials {
	public static final String TABLE = "kerberos_credentials";

	/**
	 * Returns null rather than throwing for a non-Vector table, a null or blank name, or no match.
	 * It skips rows that aren't Properties, matches names case-insensitively, and returns the
	 * first match when names repeat.
	 */
	public static Properties find(Object tableObject, String name) {
		if ((tableObject instanceof Vector) == false || name == null || name.trim().equals("")) { 
			return null; 
		}
		Vector table = (Vector) tableObject;
		for (int x = 0; x < table.size(); x++) {
			Object row = table.elementAt(x);
			if ((row instanceof Properties) && ((Properties) row).getProperty("name", "").equalsIgnoreCase(name)) { 
				return (Properties) row; 
			}
		}
		return null;
	}

	public static Properties namedConfig(String name) throws Exception {
		Object table = null;
		try {
			// Reads the static server_settings field through Common.common_classLoader. A
			// ClassNotFoundException is reported as there being no server.
			Object settings = Class.forName("branevik.server.ServerStatus", true, Common.common_classLoader).getField("server_settings").get(null);
			if (settings instanceof Properties) { 
				table = ((Properties) settings).get("kerberos_configs"); 
			}
		} catch (ClassNotFoundException notServer) {
			throw new Exception("The Kerberos configuration '" + name + "' is a name in a CrushMFT server's preferences, and there is no server here to look it up in.");
		} catch (Throwable t) {
			throw new Exception("The server's Kerberos configurations could not be read, looking for '" + name + "': " + t);
		}
		// If the settings aren't Properties, table stays null and find returns null, so this is
		// reported as an unknown name.
		Properties config = find(table, name);
		if (config == null) {
			throw new Exception("No Kerberos configuration named '" + name + "' is defined on this server (Preferences, Kerberos, Kerberos configurations).");
		}
		return config;
	}

	public static Properties named(String name) throws Exception {
		Object table = null;
		try {
			Object settings = Class.forName("branevik.server.ServerStatus", true, Common.common_classLoader).getField("server_settings").get(null);
			if (settings instanceof Properties) { 
				// This is the same lookup as namedConfig, but it uses the TABLE key.
				table = ((Properties) settings).get(TABLE); 
			}
		} catch (ClassNotFoundException notServer) {
			throw new Exception("The Kerberos credential '" + name + "' is a name in a CrushMFT server's preferences, and there is no server here to look it up in.");
		} catch (Throwable t) {
			throw new Exception("The server's Kerberos credentials could not be read, looking for '" + name + "': " + t);
		}
		Properties credential = find(table, name);
		if (credential == null) {
			throw new Exception("No Kerberos credential named '" + name + "' is defined on this server (Preferences, Kerberos).");
		}
		return credential;
	}
}
