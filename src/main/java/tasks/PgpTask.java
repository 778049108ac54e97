/*
 * Selects incoming items whose URL matches a source filter, then either PGP-encrypts them,
 * PGP-decrypts them or reads key details from them, depending on the encryption_method preference.
 * run passes items that don't match straight to output and hands the matches to encrypt, decrypt
 * or get_key_params. Encrypt and decrypt load their keys once through load_key, before the
 * per-file loop. Each file is then streamed from a source client into a temporary name through a
 * second client, moved to its final name, and its item's url, name, md5 and size are rewritten.
 * Every item is bracketed by beginItem and endItem, with stage 1 for filtering and stage 2 for
 * processing, and finishedBefore skips indexes it reports as done.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.CrushKeyStore;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.utils.pgp.KeyPairInformation;
import com.branevik.utils.pgp.KeyStore;
import com.branevik.utils.pgp.PGPLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class PgpTask extends Task{

	public PgpTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the whole task on the calling thread and always returns null.
	 */
	public Task go(){
		run();
		return null;
	}
	public boolean resumable(){
		// True only when process_first is exactly "false", which is the default. With
		// process_first "true", only the first matching item is processed, it goes to the front of
		// newItems, and startProgress is never called.
		return (prefs.getProperty("process_first", "false").equals("false"));
	}
	/**
	 * Filters first and processes after, so foundFiles holds every match before any key is loaded.
	 * Any exception from either phase ends the whole run in the catch at the bottom.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void run(){
		try{
			Vector foundFiles = newList();
			if(resumable())
				startProgress();
			int processed = 0;

			// list files
			for(int x = 0; x < items.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// do filtering
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))){
					processed++;
					Start.checkStatus(tracker, this);
					foundFiles.addElement(item);
				}else if(!finishedBefore(1, x)){
					beginItem();
					addOut(item);
				}
				// Stage 1 is closed for every index not already finished, including matched items
				// that were only queued here.
				if(!finishedBefore(1, x))
					endItem(1, x);
			}
			msg("PGP filtering has " + foundFiles.size() + " items.");
			if(foundFiles.size() >= 0){
				Start.checkStatus(tracker, this);
				// The match is case-insensitive. "info" selects get_key_params and "encrypt"
				// selects encrypt. Any other value, including an empty or missing one, selects
				// decrypt.
				if(prefs.getProperty("encryption_method", "").equalsIgnoreCase("info"))
					get_key_params(foundFiles);
				else if(prefs.getProperty("encryption_method", "").equalsIgnoreCase("encrypt"))
					encrypt(foundFiles);
				else
					decrypt(foundFiles);
			}
		}catch(Exception e){
			// The failure is recorded and logged. The item that was current when it happened is
			// added to newItems only once, because inList checks first.
			error = e;
			msg(e);
			drainLog(true);
			log(false, e.toString(),null);
			if(!inList(newItems, lastItem))
				newItems.addElement(lastItem);
		}
	}

	/**
	 * lastFailure keeps only the most recent per-file exception, and the loop goes on to the
	 * remaining files. Only that last exception is rethrown at the end, so earlier failures appear
	 * only in msg output.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean encrypt(Vector files) throws Exception{
		Exception lastFailure = null;
		Start.checkStatus(tracker, this);
		// An empty list returns false before any key is loaded.
		if(files.isEmpty())
			return false;

		PGPLib pgp = new PGPLib();
		if(prefs.getProperty("ascii_armor", "false").equals("true"))
			pgp.setAsciiVersionHeader((System.getProperty("appname", "BraneVik")+"#").toUpperCase()+"                                        ");
		msg("PGPLib:"+pgp.getAsciiVersionHeader());
		pgp.setUseExpiredKeys(true);
		ByteArrayOutputStream baos_public_key = null;
		ByteArrayOutputStream baos_private_key = null;
		// The key password is resolved against the first file's variables only, so every file in
		// the batch shares it.
		String private_pass = replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""), false), (Properties)files.get(0), info);
		// A key_path starting with "password:", in any case, selects password-based encryption. No
		// key is loaded and both key buffers stay null.
		if(prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
			// password based encryption
		}else{
			baos_public_key = (ByteArrayOutputStream)load_key(replace_vars_path(prefs.getProperty("key_path"), (Properties)files.get(0), info), false);
			if(prefs.getProperty("sign", "false").equals("true")){
				String private_path = replace_vars_path(prefs.getProperty("private_key_path"), (Properties)files.get(0), info);
				if(private_path.toLowerCase().startsWith("pgp:/")){
					private_pass = "branevik";
				}
				// The private key is loaded only when signing is enabled, and its path is resolved
				// against the first file.
				baos_private_key = (ByteArrayOutputStream)load_key(private_path, true);
			}
		}
		for(int xx = 0; xx < files.size(); xx++){
			Start.checkStatus(tracker, this);
			if(!finishedBefore(2, xx)){
				beginItem();
				try{
					Properties item = (Properties)files.elementAt(xx);
					lastItem = item;
					// Directories pass through unchanged. continue still runs the outer finally,
					// so endItem is recorded.
					if(item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")){
						addOut(item);
						continue;
					}
					VRL vrl = new VRL(item.getProperty("url"));
					VRL vrl2 = null;
					// An S3 destination is written directly as name.pgp, because the rename step
					// below skips S3. Other protocols write name.encrypting.pgp and rename it
					// afterwards. For example, .../report.csv becomes
					// .../report.csv.encrypting.pgp and then .../report.csv.pgp.
					if(new VRL(item.getProperty("url")).getProtocol().equalsIgnoreCase("S3")){
						vrl2 = new VRL(Common.all_but_last(item.getProperty("url"))+item.getProperty("the_file_name")+".pgp");
					}else{
						vrl2 = new VRL(Common.all_but_last(item.getProperty("url"))+item.getProperty("the_file_name")+".encrypting.pgp");
					}
					msg("PGP encrypt src:"+vrl.safe()+" dest:"+vrl2.safe());
					// Source and destination get separate clients, and the finally below returns
					// both to the cache.
					GenericClient c = getClient(vrl, prefs, item);
					GenericClient cOut = getClient(vrl2, prefs, item);
					msg("Encrypting " + vrl.safe());
					try{
						Start.checkStatus(tracker, this);
						OutputStream c_out = cOut.upload(vrl2.getPath(), 0, true, true);
						Properties tail_stat = null;

						String cypher = prefs.getProperty("encryption_cypher", "").trim();
						// The cypher override applies only when the setting is non-blank and not
						// "NULL". It changes the shared pgp instance, so it stays in effect for
						// every later file in the loop.
						if(!cypher.equals("") && !cypher.equalsIgnoreCase("NULL")){
							pgp.setOverrideKeyAlgorithmPreferences(true);
							pgp.setCypher(cypher);
						}
						InputStream c_in = null;
						try{
							if(prefs.getProperty("hint_decrypted_size", "true").equals("true")){
								// The source stat is taken before the download because its size
								// feeds the trailing hint. When hinting is off, tail_stat stays
								// null.
								tail_stat = c.stat(vrl.getPath());
							}
							c_in = c.download(vrl.getPath(), 0, -1, true);
							// Unlike the key-based paths, the PBE password is resolved against
							// each item's own variables. The integrity-protection flag comes from
							// a system property.
							if(prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
								// pbe encryption
								pgp.encryptStreamPBE(c_in, item.getProperty("the_file_name"), replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""), false), item, info), c_out, prefs.getProperty("ascii_armor", "false").equals("true"), System.getProperty("crushmft.pgp_integrity_protect", "false").equals("true"));
							}else{
								// public key encryption
								if(prefs.getProperty("sign", "false").equals("true")){
									// if signing
										pgp.signAndEncryptStream(c_in, item.getProperty("the_file_name"), new ByteArrayInputStream(baos_private_key.toByteArray()), private_pass, new ByteArrayInputStream(baos_public_key.toByteArray()), c_out, prefs.getProperty("ascii_armor", "false").equals("true"), System.getProperty("crushmft.pgp_integrity_protect", "false").equals("true"));
								}else{
									// or not signing
									pgp.encryptStream(c_in, item.getProperty("the_file_name"), new ByteArrayInputStream(baos_public_key.toByteArray()), c_out, prefs.getProperty("ascii_armor", "false").equals("true"), System.getProperty("crushmft.pgp_integrity_protect", "false").equals("true"));
								}
							}
							// The size hint is added after encryption. Binary output is closed and
							// then reopened at its current length to append ":::BRANEVIK#<size>".
							// For a 1048576-byte source that is ":::BRANEVIK#1048576". Armored
							// output sends a SITE command instead.
							if(prefs.getProperty("hint_decrypted_size", "true").equals("true")){
								if(prefs.getProperty("ascii_armor", "false").equals("false")){
									if(c_out!=null){
										c_out.close();
									}
									long pos = Long.parseLong(c.stat(vrl2.getPath()).getProperty("size"));
									c_out = cOut.upload(vrl2.getPath(), pos, false, true);
									c_out.write((":::BRANEVIK#"+tail_stat.getProperty("size")).getBytes());
									c_out.close();
								}else{
									if(c_out!=null){
										c_out.close();
									}
									try{
									c.doCommand("SITE PGP_HEADER_SIZE " + tail_stat.getProperty("size") + " " + vrl2.getPath());
									}catch(Exception e){
										// The command failure is wrapped as an IOException, so the
										// catch below still deletes the encrypted output.
										throw new IOException(e);
									}
								}
							}
						}catch(Exception e){
							// If the destination stream was opened, any failure closes it and
							// deletes the partial output if it exists. An error from that delete
							// is only logged, so the original exception still propagates.
							if(c_out!=null){
								c_out.close();
								c_out = null;
								try{
									if(cOut!=null && cOut.stat(vrl2.getPath())!=null){
										cOut.delete(vrl2.getPath());
									}
								}catch(Exception e2){
									msg(e2);
								}
							}
							throw e;
						}finally{
							// The streams are closed on every path, so c_out may be closed a
							// second time after the hint append.
							if(c_in != null)
								c_in.close();
							if(c_out!=null){
								c_out.close();
							}
						}

						// The original is deleted only after the encrypted copy is complete, and
						// delete_original defaults to "true". If the delete fails, this file is
						// aborted before the rename and the temporary .encrypting.pgp file stays
						// behind.
						if(prefs.getProperty("delete_original", "true").equals("true")){
							if(!c.delete(vrl.getPath()))
								throw new Exception("delete original failed! "+vrl.safe());
						}

						// When rename returns false, the temporary file is copied to the final
						// name and then deleted. If that fallback fails, the file fails with the
						// item's original name in the message.
						if(!vrl2.getProtocol().equalsIgnoreCase("S3") && !cOut.rename(vrl2.getPath(), Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"), true)){
							try{
								Common.streamCopier(cOut.download(vrl2.getPath(), 0L, -1L, true), cOut.upload(Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"), 0L, true, true), false, true, true);
								cOut.delete(vrl2.getPath());
							}catch(Exception e){
								msg(e);
								msg("Fail rename from:"+vrl2.getPath());
								msg("Fail rename to:"+Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp"));
								throw new Exception("rename from temp encrypting name failed! "+Common.last(item.getProperty("url"))+".encrypting.pgp");
							}
						}
						// The item now describes the encrypted file: its final URL, ".pgp"
						// appended to the_file_name, name mirroring it, and md5 from the
						// destination client's getLastMd5.
						item.put("url", Common.replace_str(vrl2.toString(), ".encrypting.pgp", ".pgp"));
						item.put("the_file_name", item.getProperty("the_file_name")+".pgp");
						item.put("name", item.getProperty("the_file_name"));
						item.put("the_file_md5", cOut.getLastMd5());
						item.put("md5", cOut.getLastMd5());
						try{
							// A failed size lookup is only logged, and the item is still emitted.
							item.put("size", cOut.stat(Common.replace_str(vrl2.getPath(), ".encrypting.pgp", ".pgp")).getProperty("size"));
						}catch(Exception e){
							msg(e);
						}
						copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));
						// With process_first "true", the result goes to the front of newItems so
						// it is handled first. Otherwise it goes through addOut.
						if(prefs.getProperty("process_first", "false").equals("true"))
							newItems.insertElementAt(item, 0);
						else
							addOut(item);
						addStat(item, true);
					}catch(Exception e){
						// The failure is kept for the final rethrow, and the loop moves on to the
						// next file.
						lastFailure = e;
						msg(e);
						// Any exception whose text mentions "key size" also logs guidance about
						// installing the JVM's strong cryptography policy files.
						if((""+e).indexOf("key size")>=0){
							msg("WARNING: Max encryption strength is 128bit.");
							msg("Strong cryptography extensions are not installed.  Some SSH clients may fail to connect as they expect AES256 to be available.");
							msg("The files must be downloaded manually and installed in your Java lib/security folder.");
							msg("Find from Google: https://www.google.com/search?q=java+jce+policy");
							msg("Java6 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html");
							msg("Java7 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
							msg("OS X install location: /System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home/lib/security/");
							msg("Windows install location: C:\\Program Files\\Java\\jre6\\lib\\security\\");
						}
					}finally{
						// Both clients are returned to the cache even when the file failed.
						cache_client(vrl, c);
						cache_client(vrl2, cOut);
					}
					Start.checkStatus(tracker, this);
				}finally{
					// endItem(2, xx) runs for every unfinished index, including directories and
					// failed files.
					endItem(2, xx);
				}
			}
		}
		if(lastFailure!=null)
			throw lastFailure;
		return true;
	}

	/**
	 * Follows the same batch, failure and cleanup pattern as encrypt. Here, though, key_path names
	 * the private key, and the output name may come from the encrypted data itself.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean decrypt(Vector files) throws Exception{
		Exception lastFailure = null;
		Start.checkStatus(tracker, this);
		if(files.isEmpty())
			return false;

		PGPLib pgp = new PGPLib();
		msg("PGPLib:"+pgp.getAsciiVersionHeader());
		pgp.setUseExpiredKeys(true);
		String private_pass = replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""), false), (Properties)files.get(0), info);
		Object baos_public_key = null;
		Object baos_private_key = null;
		// In password mode no key is loaded, and private_pass is used directly as the PBE
		// passphrase.
		if(prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
			// password based decryption
		}else{
			String private_path = replace_vars_path(prefs.getProperty("key_path"), (Properties)files.get(0), info);
			if(private_path.toLowerCase().startsWith("pgp:/")){
				private_pass = "branevik";
			}
			// This value may be a KeyStore or a byte buffer, so the decrypt branches below test
			// instanceof before choosing an overload.
			baos_private_key = load_key(private_path, true);
			if(prefs.getProperty("verify", "false").equals("true")){
				// The public key is loaded only when verification is requested, and the
				// byte-buffer verify branch below depends on it.
				baos_public_key = (ByteArrayOutputStream)load_key(replace_vars_path(prefs.getProperty("public_key_path"), (Properties)files.get(0), info), false);
			}
		}
		for(int xx = 0; xx < files.size(); xx++){
			Start.checkStatus(tracker, this);
			if(!finishedBefore(2, xx)){
				beginItem();
				try{
					Properties item = (Properties)files.elementAt(xx);
					lastItem = item;
					if(item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")){
						addOut(item);
						continue;
					}
					VRL vrl = new VRL(item.getProperty("url"));
					VRL vrl2 = null;
					// An S3 destination is written straight to its final name, taken from the
					// decrypt_file_name template when that is not "{name}". Other protocols write
					// name.decrypting and rename it afterwards.
					if(new VRL(item.getProperty("url")).getProtocol().equalsIgnoreCase("S3")){
						String temp_name = item.getProperty("the_file_name");
						if(!prefs.getProperty("decrypt_file_name", "{name}").trim().equals("{name}"))
							temp_name = replace_vars_path(prefs.getProperty("decrypt_file_name", "{name}").trim(), item, info);
						vrl2 = new VRL(Common.all_but_last(item.getProperty("url"))+temp_name);
					}else{
						vrl2 = new VRL(Common.all_but_last(item.getProperty("url"))+item.getProperty("the_file_name")+".decrypting");
					}
					msg("PGP decrypt src:"+vrl.safe()+" dest:"+vrl2.safe());
					GenericClient c = getClient(vrl, prefs, item);
					GenericClient cOut = getClient(vrl2, prefs, item);
					msg("Decrypting " + vrl.safe());
					Start.checkStatus(tracker, this);
					try{
						String realName = null;
						// The download is opened outside the inner try, so a failure here never
						// creates a destination file to clean up.
						InputStream c_in = c.download(vrl.getPath(), 0, -1, true);
						OutputStream c_out = null;
						// verified stays true unless a verify call returns false. Only the
						// non-verify paths set realName from the decrypted data.
						boolean verified = true;
						try{
							c_out = cOut.upload(vrl2.getPath(), 0, true, true);
							if(prefs.getProperty("key_path", "").toLowerCase().startsWith("password:")){
								realName = pgp.decryptStreamPBE(c_in, private_pass, c_out);
							}else{
								// Four key combinations are handled: verify with a keystore,
								// verify with byte keys, keystore only, and byte key only. The
								// verify paths leave realName null, so the name comes from the
								// template or the source name.
								if(prefs.getProperty("verify", "false").equals("true") && baos_private_key instanceof KeyStore){
									verified = pgp.decryptAndVerifyStream(c_in, (KeyStore)baos_private_key, private_pass, c_out);
								}else if(prefs.getProperty("verify", "false").equals("true")){
									verified = pgp.decryptAndVerifyStream(c_in, new ByteArrayInputStream(((ByteArrayOutputStream)baos_private_key).toByteArray()), private_pass, new ByteArrayInputStream(((ByteArrayOutputStream)baos_public_key).toByteArray()), c_out);
								}else if(baos_private_key instanceof KeyStore){
									realName = pgp.decryptStream(c_in, (KeyStore)baos_private_key, private_pass, c_out);
								}else{
									realName = pgp.decryptStream(c_in, new ByteArrayInputStream(((ByteArrayOutputStream)baos_private_key).toByteArray()), private_pass, c_out);
								}
							}
							if(!verified){
								throw new Exception("Verification failed while decrypting!");
							}
							// A decrypt_file_name other than "{name}" overrides any name found in
							// the encrypted data.
							if(!prefs.getProperty("decrypt_file_name", "{name}").trim().equals("{name}"))
								realName = replace_vars_path(prefs.getProperty("decrypt_file_name", "{name}").trim(), item, info);
							// try to prevent breakout
							if(realName != null)
								realName = Common.last(Common.dots(realName));
							// Colons and slashes become underscores. For example, "c:data" becomes
							// "c_data".
							if(realName != null && (realName.indexOf(":")>=0 || realName.indexOf("/")>=0))
								realName = realName.replace(':', '_').replace('/', '_');
							// "filename" and "pgp", compared ignoring case, are discarded, so the
							// source name is used instead.
							if(realName != null && realName.equalsIgnoreCase("filename"))
								realName = null;
							if(realName != null && realName.equalsIgnoreCase("pgp"))
								realName = null;
							if(realName !=null && (realName.indexOf("/")>=0 || realName.indexOf("\\")>=0)){
								realName = Common.last(realName);
							}
							// Falls back to the source name minus its four-character extension.
							// For example, report.csv.pgp or report.csv.GPG becomes report.csv. If
							// neither extension applies, the full source name is used below.
							if((realName==null || realName.equals("")) && (vrl.toString().toUpperCase().endsWith(".PGP") || vrl.toString().toUpperCase().endsWith(".GPG"))){
								realName = Common.last(vrl.getName().substring(0,vrl.getName().length()-4));
							}
							if(realName==null || realName.equals(""))
								realName = Common.last(vrl.getName());
						}catch(Exception e){
							// If the destination stream was opened, a failure deletes the partial
							// output before the exception is rethrown.
							if(c_out!=null){
								c_out.close();
								c_out = null;
								try{
									if(cOut!=null && cOut.stat(vrl2.getPath())!=null){
										cOut.delete(vrl2.getPath());
									}
								}catch(Exception e2){
									msg(e2);
								}
							}
							throw e;
						}finally{
							if(c_in != null)
								c_in.close();
							if(c_out != null)
								c_out.close();
						}

						// handle original item.
						if(prefs.getProperty("delete_original", "true").equals("true") || item.getProperty("name", "no_name").equalsIgnoreCase(realName))
							c.delete(vrl.getPath());
						// The final location is the source directory plus realName. S3 keeps vrl2,
						// since it was already written under its final name.
						VRL vrl3 = new VRL(Common.all_but_last(item.getProperty("url"))+realName);
						if(vrl2.getProtocol().equalsIgnoreCase("S3"))
							vrl3 = vrl2;
						else if(!cOut.rename(vrl2.getPath(), vrl3.getPath(), true)){
							try{
								Common.streamCopier(cOut.download(vrl2.getPath(), 0L, -1L, true), cOut.upload(vrl3.getPath(), 0L, true, true), false, true, true);
								cOut.delete(vrl2.getPath());
							}catch(Exception e){
								msg(e);
								throw new Exception("rename from temp decrypting name failed! "+vrl2.safe());
							}
						}
						// Unlike encrypt, decrypt also updates protocol, because the final URL is
						// rebuilt.
						item.put("url", vrl3.toString());
						item.put("protocol", vrl3.getProtocol());
						item.put("the_file_name", realName);
						item.put("name", realName);
						item.put("the_file_md5", cOut.getLastMd5());
						item.put("md5", cOut.getLastMd5());
						try{
							item.put("size", cOut.stat(vrl3.getPath()).getProperty("size"));
						}catch(Exception e){
							msg(e);
						}
						copyOverImportantKeys(item, c.getConfig("ssh_private_key_pass", ""));
						if(prefs.getProperty("process_first", "false").equals("true"))
							newItems.insertElementAt(item, 0);
						else
							addOut(item);
						addStat(item, true);
					}catch(Exception e){
						// A cipher-setup error also logs guidance about installing the JVM's
						// strong cryptography policy files.
						if((""+e).toLowerCase().indexOf("error setting asymmetric cipher")>=0){
							msg("WARNING: Max encryption strength is 128bit.");
							msg("Strong cryptography extensions are not installed.  Decryption won't work with this key as a result.");
							msg("The files must be downloaded manually and installed in your Java lib/security folder.");
							msg("Find from Google: https://www.google.com/search?q=java+jce+policy");
							msg("Java6 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html");
							msg("Java7 result:http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
							msg("OS X install location: /System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home/lib/security/");
							msg("Windows install location: C:\\Program Files\\Java\\jre7\\lib\\security\\");
						}
						lastFailure = e;
						msg(e);
					}finally{
						cache_client(vrl, c);
						cache_client(vrl2, cOut);
					}
					Start.checkStatus(tracker, this);
				}finally{
					endItem(2, xx);
				}
			}
		}
		if(lastFailure!=null)
			throw lastFailure;
		return true;
	}

	/**
	 * Returns either the whole KeyStore or a ByteArrayOutputStream holding one key, so callers
	 * must cast or test the result.
	 */
	@SuppressWarnings("deprecation")
	private Object load_key(String keyLocation, boolean private_key) throws Exception{
		msg("Loading key:"+keyLocation);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(keyLocation != null && keyLocation.toUpperCase().startsWith("PGP://")){
			// handle QualaLor mounted PGP keystore
			KeyStore pgpk = (KeyStore)task_bridge.getClass().getDeclaredMethod("getPGPKeystore").invoke(task_bridge);
			keyLocation = VRL.vrlDecode(keyLocation.substring("PGP://".length()).trim());
			if(keyLocation.endsWith("/"))
				keyLocation = keyLocation.substring(0,keyLocation.length()-1);
			// KEYSTORE, AUTO or an empty name returns the KeyStore object itself rather than
			// bytes.
			if(keyLocation.equalsIgnoreCase("KEYSTORE") || keyLocation.equalsIgnoreCase("AUTO") || keyLocation.equalsIgnoreCase("")){
				return pgpk;
			}else{
				// A named key that isn't found raises an exception. Otherwise the armored key text
				// is written as UTF-8.
				KeyPairInformation found = CrushKeyStore.find(pgpk, keyLocation);
				if(found==null)throw new Exception(keyLocation+" not found in keystore!");
				if(private_key)
					baos.write(found.getPrivateKeyAsString().getBytes("UTF8"));
				else
					baos.write(found.getPublicKeyAsString().getBytes("UTF8"));
				return baos;
			}
		}else{
			// Any other location is downloaded through a generic client. The URL's own config is
			// passed as settings only when Common.V() is at least 10.
			VRL vrl = new VRL(keyLocation);
			Properties settings = new Properties();
			if(Common.V()>=10){
				if(vrl.getConfig() != null && vrl.getConfig().size()>0){
					settings.putAll(vrl.getConfig());
				}
			}
			GenericClient cKey = getClient(vrl, settings, new Properties());
			Common.streamCopier(null, null, cKey.download(vrl.getPath(), 0, -1, true), baos, false, true, true);
			cache_client(vrl, cKey);
		}
		return baos;
	}

	/**
	 * Only file: URLs are read. Items with other URLs produce no output item, although endItem
	 * still runs for them.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean get_key_params(Vector files) throws Exception{
		Start.checkStatus(tracker, this);
		for(int x = 0; x < files.size(); x++){
			Start.checkStatus(tracker, this);
			if(!finishedBefore(2, x)){
				beginItem();
				try{
					Properties item = (Properties)files.elementAt(x);
					lastItem = item;
					VRL vrl = new VRL(item.getProperty("url"));
					if(vrl.getProtocol().equalsIgnoreCase("file")){
						String key_path = vrl.getPath();
						// The info string is split into "key=value" pairs on ";", and each pair
						// becomes a "pgp_"-prefixed property. For example, "a=1;b=2" becomes
						// pgp_a=1 and pgp_b=2. Text with no ";" adds nothing, but the item is
						// still output.
						String infos = Common.getPgpKeyInfo(key_path);
						if(infos.contains(";")){
							String[] pgp_info = infos.split(";");
							for(int xx = 0; xx < pgp_info.length; xx++){
								if(pgp_info[xx].trim().contains("=")){
									// Only the text before the second "=" is kept. For example,
									// "k=x=y" becomes pgp_k=x.
									String info[] = pgp_info[xx].trim().split("=");
									if(info.length > 1){
										String key = info[0].trim();
										String value = info[1].trim();
										if(value.endsWith(";"))
											value = value.substring(0, value.length()-1);
										item.put("pgp_"+key, value);
									}
								}
							}
						}
						addOut(item);
					}
				}catch(Exception e){
					// Per-item errors are only logged, so this method always returns true.
					msg(e);
				}finally{
					endItem(2, x);
				}
			}
		}
		return true;
	}
}
