/*
 * Extracts zip, tar and tar.gz items that pass a source filter, either in process or through the
 * external ditto command. In process, the archive is streamed from a source client and each file
 * entry is written through a destination client. run walks the items and routes each archive to
 * unzip, untar or ditto. Each extracted file becomes a new item in newItems with url, path, size,
 * modified time and a checksum. unzip and untar retry a whole archive on failure and stop at the
 * byte cap from unzipCap; unzip can also reopen the archive mid-entry through resume.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.utils.compress.archivers.ArchiveEntry;
import com.branevik.utils.compress.archivers.tar.TarArchiveEntry;
import com.branevik.utils.compress.archivers.tar.TarArchiveInputStream;
import com.branevik.utils.compress.archivers.zip.ZipArchiveInputStream;
import com.branevik.utils.fips.Fips;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

public class UnzipTask extends Task {
	/**
	 * Digest shared by every entry this task extracts. It is created on first use and reset before
	 * each later entry, so one entry's hash never includes another's bytes.
	 */
	MessageDigest md5=null;
	public UnzipTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the extraction on the calling thread and returns no follow-on task.
	 */
	public Task go(){
		run();
		return null;
	}

	public void run(){
		try{
			for(int x=0;x<items.size();x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				// Kept so the catch at the bottom can still pass on the item being handled when an
				// exception escapes.
				lastItem = item;
				String url = item.getProperty("url");
				// The sourceFilter, with variables replaced and URL-decoded, is matched against
				// the decoded url. Items that do not match go to newItems unchanged.
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)){
					Start.checkStatus(tracker, this);
					// The lowercased suffix decides the kind, so A.ZIP counts as zip. A matched
					// item with any other suffix is neither extracted nor added to newItems.
					if(item.getProperty("url", "").toLowerCase().endsWith(".zip") || item.getProperty("url", "").toLowerCase().endsWith(".tar") ||
							item.getProperty("url", "").toLowerCase().endsWith(".tar.gz")){
						VRL vrl = new VRL(item.getProperty("url", ""));
						// Without destPath, entries are written into the archive's own folder, the
						// source path minus its last part.
						VRL vrl2 = new VRL(replace_vars_path(prefs.getProperty("destPath", Common.all_but_last(vrl.getPath())), item, info));
						msg("Unzipping "+vrl.safe());
						boolean ok = false;
						// When neither mode is set, internal extraction is chosen and stored in
						// prefs, so later items see it as already set.
						if(prefs.getProperty("internal_zip", "").equals("") && prefs.getProperty("external_zip", "").equals("")){
							prefs.put("internal_zip", "true");
						}
						if(prefs.getProperty("internal_zip", "").equals("true")){
							Start.checkStatus(tracker, this);
							// .tar and .tar.gz go to untar; the rest, which here can only be .zip,
							// go to unzip.
							if(!(item.getProperty("url", "").toLowerCase().endsWith(".tar") || item.getProperty("url", "").toLowerCase().endsWith(".tar.gz"))){
								ok = unzip(vrl, vrl2, item);
							}else{
								ok = untar(vrl, vrl2, item);
							}
						}else if(prefs.getProperty("external_zip", "").equals("true")){
							// Execution is refused only when this system property is exactly
							// "false". The thrown exception reaches the catch below, which logs
							// the item as failed.
							if(System.getProperty("crushmft.security.exec", "true").equals("false")){
								throw new Exception("BRANEVIK RESTRICTED MODE BLOCKS EXECUTE.");
							}
							String path = new VRL(item.getProperty("url", "")).getPath();
							// The decoded path goes through sanitizeDOSExec before exec. ditto
							// runs with the archive's folder as its working directory, so "./"
							// places the output beside the archive.
							path = Common.sanitizeDOSExec(Common.url_decode(path));
							Start.checkStatus(tracker, this);
							Process proc = Runtime.getRuntime().exec(new String[]{"ditto", "-xk", path, "./"}, null, new File_U(path).getParentFile());

							// eat stdout and stderr, then wait for the process to finish
							StringBuffer errors = new StringBuffer();
							// Reads a stream line by line, appending each line with CRLF to
							// results and logging it. Read errors end the loop silently.
							class Discarder implements Runnable{
								InputStream in = null;
								StringBuffer results;
								public Discarder(InputStream in, StringBuffer results){
									this.in=in;
									this.results=results;
								}
								public void run(){
									BufferedReader proc_in = new BufferedReader(new InputStreamReader(in));
									String data = "";
									try{
										while((data = proc_in.readLine()) != null){
											results.append(data+"\r\n");
											msg(data);
										}
										proc_in.close();
									}catch(Exception e){
									}
								}
							}
							// stdout is drained on a worker and stderr here, to its end, so the child
							// process cannot stall on a full pipe and all of stderr is in errors before
							// it is checked. stdout is read only to be logged.
							Worker.startWorker(new Discarder(proc.getInputStream(), new StringBuffer()));
							new Discarder(proc.getErrorStream(), errors).run();
							Start.checkStatus(tracker, this);
							proc.waitFor();
							// Success is judged only by stderr being empty; the process exit code
							// is not checked.
							if(errors.length()==0){
								ok = true;
							}
							// The archive is deleted only after a clean run with delete_zip set.
							// Otherwise, including on failure, the original item is passed on.
							if(ok && prefs.getProperty("delete_zip", "").equals("true")){
								msg("Deleting:"+vrl.safe());
								new File_U(path).delete();
							}else{
								newItems.addElement(item);
							}
						}
						// For the internal path ok is always true here, because unzip and untar
						// either return true or throw.
						log(ok, ""+ok, item);
						// With process_first, the loop ends after the first archive handled, and
						// items after it are not added to newItems.
						if(prefs.getProperty("process_first", "false").equals("true")){
							break;
						}
					}
				}else{
					newItems.addElement(item);
				}
            }
		}catch(Exception e){
			// The error is kept and logged, and lastItem is added to newItems only if it is not
			// already there. That item may be the archive or the last extracted entry, since unzip
			// and untar move lastItem to each new entry item.
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if(!inList(newItems, lastItem)){
				newItems.addElement(lastItem);
			}
		}
	}

	/**
	 * Drops the last extension and turns backslashes into underscores. For example, data.zip gives
	 * data. If only dots or blanks remain, "_" is put before the full name, so ".." gives "_..".
	 * ".zip" keeps its name because its only dot is at index 0.
	 */
	static String unzipFolder(String filename){
		String unzip_folder = filename.lastIndexOf(".") > 0 ? filename.substring(0, filename.lastIndexOf(".")) : filename;
		unzip_folder = unzip_folder.replace('\\', '_');
		if(unzip_folder.replace(".", "").trim().equals("")){ unzip_folder = "_" + filename; }
		return unzip_folder;
	}

	/**
	 * Returns the extraction limit in bytes, or -1 for no limit. The default 10240 MB gives
	 * 10240*1024*1024 = 10,737,418,240 bytes.
	 */
	long unzipCap(){
		// unzip_max_mb comes from the server; 0 (or a negative number) disables
		// the cap. The default is 10240 MB.
		long mb = 10240;
		try{
			if(task_bridge != null){
				// getDeclaredMethod finds SG(String) only if it is declared on task_bridge's own
				// class. A lookup or parse failure is logged and the default is kept.
				Object s = task_bridge.getClass().getDeclaredMethod("SG", String.class).invoke(task_bridge, "unzip_max_mb");
				// A blank value, the text "null", or a value equal to the key itself counts as
				// unset.
				if(s != null && !s.toString().trim().equals("") && !s.toString().equals("null") && !s.toString().equals("unzip_max_mb")){
					mb = Long.parseLong(s.toString().trim());
				}
			}
		}catch(Exception e){
			msg(e);
		}
		return (mb <= 0) ? -1 : mb * 1024L * 1024L;
	}

	public boolean unzip(VRL vrl, VRL vrl2, Properties item) throws Exception{
		// retry is the number of extra attempts, so retry=2 gives 3 full passes over the archive.
		int retries = Integer.parseInt(prefs.getProperty("retry", "0"))+1;
		int retry_attempt = 0;
		while(retry_attempt < retries){
			// A fresh source client is made on every attempt. S3 logins receive the archive's
			// parent folder as the third argument; other logins receive "UnzipTask".
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name",""));
			try{
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				setClientConfig(this.prefs, c, vrl);
				c.setupConfig(tempPrefs, item);
				if(c instanceof S3CrushClient){
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				}else{
					c.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
				}

				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name",""));
				try{
					setClientConfig(this.prefs, cOut, vrl2);
					if(cOut instanceof S3CrushClient){
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					}else{
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "UnzipTask");
					}
					cOut.makedirs(vrl2.getPath());
					String path1 = vrl2.getPath();
					String filename = Common.last(vrl.getPath());
					// When true, files land in a subfolder named by unzipFolder, e.g. /out/ plus
					// data/ for data.zip.
					if(prefs.getProperty("unzip_in_folder").equals("true")){
						path1 = path1 + unzipFolder(filename) + "/";
					}
					Start.checkStatus(tracker, this);
					// The whole archive is downloaded from offset 0 and read as a stream. The last
					// flag comes from allow_stored_entries_with_data_descriptor, default true.
					ZipArchiveInputStream zin = new ZipArchiveInputStream(c.download(vrl.getPath(), 0, -1, true), "UTF8", true, prefs.getProperty("allow_stored_entries_with_data_descriptor", "true").equals("true"));
					try{
						ArchiveEntry entry;
						// Holds "millis:path" for each directory entry, so folder times are set
						// only after all files are written.
						Vector<String> folders = new Vector<String>();
						// Counts every entry read, including directories and skipped ones, so
						// resume can call getNextEntry the same number of times to land on the
						// current entry.
						long entry_count = 0;
						long cap = unzipCap();
						// Sums written bytes across all entries of this attempt and is compared
						// with cap before each write.
						long archive_total = 0;
						while((entry=zin.getNextEntry())!=null){
							Start.checkStatus(tracker, this);
							entry_count++;
							String path2 = entry.getName();
							// With skip_not_readeable_entry true, entries whose data the stream
							// cannot read are logged and left out.
							if(prefs.getProperty("skip_not_readeable_entry","false").equals("true") && !zin.canReadEntryData(entry) ){
							    msg("Can't read Zip entry data :" + entry.getName());
								continue;
							}
							path2 = Common.url_decode(path2);
							path2 = path2.replace('\\', '/');
							path2 = path2.replace('\\', '/');

							// Every ".." is removed and a leading slash is dropped, so the name
							// joins path1 as a relative part. For example, ..\x\a.txt becomes
							// /x/a.txt before Common.dots.
							path2 = Common.replace_str(path2, "..", "");
							path2 = Common.dots(path2);
							if(path2.startsWith("/"))
								path2 = path2.substring(1);

							// Directory entries only create folders and record their times; no
							// item is made for them.
							if (entry.isDirectory()) {
								msg("Unzipping item:"+path1+path2);
								cOut.makedirs(path1+path2);
								folders.addElement(entry.getLastModifiedDate().getTime()+":"+path1+path2);
								continue;
							}

							// per-file filtering with unzip_file_filter only applies
							// on v10 and later; older versions unzip every entry.
							if(Common.V()>=10){
								// The filter defaults to "*", and a blank value also means "*". It
								// is tested against the destination URL plus the entry path,
								// without the unzip folder part.
								String zip_file_filter = replace_vars_line(prefs.getProperty("unzip_file_filter", "*"), item, info);
								zip_file_filter = Common.url_decode(zip_file_filter);
								if(zip_file_filter.trim().equals(""))
									zip_file_filter = "*";
								if(!Common.do_search(zip_file_filter, Common.url_decode(vrl2.toString() + path2), false, 0)){
									continue;
								}
							}

							msg("Unzipping item:"+path1+path2);

							// Parent folders are created first, because entries may arrive without
							// their directory entries.
							cOut.makedirs(Common.all_but_last(path1+path2));
							byte b[] = new byte[32768];
							int bytes_read = 0;
							Start.checkStatus(tracker, this);
							OutputStream out = cOut.upload(path1+path2, 0, true, true);
							// The archive item is cloned, and url, protocol and name are replaced
							// for the extracted file. path gets a leading slash, so x/a.txt is
							// stored as /x/a.txt.
							Properties newItem = (Properties)item.clone();
							String unzip_in_folder = "";
							if(prefs.getProperty("unzip_in_folder").equals("true")){
								unzip_in_folder = unzipFolder(filename)+"/";
							}
							VRL vrlNew = new VRL(vrl2.toString() + unzip_in_folder + path2);
							newItem.put("url", vrlNew.toString());
							newItem.put("protocol", vrlNew.getProtocol());
							newItem.put("name", Common.last(vrlNew.getPath()));
							newItem.put("the_file_name", Common.last(vrlNew.getPath()));
							String path3 = path2;
							if(!path3.startsWith("/")){
								path3 = "/" + path3;
							}
							newItem.put("path", path3);
							newItem.put("the_file_path", path3);
							// lastItem now points at this entry's item, which is already in
							// newItems, so run's catch will not add it twice.
							lastItem = newItem;
							newItems.addElement(newItem);
							copyOverImportantKeys(newItem, cOut.getConfig("ssh_private_key_pass", ""));
							addStat(newItem, true);
							long totalBytes = 0;
							// The algorithm comes from crushmft.hash_algorithm, default MD5.
							if(this.md5==null){
								this.md5 = Fips.checksum(System.getProperty("crushmft.hash_algorithm", "MD5"));
							}else{
								this.md5.reset();
							}
							// Counts read failures for this entry across all reads; once it
							// exceeds retries, the entry is abandoned.
							int reconnect_retries = 0;
							// Reads until the stream returns -1 at the end of the entry; a read of
							// 0 just loops.
							while(bytes_read>=0){
								// After a failed read, zin and c are closed and resume is tried up
								// to retries+1 times, 300 ms apart. If every try returns null, the
								// original error is rethrown.
								for(int x=0;x<=retries;x++){
									Start.checkStatus(tracker, this);
									try{
										bytes_read = zin.read(b);
										break;
									}catch(Exception e){
										reconnect_retries++;
										msg(e);
										try{ if(zin != null) zin.close(); }catch(Exception ez){msg(ez);}
										try{ if(c != null) c.close(); }catch(Exception ec){msg(ec);}
										if(reconnect_retries > retries){
											throw new Exception("Too many retries ("+reconnect_retries+")!  Aborting.");
										}
										for(int xx=0;xx<=retries;xx++){
											// totalBytes is what has been written for this entry.
											// After 65536 bytes of the third entry, resume reopens
											// the archive, steps to entry 3 and skips 65536.
											zin = this.resume(vrl, tempPrefs, item, entry_count, totalBytes);
											if(zin!=null){
												break;
											}
											Thread.sleep(300);
										}
										if(zin==null){
											throw e;
										}
									}
								}
								if(bytes_read>0){
									archive_total += bytes_read;
									// The check comes before the write, so nothing past the cap is
									// written.
									if(cap > 0 && archive_total > cap){
										// zip-bomb guard: abort before writing
										// past the cap, and remove the partial
										// output.
										out.close();
										try{ cOut.delete(path1+path2); }catch(Exception ed){ msg(ed); }
										newItems.remove(newItem);
										// The "Unzip stopped:" prefix makes the retry loop below
										// rethrow at once instead of trying again.
										throw new IOException("Unzip stopped: " + vrl.safe() + " extracts to more than " + (cap/1024/1024) + " MB (the server's unzip_max_mb).");
									}
									out.write(b, 0, bytes_read);
									this.md5.update(b, 0, bytes_read);
									totalBytes += bytes_read;
								}
							}
							// The size recorded is the number of bytes written, not a size stored
							// in the archive.
							newItem.put("size", "" + totalBytes);
							newItem.put("the_file_size", "" + totalBytes);
							out.close();
							// Entry times are applied only when
							// crushmft.disable_mdtm_modifications is set to something other than
							// "true". By default, modified records the current time.
							if(!System.getProperty("crushmft.disable_mdtm_modifications", "true").equals("true")){
								cOut.mdtm(path1+path2, entry.getLastModifiedDate().getTime());
								newItem.put("modified", ""+entry.getLastModifiedDate().getTime());
							}else{
								newItem.put("modified", ""+System.currentTimeMillis());
							}
							// get md5
							String hash = new BigInteger(1, this.md5.digest()).toString(16).toLowerCase();
							// BigInteger hex drops leading zeros, so a digest starting 0x0a gives
							// 31 characters, and one "0" brings it back to 32.
							while(hash.length()<32){
								hash = "0" + hash;
							}
							newItem.put("the_file_md5", hash);
							Start.checkStatus(tracker, this);
						}
						// Folder times are applied last-recorded first. Splitting at the first ":"
						// keeps any colons inside the path.
						for(int x=folders.size()-1;x>=0;x--){
							Start.checkStatus(tracker, this);
							String s = folders.elementAt(x).toString();
							if(!System.getProperty("crushmft.disable_mdtm_modifications", "true").equals("true")){
								cOut.mdtm(s.substring(s.indexOf(":")+1), Long.parseLong(s.substring(0, s.indexOf(":"))));
							}
						}
					}catch(Exception e){
						msg(e);
						if(zin!=null){
							// Logs how far the stream got before closing it and passing the error
							// to the retry loop.
							msg("Compressed count: "+zin.getCompressedCount()+" Uncompressed count: "+zin.getUncompressedCount());
							zin.close();
						}
						throw e;
					}
					zin.close();
				}finally{
					// The destination client is logged out on every attempt, whether it succeeded
					// or failed.
					if(cOut!=null){
						cOut.logout();
					}
				}

				// The source archive is deleted only after every entry is written; otherwise the
				// archive item is passed on with its extracted items.
				if(prefs.getProperty("delete_zip", "").equals("true")){
					msg("Deleting:"+vrl.safe());
					c.delete(vrl.getPath());
				}else{
					newItems.addElement(item);
				}
				drainLog();
				Start.checkStatus(tracker, this);
				if(c!=null){
					c.logout();
				}
				break;
			}catch(Exception e){
				// For example, retry=1 with retry_delay=5 gives two attempts. The first failure
				// sleeps 5000 ms and retries; the second rethrows.
				if(c!=null){
					c.logout();
				}
				retry_attempt++;
				Start.checkStatus(tracker, this);
				drainLog();
				if(retry_attempt < retries && !String.valueOf(e.getMessage()).startsWith("Unzip stopped:")){
					msg("Retrying ("+(retry_attempt+1)+"):"+e);
					// Apply retry delay if configured
					long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000;
					if(prefs.getProperty("power_of_two_delay", "false").equals("true")){
						// power_of_two_delay passes the base delay and a zero-based attempt index
						// to set_power_of_two_delay.
						delay = set_power_of_two_delay(delay, retry_attempt - 1);
					}
					Thread.sleep(delay);
					Start.checkStatus(tracker, this);
				}else{
					throw e;
				}
			}
		}

		// Reached only after a successful attempt, because each failure either retries or throws.
		return true;
	}

	/**
	 * Works like unzip, except gzip data is decompressed first and folder times are not kept. A
	 * read error is not resumed mid-entry; the whole archive is retried.
	 */
	public boolean untar(VRL vrl, VRL vrl2, Properties item) throws Exception{
		int retries = Integer.parseInt(prefs.getProperty("retry", "0"))+1;
		int retry_attempt = 0;
		while(retry_attempt < retries){
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name",""));
			try{
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				setClientConfig(this.prefs, c, vrl);
				c.setupConfig(tempPrefs, item);
				if(c instanceof S3CrushClient){
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				}else{
					c.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
				}

				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name",""));
				try{
					setClientConfig(this.prefs, cOut, vrl2);
					if(cOut instanceof S3CrushClient){
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					}else{
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "UnzipTask");
					}
					cOut.makedirs(vrl2.getPath());
					String path1 = vrl2.getPath();
					String filename = Common.last(vrl.getPath());
					// The .gz is dropped so unzipFolder strips .tar next, e.g. logs.tar.gz gives
					// logs.tar and then logs.
					if(filename.toUpperCase().endsWith(".TAR.GZ")){
						filename = filename.substring(0, filename.lastIndexOf("."));
					}
					if(prefs.getProperty("unzip_in_folder").equals("true")){
						path1 = path1 + unzipFolder(filename) + "/";
					}
					Start.checkStatus(tracker, this);
					InputStream final_in = c.download(vrl.getPath(), 0, -1, true);
					// Any path ending in .gz, in any case, is passed through the gz decompressor
					// before tar parsing.
					if(vrl.getPath().toUpperCase().endsWith(".GZ")){
						final_in = DecompressTask.createDecompressor("gz", final_in, this);
					}
					TarArchiveInputStream tin = new TarArchiveInputStream(final_in);
					try{
						TarArchiveEntry entry;
						long cap = unzipCap();
						long archive_total = 0;
						while((entry=tin.getNextTarEntry())!=null){
							Start.checkStatus(tracker, this);
							String path2 = entry.getName();
							path2 = Common.url_decode(path2);
							path2 = path2.replace('\\', '/');
							path2 = path2.replace('\\', '/');

							path2 = Common.replace_str(path2, "..", "");
							path2 = Common.dots(path2);
							if(path2.startsWith("/"))
								path2 = path2.substring(1);

							if (entry.isDirectory()) {
								msg("Untarring item:"+path1+path2);
								cOut.makedirs(path1+path2);
								continue;
							}

							// per-file filtering with unzip_file_filter only applies
							// on v10 and later; older versions untar every entry.
							if(Common.V()>=10){
								String zip_file_filter = replace_vars_line(prefs.getProperty("unzip_file_filter", "*"), item, info);
								zip_file_filter = Common.url_decode(zip_file_filter);
								if(zip_file_filter.trim().equals(""))
									zip_file_filter = "*";
								if(!Common.do_search(zip_file_filter, Common.url_decode(vrl2.toString() + path2), false, 0)){
									continue;
								}
							}

							msg("Untarring item:"+path1+path2);

							cOut.makedirs(Common.all_but_last(path1+path2));
							byte b[] = new byte[32768];
							int bytes_read = 0;
							Start.checkStatus(tracker, this);
							OutputStream out = cOut.upload(path1+path2, 0, true, true);
							Properties newItem = (Properties)item.clone();
							String unzip_in_folder = "";
							if(prefs.getProperty("unzip_in_folder").equals("true")){
								unzip_in_folder = unzipFolder(filename)+"/";
							}
							VRL vrlNew = new VRL(vrl2.toString() + unzip_in_folder + path2);
							newItem.put("url", vrlNew.toString());
							newItem.put("protocol", vrlNew.getProtocol());
							newItem.put("name", Common.last(vrlNew.getPath()));
							newItem.put("the_file_name", Common.last(vrlNew.getPath()));
							String path3 = path2;
							if(!path3.startsWith("/")){
								path3 = "/" + path3;
							}
							newItem.put("path", path3);
							newItem.put("the_file_path", path3);
							lastItem = newItem;
							newItems.addElement(newItem);
							copyOverImportantKeys(newItem, cOut.getConfig("ssh_private_key_pass", ""));
							addStat(newItem, true);
							long totalBytes = 0;
							if(this.md5==null){
								this.md5 = Fips.checksum(System.getProperty("crushmft.hash_algorithm", "MD5"));
							}else{
								this.md5.reset();
							}
							// Reads stop at the size in the tar header; the buffer shrinks to the
							// remainder. For a 40000-byte entry, one read of 32768 leaves 7232,
							// and the buffer is reallocated to 7232.
							long max_bytes = entry.getSize();
							long total_bytes_read = 0;
							while(bytes_read>=0){
								Start.checkStatus(tracker, this);
								try{
									if(max_bytes - total_bytes_read <= 0){
										break;
									}
									if(b.length > (max_bytes - total_bytes_read)){
										b = new byte[(int)(max_bytes - total_bytes_read)];
									}
									bytes_read = tin.read(b);
									if(bytes_read > 0)
										total_bytes_read += bytes_read;
								}catch(Exception e){
									msg(e);
									try{ if(tin != null) tin.close(); }catch(Exception ez){msg(ez);}
									try{ if(c != null) c.close(); }catch(Exception ec){msg(ec);}
									// Both streams are closed, and the error goes to the retry
									// loop, which restarts the whole archive.
									throw e;
								}
								if(bytes_read>0){
									archive_total += bytes_read;
									if(cap > 0 && archive_total > cap){
										// zip-bomb guard: abort before writing
										// past the cap, and remove the partial
										// output.
										out.close();
										try{ cOut.delete(path1+path2); }catch(Exception ed){ msg(ed); }
										newItems.remove(newItem);
										throw new IOException("Unzip stopped: " + vrl.safe() + " extracts to more than " + (cap/1024/1024) + " MB (the server's unzip_max_mb).");
									}
									out.write(b, 0, bytes_read);
									this.md5.update(b, 0, bytes_read);
									totalBytes += bytes_read;
								}
							}
							newItem.put("size", "" + totalBytes);
							newItem.put("the_file_size", "" + totalBytes);
							out.close();
							if(!System.getProperty("crushmft.disable_mdtm_modifications", "true").equals("true")){
								cOut.mdtm(path1+path2, entry.getLastModifiedDate().getTime());
								newItem.put("modified", ""+entry.getLastModifiedDate().getTime());
							}else{
								newItem.put("modified", ""+System.currentTimeMillis());
							}
							// get md5
							String hash = new BigInteger(1, this.md5.digest()).toString(16).toLowerCase();
							while(hash.length()<32){
								hash = "0" + hash;
							}
							newItem.put("the_file_md5", hash);
							Start.checkStatus(tracker, this);
						}
					}catch(Exception e){
						msg(e);
						tin.close();
						throw e;
					}
					tin.close();
				}finally{
					if(cOut!=null){
						cOut.logout();
					}
				}

				if(prefs.getProperty("delete_zip", "").equals("true")){
					msg("Deleting:"+vrl.safe());
					c.delete(vrl.getPath());
				}else{
					newItems.addElement(item);
				}
				drainLog();
				Start.checkStatus(tracker, this);
				if(c!=null){
					c.logout();
				}
				break;
			}catch(Exception e){
				if(c!=null){
					c.logout();
				}
				retry_attempt++;
				Start.checkStatus(tracker, this);
				drainLog();
				if(retry_attempt < retries && !String.valueOf(e.getMessage()).startsWith("Unzip stopped:")){
					msg("Retrying ("+(retry_attempt+1)+"):"+e);
					// Apply retry delay if configured
					long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000;
					if(prefs.getProperty("power_of_two_delay", "false").equals("true")){
						delay = set_power_of_two_delay(delay, retry_attempt - 1);
					}
					Thread.sleep(delay);
					Start.checkStatus(tracker, this);
				}else{
					throw e;
				}
			}
		}

		return true;
	}

	/**
	 * Opens a new source client with the same settings and downloads the archive again from its
	 * start. It steps entry_count entries in, then discards skip_bytes of that entry's data. Any
	 * failure is logged and returns null, so the caller can try again.
	 */
	private ZipArchiveInputStream resume(VRL vrl, Properties conn_settings, Properties item, long entry_count, long skip_bytes){
		try{
			msg("Reconnect to: " + vrl.safe());
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name",""));
			setClientConfig(this.prefs, c, vrl);
			c.setupConfig(conn_settings, item);
			if(c instanceof S3CrushClient){
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			}else{
				c.login(vrl.getUsername(), vrl.getPassword(), "UnzipTask");
			}
			ZipArchiveInputStream zin = new ZipArchiveInputStream(c.download(vrl.getPath(), 0, -1, true), "UTF8", true, prefs.getProperty("allow_stored_entries_with_data_descriptor", "true").equals("true"));
			ArchiveEntry entry = null;
			for(int count=0;count<entry_count;count++){
				if((entry=zin.getNextEntry())==null){
					break;
				}
			}
			msg("Resume entry: " + entry.getName());
			zin.skip(skip_bytes);
			return zin;
		}catch(Exception e){
			msg(e);
		}
		return null;
	}


}
