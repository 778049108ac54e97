/*
 * Run as the main of a child JVM started with the FIPS launch parameter: it boots FIPS mode, then
 * prints one line for each fact the parent test matches. Each probe catches its own refusal and
 * prints it, so one refused algorithm does not stop the lines after it.
 */
package com.branevik.utils.fips;

import branevik.fips.FipsBoot;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

/** FipsOnTest's JVM, started with the launch parameter: FIPS mode's start, then what it sees, one line a fact. */
public class FipsOnMain {

	public static void main(String[] args) throws Exception {
		// Boot runs before any lookup, so the provider order printed next is the one it installed.
		FipsBoot.boot();
		System.out.println("on " + Fips.on() + " first " + Security.getProviders()[0].getName() + " then " + Security.getProviders()[1].getName());
		try {
			// MD5 asked of the module's provider directly; NoSuchAlgorithmException means it is
			// refused there.
			MessageDigest.getInstance("MD5", Fips.module().provider());
			System.out.println("module md5 served");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("module md5 refused");
		}
		try {
			// No provider is named, so the default provider order decides whether 3DES is served.
			Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[24], "DESede"), new IvParameterSpec(new byte[8]));
			System.out.println("3des encrypts");
		} catch (Exception e) {
			System.out.println("3des refused");
		}
		try {
			Fips.refuse("snmp.auth", "a receiver with MD5");
		} catch (FipsException e) {
			System.out.println("refused " + e.id());
		}
		// The algorithm and provider actually returned are printed, since they need not be the
		// ones asked for.
		MessageDigest md = Fips.checksum("MD5");
		System.out.println("checksum " + md.getAlgorithm() + " " + md.getProvider().getName());
		System.out.println("keystore " + Fips.keyStore("JKS").getType() + " " + Fips.keyStore("JKS").getProvider().getName());
		System.out.println("tls " + SSLContext.getDefault().getProvider().getName());
		// Only whether there are more than 50 trust anchors is printed, not their count.
		System.out.println("anchors " + (Fips.trustAnchors().size() > 50) + " " + Fips.trustAnchors().getType());
		System.out.println("snmp " + Fips.hex(Fips.module().snmpKey("maplesyrup-maple".getBytes("UTF8"), new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 })));
		System.out.println("md5 " + Fips.hex(Fips.md5().digest("abc".getBytes("UTF8"))));
		for (String l : Fips.statusLines())
			System.out.println(l);
	}
}
