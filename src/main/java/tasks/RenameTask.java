/*
 * Renames each item that matches the source filter to a target built from the newName preference,
 * using a client picked by the item's URL. run walks the items in order and reuses one client
 * while protocol, user, password, host and port stay the same. It logs that client out when the
 * root changes and again at the end. Renamed directories are remembered in parentItems, so later
 * items under them get their url rewritten instead of being renamed again. Renamed items go out
 * with their new url and name, failed ones go out unchanged, and any failure makes run record an
 * error after the loop.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class RenameTask extends Task
	{
	public RenameTask(Properties prefs, Vector items, Properties info, Vector threads)
		{
		super(prefs, items, info, threads);
		}

	/**
	 * Only a task that renames every matching item (process_first false) reports itself resumable,
	 * and run starts progress tracking only in that case.
	 */
	public boolean resumable()
		{
		return prefs.getProperty("process_first", "false").equals("false");
		}

	public void run()
		{
		try
			{
			// Holds renamed directory items; their url (old location) and url2 (new location) let
			// later children be rewritten by prefix.
			Vector parentItems = new Vector();
			if(this.resumable())
				startProgress();
			int processed = 0;
			boolean ok_overall = true;
			GenericClient c = null;
			String last_root = "";
			try
				{
				for(int x = 0; x < items.size(); x++)
					{
					Start.checkStatus(tracker, this);
					// Items finished in an earlier run are skipped. A finished directory rename
					// (has url2, type DIR from the_file_type, then type, else FILE) is still put
					// back into parentItems so its children are rewritten; finished files are
					// ignored.
					if(finishedBefore(1, x))
						{
						Properties done_item = (Properties) items.elementAt(x);
						if(done_item.containsKey("url2") && !done_item.getProperty("the_file_type", done_item.getProperty("type", "FILE")).equalsIgnoreCase("DIR"))
							;// do nothing
						else if(done_item.containsKey("url2"))
							parentItems.addElement(done_item);
						continue;
						}
					// beginItem is paired with endItem in the finally block, so every item that
					// got this far is closed even when it throws.
					beginItem();
					try
						{
						Properties item = (Properties) items.elementAt(x);
						lastItem = item;
						String urlStr = item.getProperty("url");
						VRL vrl = new VRL(urlStr);
	
						// An item is renamed only if its decoded url matches the decoded,
						// variable-expanded sourceFilter. With process_first on, only the first
						// match is renamed, and later matches pass through as successes.
						if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(urlStr), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false")))
							{
							processed++;
							Start.checkStatus(tracker, this);
							Properties tempPrefs = GenericClient.copyConnectionItems(item);
	
							// {item_num} is the 1-based position in items, so the third item gets
							// 3.
							String urlStr2 = Common.replace_str(prefs.getProperty("newName"), "{item_num}", "" + (x + 1));
							
							// try already decoded
							urlStr2 = replace_vars_path(urlStr2, item, info);
							
							// A result with no colon is treated as a bare name: it is url-encoded,
							// then prefixed with Common.all_but_last of the source url so it is
							// resolved against the source.
							if(urlStr2.indexOf(":") < 0)
								{
								// try encoded
								urlStr2 = Common.url_encode(urlStr2);
								}
							
							if(urlStr2.indexOf(":") < 0)
								urlStr2 = Common.all_but_last(urlStr) + urlStr2;
							
							urlStr2 = Common.dots(urlStr2); // protect against ../../ and ./
							
							if(urlStr2.indexOf(":////") < 0)
								{
								urlStr2 = Common.replace_str(urlStr2, "\\", "/");
								urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
								urlStr2 = Common.replace_str(urlStr2, "//", "/");
								urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
								}
							if(urlStr2.startsWith("/"))
								urlStr2 = "file:/" + urlStr2;
	
							if(urlStr2.toLowerCase().startsWith("file:/") && !urlStr2.toLowerCase().startsWith("file://"))
								urlStr2 = "file://" + urlStr2.substring("file:/".length());
							VRL vrl2 = new VRL(urlStr2);
							// Credentials are part of the root, so the same host under another
							// user also gets a fresh client and login.
							String new_root = vrl.getProtocol() + ":" + vrl.getUsername() + ":" + vrl.getPassword() + ":" + vrl.getHost() + ":" + vrl.getPort();
							if(c == null || !last_root.equals(new_root))
								{
								if(c != null)
									c.logout();
								drainLog();
								c = Common.getClientReplication(vrl.toString(), "QualaLor7", this.clientLogIn, prefs.getProperty("name", ""));
							
								setClientConfig(prefs, c, vrl);
								c.setupConfig(tempPrefs, item);
								// An S3CrushClient gets Common.all_but_last of the source path as
								// its third login argument; any other client gets the literal
								// RenameTask.
								if(c instanceof S3CrushClient)
									c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
								else
									c.login(vrl.getUsername(), vrl.getPassword(), "RenameTask");
								
						
								last_root = new_root;
								}
							
							drainLog();
							boolean ok = false;
							boolean parentRenamed = false;
							int retry = 0;
							try
								{
								// retry counts extra attempts, because the loop below runs retry+1
								// times: the default 0 gives one try, 2 gives three. An unparsable
								// value stays 0.
								retry = Integer.parseInt(prefs.getProperty("retry", "0"));
								}
							catch(Exception e)
								{
								}
	
							// With skipSubitems on (the default), an item under an already renamed
							// directory has that prefix swapped from url to url2 and counts as
							// renamed. No server call is made and the retry loop is skipped.
							if(prefs.getProperty("skipSubitems", "true").equals("true"))
								{
								for(int xx = 0; xx < parentItems.size(); xx++)
									{
									Properties pitem = (Properties) parentItems.elementAt(xx);
									if(item.getProperty("url").startsWith(pitem.getProperty("url")))
										{
										item.put("url", Common.replace_str(item.getProperty("url"), pitem.getProperty("url"), pitem.getProperty("url2")));
										ok = true;
										parentRenamed = true;
										}
									}
								}
	
							while(retry-- >= 0 && !ok)
								{
								String url_old = item.getProperty("url");
								String name_old = item.getProperty("the_file_name");
								
								Start.checkStatus(tracker, this);
								msg("renaming " + vrl.safe() + " to " + vrl2.safe());
								// With overwrite on and a different target, an existing FILE at
								// the target is deleted first; a directory there is left alone.
								if(prefs.getProperty("overwrite", "false").equals("true") && !vrl2.getPath().equals(vrl.getPath()))
									{
									Properties del_stat = c.stat(vrl2.getPath());
									if(del_stat != null && del_stat.getProperty("type").equalsIgnoreCase("FILE"))
										c.delete(vrl2.getPath());
									}
								
								drainLog();
								
								// Identical source and target paths count as success without
								// calling rename.
								if (vrl.getPath().equals(vrl2.getPath())) {
									ok = true;
								} else ok = c.rename(vrl.getPath(), vrl2.getPath(), prefs.getProperty("overwrite", "false").equals("true"));
								if(ok)
									{
									// touch stamps the target with the current time and copies
									// that time into the item's modified value.
									if(prefs.getProperty("touch", "false").equals("true"))
										{
										long new_time = System.currentTimeMillis();
										c.mdtm(vrl2.getPath(), new_time);
										item.put("modified", "" + new_time);
										}
									}
								drainLog();
	
								// A rename reported as failed still counts as done when the source
								// no longer exists and the target does.
								if(!ok && c.stat(vrl.getPath()) == null && c.stat(vrl2.getPath()) != null)
									ok = true;
	
								// Waits one second only when another attempt remains.
								if(!ok && retry >= 0)
									{
									msg("rename failed, trying again..." + vrl2.safe());
									Thread.sleep(1000);
									}
	
								if(ok)
									{
									// The preview file path comes from the bridge's
									// getPreviewPath, called by reflection. That file is renamed
									// to the new name in its own folder and keeps its old
									// modification time. A failed file rename throws and ends the
									// whole run; an empty path or one starting with Error: is only
									// logged.
									if(prefs.getProperty("update_keywords", "false").equals("true"))
										{
										String preview_path="";
										try
										{
											if (task_bridge!=null)
												preview_path=""+task_bridge.getClass().getDeclaredMethod("getPreviewPath", Properties.class)
												.invoke(task_bridge, item);
											
										}
										catch(Exception e)
										{
											msg(e);
										}
										if(!preview_path.equals("") && !preview_path.startsWith("Error: "))
											{
											long mdtm = new File_U(preview_path).lastModified();
											
											boolean rename_ok = new File_U(preview_path).renameTo(new File_U(Common.all_but_last(preview_path) + vrl2.getName() ));
											if(!rename_ok)
												throw new Exception("Could not reanme keyword! Path source: "+preview_path+" dest : "+Common.all_but_last(preview_path) + vrl2.getName());
											else
												new File_U(Common.all_but_last(preview_path) + vrl2.getName()).setLastModified(mdtm);
											}
										else
											{
											msg("Could not found keyword path! Path=" + vrl.getPath() + " Preview path : " + preview_path);
											}
										}
									item.put("url_old", url_old);
									item.put("name_old", name_old);
									item.put("the_file_name_old", name_old);
									}
								}
							Start.checkStatus(tracker, this);
							if(ok)
								{
								// The output item is a copy, while the original keeps url2 so that
								// a renamed directory can act as a parent. An item moved with its
								// parent keeps its rewritten url in the copy.
								Properties newItem = (Properties) item.clone();
								if(!parentRenamed)
									{
									if(item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR"))
										{
										parentItems.addElement(item);
										}
									item.put("url2", vrl2.toString());
										newItem.put("url", vrl2.toString());
										newItem.put("name", Common.last(vrl2.toString()));
										newItem.put("the_file_name", newItem.getProperty("name"));
										if(newItem.containsKey("path"))
											newItem.put("the_file_path", newItem.getProperty("path"));
									}
	
								addOut(newItem);
								addStat(newItem, true);
								}
							else
								{
								// On failure, the target is checked only to give a clearer log
								// message.
								if(c.stat(vrl2.getPath()) != null)
									msg("Item already exists, so rename failed..." + vrl2.safe()) ;
								}
							drainLog();
							log(ok, "" + ok, item);
							if(!ok)
								{
								addOut(item);
								addStat(item, false);
								ok_overall = false;
								}
							}
						else
							{
							addOut(item);
							addStat(item, true);
							}
						}
					finally
						{
						endItem(1, x);
						}
					}
				}
			finally
				{
				if(c != null)
					c.logout();
				drainLog();
				}
			// One failed item fails the task, but only after all items have been attempted.
			if(!ok_overall)
				throw new Exception("Rename failed after " + prefs.getProperty("retry", "1") + " attempts.");
			}
		catch(Exception e)
			{
			// The item being worked on is added to newItems if missing, so an error does not drop
			// it from the output.
			error = e;
			msg(e);
			log(false, e.toString(), null);
			drainLog(true);
			if(!inList(newItems, lastItem))
				newItems.addElement(lastItem);
			}
		}
	}
