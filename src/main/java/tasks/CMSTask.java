/*
 * Runs CMS enveloped-data encryption or decryption over a batch of file items. run loads a
 * keystore, filters the items against sourceFilter and passes the non-matching ones straight to
 * the output. It then hands the matches to encrypt or decrypt, chosen by cms_encryption_method.
 * Both methods read each file through one client and write the result through a second client to a
 * temporary name in the same directory, rename it to the final name, and refresh the item's url,
 * names, md5 and size. Stage 1 of progress tracking covers filtering and stage 2 covers
 * conversion.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.utils.cms.CmsRecipient;
import com.branevik.utils.cms.EnvelopedDataGenerator;
import com.branevik.utils.cms.EnvelopedDataParser;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsKeyStores;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class CMSTask extends Task {
    public CMSTask(Properties prefs, Vector items, Properties info, Vector threads) {
        super(prefs, items, info, threads);
    }

    /**
     * Works synchronously: the whole job runs on the calling thread and null is returned.
     */
    public Task go() {
        run();
        return(null);
    }

    /**
     * True only when process_first is unset or exactly "false"; any other value, such as "true",
     * makes the task non-resumable.
     */
    public boolean resumable() {
        return prefs.getProperty("process_first", "false").equals("false");
    }

    public void run() {

        try {
            Vector foundFiles = newList();
            if(resumable()) {
                startProgress();
            }
            int processed = 0;
            
            String keystoreFormat = "JKS";
            // This item is only a source of values for variable replacement in the keystore path;
            // with an empty batch, placeholder entries give the replacement something to use.
            Properties replace_var_item = new Properties();
            if( items.size() == 0) {
            	replace_var_item.put("url", "virtual://nothing");
            	replace_var_item.put("name", "fake empty name");
            	replace_var_item.put("the_file_name", "fake empty name");
            	replace_var_item.put("the_file_path", "/nothing/");
            }else {
            	replace_var_item = (Properties) items.elementAt(0);
            }
            // The keystore location comes from cms_key_storage after variable replacement against
            // the first item, reduced to the VRL's path part.
            String key_store_path = new VRL(replace_vars_path(prefs.getProperty("cms_key_storage", ""), replace_var_item, info)).getPath();
            // The check is a case-insensitive substring test on the file name, so "keys.p12" and
            // "store.pfx.bak" both select PKCS12 while "keys.jks" keeps the JKS default.
            if(new File_S(key_store_path).getName().toUpperCase().indexOf(".PFX") >= 0 || new File_S(key_store_path).getName().toUpperCase().indexOf(".P12") >= 0 ) {
            	keystoreFormat = "PKCS12";
            }
            java.security.KeyStore jks = Fips.keyStore(keystoreFormat);
        	// The stream is closed in the finally even when load fails, for example on a wrong
        	// password; the password is taken from cms_key_storage_password after
        	// Common.encryptDecrypt(..., false).
        	FileInputStream ks_in = new FileInputStream(new File_S(FipsKeyStores.path(key_store_path)));
        	try {
        		jks.load(ks_in, Common.encryptDecrypt(prefs.getProperty("cms_key_storage_password", ""), false).toCharArray());
        	} finally {
        		ks_in.close();
        	}
            
            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(tracker, this);
                Properties item = (Properties) items.elementAt(x);
                lastItem = item;
                String url = item.getProperty("url");
                
                // An item is selected when its decoded url matches the decoded, variable-replaced
                // sourceFilter and either nothing is selected yet or process_first is "false";
                // with process_first "true" and three matches, only the first is selected and the
                // other two go to the output unchanged.
                if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
                    processed++;
                    Start.checkStatus(tracker, this);
                    foundFiles.addElement(item);
                }else {
	            	// Unselected items are added to the output only when finishedBefore(1, x) is
	            	// false for this index.
	            	if(!finishedBefore(1, x)) {
	            		beginItem();
	                	addOut(item);
	                }
                }
                if(!finishedBefore(1, x)) {
                	endItem(1, x);
                }
                
            }

            msg("CMS filtering has " + foundFiles.size() + " items.");

            // The condition holds even for an empty list, so encrypt or decrypt is always called;
            // with no files their loops do nothing.
            if (foundFiles.size() >= 0) {
                Start.checkStatus(tracker, this);
                
	            // Any value other than "encrypt", in any case, takes the decrypt path, so
	            // "Decrypt" and a misspelled value both decrypt.
	            if (prefs.getProperty("cms_encryption_method", "encrypt").equalsIgnoreCase("encrypt")) {
	                encrypt(foundFiles, jks);
	            } else {
	                decrypt(foundFiles, jks);
	            }
            }
        } catch (Exception e) {
            // Any exception ends the run, including one rethrown by encrypt or decrypt; the item
            // being handled at that moment is added to newItems unless already there, so it is
            // still passed on.
            error = e;
            drainLog(true);
            msg(e);
            log(false, e.toString(), null);
            if (!inList(newItems, lastItem)) {
                newItems.addElement(lastItem);
            }
        }
    }


    /**
     * Encrypts every listed file for the certificate stored under cms_cert_alias. For
     * "report.txt", the output is written as "report.txt.cmsencrypting.cms" and then renamed to
     * "report.txt.cms". A failing file does not stop the loop.
     */
    public boolean encrypt(Vector files, java.security.KeyStore jks) throws Exception {
        // Holds only the most recent per-file exception; it is thrown after the loop, so the
        // remaining files are still attempted and earlier failures are only logged.
        Exception failure = null;
        java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)jks.getCertificate(prefs.getProperty("cms_cert_alias", ""));
        Start.checkStatus(tracker, this);
        for (int xx = 0; xx < files.size(); xx++) {
        	Start.checkStatus(tracker, this);
        	// Progress here uses stage 2, indexed by position in the filtered list rather than in
        	// the original batch.
        	if(!finishedBefore(2, xx)) {
        		beginItem();
            	try {	                		
	                    Properties item = (Properties) files.elementAt(xx);
	                    lastItem = item;
	                    VRL vrl = new VRL(item.getProperty("url"));
	                    String tempName = item.getProperty("the_file_name") + ".cmsencrypting";
	                    VRL vrl2 = new VRL(Common.all_but_last(item.getProperty("url")) + tempName + ".cms");
	                    msg("CMS encrypt src:" + vrl.safe() + " dest:" + vrl2.safe());
	                    // Separate clients are used for reading the source and writing the
	                    // destination; each is logged out in its own finally, so both are released
	                    // even when a step fails.
	                    GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
	
	                    try {
	                        setClientConfig(prefs, c, vrl);
	                        Properties tempPrefs = GenericClient.copyConnectionItems(item);
	                        c.setupConfig(tempPrefs, item);
	                        // S3CrushClient logins receive the parent directory of the path as the
	                        // third argument, while other clients receive the fixed "CMSTask"
	                        // value.
	                        if (c instanceof S3CrushClient) {
	                            c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
	                        } else {
	                            c.login(vrl.getUsername(), vrl.getPassword(), "CMSTask");
	                        }
	
	                        GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
	                        try {
	
	                            setClientConfig(prefs, cOut, vrl2);
	                            tempPrefs = GenericClient.copyConnectionItems(item);
	                            cOut.setupConfig(tempPrefs, null);
	                            if (cOut instanceof S3CrushClient) {
	                                cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
	                            } else {
	                                cOut.login(vrl2.getUsername(), vrl2.getPassword(), "CMSTask");
	                            }
	                            // Directories are passed through unencrypted; the type comes from
	                            // the_file_type, then type, and defaults to FILE.
	                            if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
	                                addOut(item);
	                            } else {
	                                msg("CMS Encrypting " + vrl.safe());
	                                Start.checkStatus(tracker, this);
	                                try {
	                                	// The upload is opened before the download, and
	                                	// setCloseTarget(true) means closing the encrypting stream
	                                	// also closes c_out.
	                                	OutputStream c_out = cOut.upload(vrl2.getPath(), 0L, true, true);
	                                	OutputStream encryptingStream =
		                            	    new EnvelopedDataGenerator()
		                            	    .addRecipient( cert )
		                                    .setCloseTarget(true)
		                            	    .open(c_out);
		                            	InputStream c_in = c.download(vrl.getPath(), 0L, -1L, true);
		                            	Common.streamCopier(null, null, c_in, encryptingStream, false, true, true);
		                            	// The source is deleted by default; only a
		                            	// cms_delete_original value other than "true" keeps it.
		                            	if(prefs.getProperty("cms_delete_original", "true").equals("true")) {
		                            		c.delete(vrl.getPath());
		            	            	}
		                            	// Replacing ".cmsencrypting.cms" with ".cms" gives the
		                            	// final name, and the item's url receives the same
		                            	// substitution so that it points at the renamed file.
		                            	cOut.rename(vrl2.getPath(), Common.replace_str(vrl2.getPath(), ".cmsencrypting.cms", ".cms"), false);
		                            	item.put("url", Common.replace_str(vrl2.toString(), ".cmsencrypting.cms", ".cms"));
		                            	item.put("the_file_name", item.getProperty("the_file_name") + ".cms");
		                            	item.put("name", item.getProperty("the_file_name"));
		                            	// The md5 reported by the output client is stored under
		                            	// both the_file_md5 and md5.
		                            	item.put("the_file_md5", cOut.getLastMd5());
		                                item.put("md5", cOut.getLastMd5());
		                                try {
		                                	// A failed stat is only logged, and the item is still
		                                	// output without an updated size.
		                                	item.put("size", cOut.stat(Common.replace_str(vrl2.getPath(), ".cmsencrypting.cms", ".cms")).getProperty("size"));
		                                }catch(Exception e) { msg(e); }
	                                    // With process_first "true", the converted item goes to
	                                    // the front of newItems instead of through addOut.
	                                    if (prefs.getProperty("process_first", "false").equals("true")) {
	                                        newItems.insertElementAt(item, 0);
	                                    } else {
	                                        addOut(item);
	                                    }
	                                    addStat(item, true);
	                                } catch(Exception e) {    
	                                	// On failure the item is still added to the output unless
	                                	// already present, carrying whatever fields were updated
	                                	// before the error.
	                                	failure = e;
	                                	msg(e);
	                                	if (!inOut(item)) {
	                                		addOut(item);
	                                	}
	                                }
	                            }
	                            Start.checkStatus(tracker, this);
	                        } finally {
	                            cOut.logout();
	                        }
	                    } finally {
	                        c.logout();
	                    }
            	} finally {
            		// endItem runs in the finally, so stage 2 progress advances even for a file
            		// that failed.
            		endItem(2, xx);
            	}
            }
        }
        if(failure != null) {
        	throw failure;
        }
        return true;
    }
    
    public boolean decrypt(Vector files, java.security.KeyStore jks) throws Exception {
        Exception failure = null;
        // The private key is read under the same alias as the certificate, with
        // cms_private_key_pass decoded through Common.encryptDecrypt(..., false).
        java.security.PrivateKey private_key = (java.security.PrivateKey)jks.getKey(prefs.getProperty("cms_cert_alias", ""), Common.encryptDecrypt(prefs.getProperty("cms_private_key_pass", ""), false).toCharArray());
    	for (int xx = 0; xx < files.size(); xx++) {
    		Start.checkStatus(tracker, this);
    		if(!finishedBefore(2, xx)) {
        		beginItem();
            	try {	
		            Properties item = (Properties) files.elementAt(xx);
	                lastItem = item;
	                VRL vrl = new VRL(item.getProperty("url"));
	                // Decrypted data is written first to "<name>.cmsdecrypting" beside the source
	                // and renamed once the final name is known.
	                String tempName = item.getProperty("the_file_name") + ".cmsdecrypting";
	                VRL vrl2 = new VRL(Common.all_but_last(item.getProperty("url")) + tempName);
	                msg("CMS decrypt src:" + vrl.safe() + " dest:" + vrl2.safe());
	                GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
	
	                try {
	                    setClientConfig(prefs, c, vrl);
	                    Properties tempPrefs = GenericClient.copyConnectionItems(item);
	                    c.setupConfig(tempPrefs, item);
	                    if (c instanceof S3CrushClient) {
	                        c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
	                    } else {
	                        c.login(vrl.getUsername(), vrl.getPassword(), "CMSTask");
	                    }
	
	                    GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name", ""));
	                    try {
	                    					
	                        setClientConfig(prefs, cOut, vrl2);
	                        tempPrefs = GenericClient.copyConnectionItems(item);
	                        cOut.setupConfig(tempPrefs, null);
	                        if (cOut instanceof S3CrushClient) {
	                            cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
	                        } else {
	                            cOut.login(vrl2.getUsername(), vrl2.getPassword(), "CMSTask");
	                        }
	
	                        if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
	                            addOut(item);
	                        } else {
	                            msg("CMS Decrypting " + vrl.safe());
	                            Start.checkStatus(tracker, this);
	                            String realName = null;
	                            OutputStream c_out = null;
	                            boolean copied = false;
	                            try {	                            	
	                            	replace_vars_line(Common.encryptDecrypt(prefs.getProperty("key_password", ""), false), item, info);
	                            	InputStream c_in = c.download(vrl.getPath(), 0L, -1L, true);
	                            	c_out = cOut.upload(vrl2.getPath(), 0L, true, true);
	                            	
	                            	
	                            	EnvelopedDataParser parser = new EnvelopedDataParser( c_in );
	    				            // The certificate under cms_cert_alias is used to pick the
	    				            // matching recipient entry; KeyStore.getCertificate returns
	    				            // null for an unknown alias, which openContent handles.
	    				            java.io.InputStream decryption_input_stream = openContent( parser, private_key, (java.security.cert.X509Certificate)jks.getCertificate(prefs.getProperty("cms_cert_alias", "")));
	    				            // Colons and slashes become underscores, so "a:b/c" would turn
	    				            // into "a_b_c".
	    				            if (realName != null && (realName.indexOf(":") >= 0 || realName.indexOf("/") >= 0)) {
	    				                realName = realName.replace(':', '_').replace('/', '_');
	    				            }
	    				            // The literal name "filename", in any case, is treated as no
	    				            // name.
	    				            if (realName != null && realName.equalsIgnoreCase("filename")) {
	    				                realName = null;
	    				            }
	    				            if (realName != null) {
	    				                if (realName.indexOf("/") >= 0 || realName.indexOf("\\") >= 0) {
	    				                    realName = Common.last(realName);
	    				                }
	    				            }
	    				            // With no usable name and a url ending in ".cms", the last
	    				            // four characters are dropped, so "report.txt.cms" becomes
	    				            // "report.txt".
	    				            if ((realName == null || realName.equals("")) && vrl.toString().toUpperCase().endsWith(".CMS")) {
	    				            	realName = Common.last(vrl.getName().substring(0, vrl.getName().length() - 4));
	    				            }
	    				            // Otherwise the source name is kept, so "data.bin" decrypts
	    				            // back to "data.bin" in the same directory.
	    				            if (realName == null || realName.equals("")) {
	    				                realName = Common.last(vrl.getName());
	    				            }
	    				            
	                            	Common.streamCopier(null, null, decryption_input_stream, c_out, false, true, true);
	                            	// Set only after the full copy, so the cleanup below deletes
	                            	// the temporary file only when the copy was not completed.
	                            	copied = true;
	    				            parser.close();
	                            	// The source is also deleted when its name equals the final
	                            	// name, which frees that path before the rename moves the
	                            	// temporary file onto it.
	                            	if(prefs.getProperty("cms_delete_original", "true").equals("true") || item.getProperty("name", "no_name").equalsIgnoreCase(realName)) {
	                            		c.delete(vrl.getPath());
	    		                    }
	                            	VRL vrl3 = new VRL(Common.all_but_last(item.getProperty("url")) + realName);
	                            	cOut.rename(vrl2.getPath(), vrl3.getPath(), false);
	                            	item.put("url", vrl3.toString());
	                            	item.put("the_file_name", realName);
	                            	item.put("name", realName);
	                                item.put("the_file_md5", cOut.getLastMd5());
	                            	item.put("md5", cOut.getLastMd5());
	                            	try {
	                            		item.put("size", cOut.stat(vrl3.getPath()).getProperty("size"));
	                            	}catch(Exception e) { msg(e); }
		                                
		                            if (prefs.getProperty("process_first", "false").equals("true")) {
		                            	newItems.insertElementAt(item, 0);
		                            } else {
		                            	addOut(item);
		                            }
		                            addStat(item, true);
	                            } catch(Exception e) {
	                            	failure = e;
	                            	msg(e);
	                            	// The output stream is closed and the partial temporary file
	                            	// removed, with errors from both steps ignored, so that the
	                            	// original failure is the one recorded.
	                            	if (c_out != null) try { c_out.close(); } catch(Exception e2) { }
	                            	if (c_out != null && !copied) try { cOut.delete(vrl2.getPath()); } catch(Exception e2) { }
	                            	if (!inOut(item)) {
	                            		addOut(item);
	                            	}
	                            }	                            	
	                        }
	                        Start.checkStatus(tracker, this);
	                    } finally {
	                        cOut.logout();
	                    }
	                } finally {
	                    c.logout();
	                }
    		} finally {
    			endItem(2, xx);
    		}
    	}}
        if(failure != null) {
        	throw failure;
        }
    	return true;
    }

    // uses the recipient entry that matches the certificate, if any
    private java.io.InputStream openContent( EnvelopedDataParser parser, java.security.PrivateKey private_key, java.security.cert.X509Certificate cert  ) throws Exception {
        // Recipients are scanned in order and the first one matching the certificate is used;
        // without a certificate or a match, the parser is asked for the content using the private
        // key alone.
        if( cert != null ) {
            for (int x = 0; x < parser.getRecipients().size(); x++) {
                CmsRecipient recipient = parser.getRecipients().get(x);
                if( recipient.matches(cert)) {
                    return parser.getContentStream(recipient, private_key);
                }
            }
        }
        return parser.getContentStream(private_key );
    }
}
