/*
 * Packs a filtered subset of the task's items into one ZIP, 7z or TAR (optionally gzipped)
 * archive, or into one archive per item, using the platform's client connections; it can instead
 * run an external zip command. run matches items against sourceFilter and passes every item
 * through to newItems. It records the newItems positions of the matches in a BitSet and narrows
 * root_dir to a folder that prefixes all their parent paths. The three writer methods share one
 * loop: resolve the output path from an item, log in one output client, open the archive stream on
 * first need, then stream each source through a pooled or fresh input client. Each writer appends
 * an item describing the archive to newItems. When delete_original is set, deleteOriginals removes
 * the sources only after their archive is closed. entryName turns every entry name into a relative
 * path.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.items.ItemList;
import com.branevik.utils.compress.archivers.sevenz.SevenZArchiveEntry;
import com.branevik.utils.compress.archivers.sevenz.SevenZMethod;
import com.branevik.utils.compress.archivers.sevenz.SevenZOutputFile;
import com.branevik.utils.compress.archivers.tar.TarArchiveEntry;
import com.branevik.utils.compress.archivers.tar.TarArchiveOutputStream;
import com.branevik.utils.compress.archivers.zip.Zip64Mode;
import com.branevik.utils.compress.archivers.zip.ZipArchiveEntry;
import com.branevik.utils.compress.archivers.zip.ZipArchiveOutputStream;
import com.branevik.utils.compress.compressors.CompressorStreamFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipException;

/**
 * Works on the inherited prefs, items, info, newItems, pools and tracker; run treats items as
 * input and newItems as the output list the task hands on.
 */
public class ZipTask extends Task{
    /**
     * Passes all four collections unchanged to the Task constructor.
     */
    public ZipTask(Properties prefs,Vector items,Properties info,Vector threads){
        super(prefs,items,info,threads);
    }

    /**
     * Runs the whole job on the calling thread and always returns null; results and any error are
     * left in newItems and error.
     */
    public Task go(){
        // Files or folders to zip are in 'items'.
        // Compressed results can replace the original items.
        run();
        return null;
    }

    @Override
    public void run(){
        // Any exception from filtering, archiving or the external command ends up in the single
        // catch below, which keeps the item in progress in the output.
        try{
            Vector<Properties> foundFiles=newList();
            StringBuilder foundFilesStr = new StringBuilder();
            // Upper bound for the item names kept for the progress message: the positive spill of
            // the ItemList's space(), otherwise Integer.MAX_VALUE.
            final int name_limit = ((this.newItems instanceof ItemList) && ((ItemList)this.newItems).space()!=null && ((ItemList)this.newItems).space().spill>0) ? ((ItemList)this.newItems).space().spill : Integer.MAX_VALUE;
            // Bit n set means newItems element n is a matched source, so delete_original can drop
            // those items by position instead of comparing Properties.
            BitSet found_pos = new BitSet();
            // Narrowed to a folder that prefixes the parent path of every matched item; the
            // writers strip it from entry names.
            String root_dir =null;
            int processed=0;
            // Status is checked before each item so a stop takes effect between items.
            for(int x=0;x<items.size();x++){
                Start.checkStatus(tracker, this);
                Properties item=(Properties)items.elementAt(x);
                lastItem=item; // for error recovery purposes
                String url=item.getProperty("url");
                // Only items whose decoded url matches the decoded sourceFilter (after variable
                // replacement for this item) become archive candidates; the rest still pass
                // through to newItems below.
                if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"),item,info)),Common.url_decode(url),false,0)){ // filter the file list
                    // With process_first set to "true", only the first match is taken and later
                    // matches just pass through. Any other value takes every match.
                    if(processed==0 || prefs.getProperty("process_first","false").equals("false")){
                        processed++;
                        Start.checkStatus(tracker, this);
                        // Parent folder of the item's path; the first match seeds root_dir.
                        String path=Common.all_but_last(new VRL(url).getPath());
                        if(root_dir==null)
                            root_dir=path;
                        else{
                            // Drops segments from root_dir with all_but_last until it prefixes
                            // this item's parent path, so root_dir ends as a shared ancestor of
                            // all matches.
                            while(!(path.startsWith(root_dir)))
                                root_dir=Common.all_but_last(root_dir);
                        }
                        // record possible items to zip
                        foundFiles.addElement(item);
                        // Names are collected while the count is at most max(name_limit, 100).
                        // With a spill of 50, names still go up to item 100; with 500, up to item
                        // 500.
                        if(foundFiles.size() <= name_limit || foundFiles.size() <= 100)
                            foundFilesStr.append(item.getProperty("name", "")).append(",");
                        // Set before the addElement below, so the bit index equals the position
                        // this item is about to take in newItems.
                        found_pos.set(newItems.size());
                    }
                }
                // Every item, matched or not, is copied to the output list in its original order.
                newItems.addElement(item);
            }

            // With no match, newItems ends as a plain copy of items and no archive is made.
            if(foundFiles.size()>0){
                // we've filtered out the source files, now construct the destination path
                Properties zipitem=foundFiles.elementAt(0);
                // Cloned so the renaming done in the external branch leaves the first matched
                // item, which is also in newItems, unchanged.
                zipitem=(Properties)zipitem.clone();
                zipitem.put("type", "FILE");

                Start.checkStatus(tracker, this);  // done just b4 created in case of user stop, no filename to cleanup

                // Above the limit, the message gives the total and at most 64 * 100 = 6400
                // characters of the collected names.
                if(foundFiles.size() > name_limit)
                    msg("Zipping " + foundFiles.size() + " items, the first: " + foundFilesStr.substring(0,Math.min(foundFilesStr.length(), 64 * 100)));
                else
                    msg("Zipping " + foundFilesStr);
                // The writer is chosen from the upper-cased filePath suffix: ".7Z" goes to zip_7z,
                // ".TAR" or ".TAR.GZ" goes to zip_tar, and anything else, such as ".zip", goes to
                // zip. Each writer adds its own archive item to newItems.
                if(prefs.getProperty("internal_zip","").equals("true")){
                    Start.checkStatus(tracker, this);
                    // zip file internally, using our ZIP library classes
                    if(prefs.getProperty("filePath").toUpperCase().endsWith(".7Z"))
                        zip_7z(root_dir, foundFiles);
                    else if (prefs.getProperty("filePath").toUpperCase().endsWith(".TAR") || prefs.getProperty("filePath").toUpperCase().endsWith(".TAR.GZ"))
                        zip_tar(root_dir, foundFiles);
                    else
                        zip(root_dir, foundFiles);
                }
                else if(prefs.getProperty("external_zip","").equals("true")){
                    // Setting this JVM system property to "false" turns off the external command
                    // path; when it is unset the default "true" allows it.
                    if(System.getProperty("crushmft.security.exec", "true").equals("false")) throw new Exception("BRANEVIK RESTRICTED MODE BLOCKS EXECUTE.");
                    // zip file using external OS command
                    String filePath=replace_vars_path(prefs.getProperty("filePath"),foundFiles.elementAt(0), info);
                    Start.checkStatus(tracker, this);
                    // Argument layout is zip, archive path, -r, then one path per source; with two
                    // sources the array has 5 slots: {"zip", path, "-r", p1, p2}.
                    int offset=3;
                    String[] itemsStr=new String[foundFiles.size()+offset];
                    itemsStr[0]="zip";
                    itemsStr[1] = Common.sanitizeDOSExec(filePath);
                    itemsStr[2]="-r";
                    for(int x=0;x<foundFiles.size();x++){
                        VRL u=new VRL(foundFiles.elementAt(x).getProperty("url"));
                        // Only the path part of each source url is passed, so the command works on
                        // local file system paths.
                        itemsStr[x+offset] = u.getPath();
                    }
                    Start.checkStatus(tracker, this);
                    // exec with a String array starts the program directly, with each element as
                    // one argument and no shell word splitting.
                    Process proc=Runtime.getRuntime().exec(itemsStr);
                    StringBuffer errors = new StringBuffer();
                    // Reads a process stream line by line on a worker thread, appends each line
                    // plus CRLF to the given buffer and echoes it through msg. Read errors end the
                    // loop quietly.
                    class Discarder implements Runnable{
                        InputStream in=null;
                        StringBuffer results;
                        public Discarder(InputStream in,StringBuffer results){
                            this.in=in;
                            this.results=results;
                        }

                        @Override
                        public void run(){
                            java.io.BufferedReader proc_in=new java.io.BufferedReader(new java.io.InputStreamReader(in));
                            String data="";
                            try{
                                while((data=proc_in.readLine())!=null){
                                    results.append(data+"\r\n");
                                    msg(data);
                                }
                                proc_in.close();
                            }
                            catch(Exception e){}
                        }
                    };
                    // Stdout and stderr are drained on separate workers so the child cannot stall
                    // on a full pipe while waitFor blocks. Stdout goes to a throwaway buffer;
                    // stderr is kept for the failure message.
                    Worker.startWorker(new Discarder(proc.getInputStream(),new StringBuffer()));
                    Worker.startWorker(new Discarder(proc.getErrorStream(),errors));
                    Start.checkStatus(tracker, this);
                    // Any non-zero exit code becomes an exception carrying the stderr text
                    // gathered so far, which the catch below logs.
                    int exitCode=proc.waitFor();
                    if(exitCode!=0)
                        throw new Exception("zip exited with code "+exitCode+": "+errors);

                    addStat(zipitem, true);

                    // The clone of the first match is renamed to describe the archive itself,
                    // taking name, path and url from the resolved filePath.
                    zipitem.put("name",Common.last(filePath));
                    zipitem.put("the_file_name",Common.last(filePath));
                    zipitem.put("the_file_path",filePath);
                    zipitem.put("url",new com.branevik.client.VRL(filePath).toString());
                    zipitem.put("type", "FILE");

                    // exclude_zip_file "true" keeps the archive out of the output list while the
                    // sources stay in it.
                    if(prefs.getProperty("exclude_zip_file", "false").equals("false"))
                        newItems.add(zipitem);
                }
                // Reached after either branch succeeds, and also when neither internal_zip nor
                // external_zip is "true".
                log(true,"true",foundFiles);

                // This only removes matched items from the output list. The files themselves are
                // deleted by the internal writers through deleteOriginals; the external branch
                // deletes no files.
                if(prefs.getProperty("delete_original", "false").equals("true")){
                    // Rebuilds the list keeping unflagged positions: with A, B, C where only B
                    // matched, found_pos is {1} and kept becomes A, C.
                    Vector kept = newList();
                    for(int x = 0; x < newItems.size(); x++)
                        if (!found_pos.get(x))  kept.addElement(newItems.elementAt(x));
                    newItems = kept;
                }
            }
        }
        catch(Exception e){
            // Flushes pending log output, records the exception in error and logs the failure
            // before fixing up the output list.
            drainLog(true);
            error=e;
            msg(e);
            log(false,e.toString(),null);
            // The item being processed when the failure hit is put back into the output when
            // inList reports it missing, so a failed run does not drop it.
            if(!inList(newItems,lastItem))
                newItems.addElement(lastItem);
        }
    }

    /**
     * Writes a ZIP through the output client's upload stream and returns true, or throws after
     * recording the exception in error. Input clients for non-FILE sources are pooled by poolKey
     * and reused across items.
     */
    public boolean zip(String root_dir,Vector zipFiles) throws Exception {
        // Normalises root_dir to forward slashes with exactly one trailing slash: "/data/in"
        // becomes "/data/in/", and "/data/in/" becomes "/data/in//" and is then trimmed back to
        // "/data/in/".
        root_dir=root_dir.replace('\\','/')+"/";

        if(root_dir.endsWith("//")){
            root_dir=root_dir.substring(0,root_dir.length()-1);
        }

        // One output client serves the whole call and is logged out in the finally block, whatever
        // happens.
        GenericClient cOut = null;

        try{
            Start.checkStatus(tracker, this);

            ZipArchiveOutputStream zout=null;
            Vector originals=newList();
            VRL vrl=null;
            String outputPath = null;

            for(int xx=0;xx<zipFiles.size();xx++){
                Start.checkStatus(tracker, this);

                Properties item=(Properties)zipFiles.elementAt(xx);
                Properties zipitem=(Properties)item.clone();
                zipitem.put("type", "FILE");

                lastItem=item; // for error recovery purposes

                // The output path is resolved with the variables of the current item. It is
                // resolved again after vrl is reset in single_file_zip mode, so each archive's
                // name can come from its own item.
                if(vrl==null){
                    outputPath=replace_vars_path(prefs.getProperty("filePath"),item,info);

                    vrl=new VRL(outputPath);
                }

                if (cOut==null) {
                    // The S3 client class logs in with the parent folder of the target path as its
                    // third argument; every other client gets "ZipTask".
                    cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name",""));
                    setClientConfig(prefs, cOut, vrl);
                    if (cOut instanceof S3CrushClient)
                        cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
                    else
                        cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
                }

                // The stream is opened lazily on the first item of each archive. A null stat means
                // the target does not exist yet and is accepted; an existing non-FILE target, such
                // as a folder, is refused.
                if(zout==null){
                    Properties output=cOut.stat(vrl.getPath());

                    if(output!=null && !output.getProperty("type").equalsIgnoreCase("FILE")){
                        throw new Exception("Zip output path must contains a filename at the end! Output path : "+outputPath);
                    }
                    // The upload starts at offset 0. Level 9 is the strongest deflate setting;
                    // Zip64 is forced only when zip64 is "true" and otherwise left to the library
                    // default.
                    zout=new ZipArchiveOutputStream(cOut.upload(vrl.getPath(), 0L, true, true));
                    zout.setLevel(9);
                    if(prefs.getProperty("zip64","false").equals("true"))
                        zout.setUseZip64(Zip64Mode.Always);
                }
                VRL vrl2=new VRL(item.getProperty("url"));
                try{
                    // A url path ending in "/" marks a folder, which gets a directory entry with
                    // no data.
                    if(vrl2.getPath().endsWith("/")){
                        // add folder entry
                        String itemName=vrl2.getPath().substring(root_dir.length()-1).replace('\\','/');
                        if(!itemName.endsWith("/"))itemName=itemName+"/";
                        if(itemName.startsWith("/"))itemName=itemName.substring(1);
                        itemName = entryName(itemName);
                        msg("Creating folder:"+itemName);
                        //TODO: add modified date for folder?
                        zout.putArchiveEntry(new ZipArchiveEntry(itemName));
                    }
                    else{
                        Start.checkStatus(tracker, this);
                        // Cutting at root_dir.length()-1 keeps root_dir's trailing slash as a
                        // leading slash that is stripped next: with root "/data/in/",
                        // "/data/in/sub/a.txt" becomes "/sub/a.txt" and then "sub/a.txt".
                        String itemName=vrl2.getPath().substring(root_dir.length()-1).replace('\\','/');
                        // For file entries, everything up to and including the first ':' is
                        // dropped and the rest trimmed, so "C:/x/y.txt" becomes "/x/y.txt" and
                        // then "x/y.txt".
                        if(itemName.indexOf(":")>=0)
                            itemName=itemName.substring(itemName.indexOf(":")+1).trim();
                        if(itemName.startsWith("/"))itemName=itemName.substring(1);
                        itemName = entryName(itemName);
                        msg("Adding file zip entry:"+itemName);

                        ZipArchiveEntry zae=new ZipArchiveEntry(itemName);

                        // The entry time is the item's "modified" value in epoch milliseconds when
                        // present and not "0", otherwise the current time. A non-numeric value
                        // throws here and fails the item through the catch below.
                        long modified = System.currentTimeMillis();
                        if(!item.getProperty("modified","0").equals("0"))
                            modified=Long.parseLong(item.getProperty("modified", "" + modified));
                        try {zae.setTime(modified);}
                        catch(Exception e) {msg(e);}

                        zout.putArchiveEntry(zae);
                        // Decides whether the finally block logs c out; pooled clients stay logged
                        // in for later items and for deleteOriginals.
                        boolean pooled=false;

                        GenericClient c = null;
                        Vector pool_src = null;
                        // One pool list per poolKey, created on first use. Only element 0 is ever
                        // reused, so each key holds at most one pooled client.
                        String base_url = poolKey(vrl2, prefs, item);
                        pool_src = (Vector)pools.get(base_url);
                        if (pool_src == null) {
                            pool_src = new Vector();
                            pools.put(base_url, pool_src);
                        }

                        // FILE sources always get a fresh, unpooled client. Other protocols create
                        // and pool a client the first time a key is seen, then reuse it.
                        try{
                            // get an index to a pooled connection?
                            if (vrl2.getProtocol().toUpperCase().equals("FILE") ||  pool_src.size() == 0) {
                                // none in use yet, create new one
                                c=Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name",""));
                                Properties tempPrefs = GenericClient.copyConnectionItems(item);
                                setClientConfig(prefs, c, vrl2);
                                c.setupConfig(tempPrefs, item);
                                if (c instanceof S3CrushClient)
                                    c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
                                else
                                    c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");
                                if (!vrl2.getProtocol().toUpperCase().equals("FILE")) {
                                    pooled=true;
                                    pool_src.add(c);
                                }
                            } else {
                                // has an existing connection, use it
                                c = (GenericClient)pool_src.get(0);
                                pooled=true;
                            }

                            // Copies in 65535-byte chunks until read returns -1, checking status
                            // on each chunk; a read of 0 writes nothing and loops again.
                            InputStream in=c.download(vrl2.getPath(),0,-1,true);
                            try{
                            byte b[]=new byte[65535];
                            int bytesRead=0;
                            // process the file
                            while(bytesRead>=0){
                                Start.checkStatus(tracker, this);
                                bytesRead=in.read(b);
                                if(bytesRead>0){
                                    zout.write(b,0,bytesRead);
                                }
                            }
                            }
                            finally{
                                in.close();
                            }

                            // A source is queued for deletion only after all of its bytes have
                            // reached the archive.
                            if(prefs.getProperty("delete_original","false").equals("true")){
                                // prep to remove original
                                originals.addElement(item);
                            }
                        }
                        catch (Exception e) {
                            // Only the cause's toString text is carried into the new exception;
                            // the cause itself is logged through msg first.
                            Exception e1 = new Exception("Zip task: error on access file : " + e.toString());
                            msg(e);
                            throw e1;
                        } finally {
                            if (!pooled && c != null) {
                                c.logout();
                            }
                        }
                    }

                    // Closes the entry for both the folder and the file branch before the next
                    // item.
                    zout.closeArchiveEntry();
                }
                catch(ZipException e){
                    // A ZipException whose text contains "duplicate" is ignored: that item is
                    // skipped and the stream stays open for the next one. Any other ZipException
                    // closes the stream and is rethrown.
                    if(e.toString().toLowerCase().indexOf("duplicate")<0){
                        zout.close();
                        throw e;
                    }
                }
                catch(Exception e){
                    try{ zout.close(); } catch(Exception e2){ msg(e2); }
                    throw e;
                }
                Start.checkStatus(tracker, this);
                drainLog();

                // for every 'chunk' zip the target out now and cleanup the original files
                if(prefs.getProperty("single_file_zip", "false").equals("true")) {
                    // With single_file_zip "true", every item becomes its own finished archive.
                    // Resetting zout and vrl afterwards forces a new path and stream for the next
                    // item.
                    addStat(zipitem, true);
                    zipitem.put("name",Common.last(outputPath));
                    zipitem.put("the_file_name",Common.last(outputPath));
                    zipitem.put("the_file_path",outputPath);
                    zipitem.put("url", new com.branevik.client.VRL(outputPath).toString());
                    // This stores a key named "zipitem"; "type" was already set to "FILE" when
                    // zipitem was cloned.
                    zipitem.put("zipitem", "FILE");
                    copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass",""));
                    if(prefs.getProperty("exclude_zip_file","false").equals("false"))
                        newItems.add(zipitem);

                    // The archive is completed and closed before its sources are deleted, so no
                    // source is removed before it has been written.
                    zout.finish();
                    zout.flush();
                    zout.close();
                    zout = null;
                    vrl = null;
                    cOut.close();
                    // deleteOriginals empties originals, so each archive deletes only its own
                    // sources.
                    deleteOriginals(originals);
                }
            }
            // zips are done, finish the single archive
            if(prefs.getProperty("single_file_zip", "false").equals("false")) {
                // In one-archive mode the archive item is a renamed clone of lastItem, the last
                // source processed, and the whole archive is finished only after the loop.
                addStat(lastItem, true);
                if(prefs.getProperty("exclude_zip_file","false").equals("false")){
                    Properties zipitem=(Properties)lastItem.clone();
                    zipitem.put("name",Common.last(outputPath));
                    zipitem.put("the_file_name",Common.last(outputPath));
                    zipitem.put("the_file_path",outputPath);
                    zipitem.put("url", new com.branevik.client.VRL(outputPath).toString());
                    zipitem.put("type", "FILE");
                    copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass",""));
                    newItems.add(zipitem);
                }
                zout.finish();
                zout.flush();
                zout.close();
                zout = null;
                vrl = null;
                cOut.close();
                deleteOriginals(originals);
            }

        }
        catch(Exception e){
            msg(e);
            error=e;
            throw e;
        } finally  {
            if (cOut != null)
                cOut.logout();
        }

        // Reached only on success, since every catch above rethrows.
        drainLog();
        return true;
    }

    /**
     * Same flow as zip but writes a 7z file with LZMA2 compression straight to a local File,
     * without an upload stream. Both target and sources must use the FILE protocol, and each
     * source uses a fresh client that is always logged out.
     */
    public boolean zip_7z(String root_dir,Vector zipFiles) throws Exception {
        root_dir=root_dir.replace('\\','/')+"/";

        if(root_dir.endsWith("//")){
            root_dir=root_dir.substring(0,root_dir.length()-1);
        }

        GenericClient cOut = null;

        try{
            Start.checkStatus(tracker, this);

            SevenZOutputFile zout=null;
            Vector originals=newList();
            VRL vrl=null;
            String outputPath = null;

            for(int xx=0;xx<zipFiles.size();xx++){
                Start.checkStatus(tracker, this);

                Properties item=(Properties)zipFiles.elementAt(xx);
                Properties zipitem=(Properties)item.clone();
                zipitem.put("type", "FILE");

                lastItem=item; // for error recovery purposes

                if(vrl==null){
                    outputPath=replace_vars_path(prefs.getProperty("filePath"),item,info);

                    vrl=new VRL(outputPath);
                }

                if (cOut==null) {
                    cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name",""));
                    setClientConfig(prefs, cOut, vrl);
                    if (cOut instanceof S3CrushClient)
                        cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
                    else
                        cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
                }

                if(zout==null){
                    Properties output=cOut.stat(vrl.getPath());

                    if(output!=null && !output.getProperty("type").equalsIgnoreCase("FILE")){
                        throw new Exception("7Zip output path must contains a filename at the end! Output path : "+outputPath);
                    }
                    // Checked after the stat, so a non-FILE target that exists as a folder fails
                    // with the filename message instead.
                    if (!vrl.getProtocol().equalsIgnoreCase("FILE"))
                        throw new Exception("7Zip output path must be a local FILE location! Network protocols are not supported: " + vrl.getProtocol());
                    // Opened from the VRL path as a local File; the output client here is used
                    // only for stat, login and logout.
                    zout=new SevenZOutputFile(new File(vrl.getPath()));
                    zout.setContentCompression(SevenZMethod.LZMA2);
                }
                VRL vrl2=new VRL(item.getProperty("url"));
                if (!vrl2.getProtocol().equalsIgnoreCase("FILE"))
                    throw new Exception("7Zip source files must be a local FILE location! Network protocols are not supported: " + vrl2.getProtocol());
                try{
                    if(vrl2.getPath().endsWith("/")){
                        // add folder entry
                        String itemName=vrl2.getPath().substring(root_dir.length()-1).replace('\\','/');
                        if(!itemName.endsWith("/"))itemName=itemName+"/";
                        if(itemName.startsWith("/"))itemName=itemName.substring(1);
                        itemName = entryName(itemName);
                        msg("Creating folder:"+itemName);
                        //TODO: add modified date for folder?
                        zout.putArchiveEntry(zout.createArchiveEntry(new File(vrl2.getPath()), itemName));
                    }
                    else{
                        Start.checkStatus(tracker, this);
                        String itemName=vrl2.getPath().substring(root_dir.length()-1).replace('\\','/');
                        if(itemName.indexOf(":")>=0)
                            itemName=itemName.substring(itemName.indexOf(":")+1).trim();
                        if(itemName.startsWith("/"))itemName=itemName.substring(1);
                        itemName = entryName(itemName);
                        msg("Adding file zip entry:"+itemName);

                        // The entry is built from the file on disk, then its modified time is
                        // overridden from the item as in zip.
                        SevenZArchiveEntry zae = zout.createArchiveEntry(new File(vrl2.getPath()), itemName);

                        long modified = System.currentTimeMillis();
                        if(!item.getProperty("modified","0").equals("0"))
                            modified=Long.parseLong(item.getProperty("modified", "" + modified));
                        try {zae.setLastModifiedTime(modified);}
                        catch(Exception e) {msg(e);}

                        zout.putArchiveEntry(zae);

                        // No pooling here: every source opens its own client, which the finally
                        // below logs out.
                        GenericClient c = Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name",""));

                        try{
                            // get new connection
                            Properties tempPrefs = GenericClient.copyConnectionItems(item);
                            setClientConfig(prefs, c, vrl2);
                            c.setupConfig(tempPrefs, item);
                            if (cOut instanceof S3CrushClient)
                                c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
                            else
                                c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");

                            InputStream in=c.download(vrl2.getPath(),0,-1,true);
                            try{
                            byte b[]=new byte[65535];
                            int bytesRead=0;
                            // process the file
                            while(bytesRead>=0){
                                Start.checkStatus(tracker, this);
                                bytesRead=in.read(b);
                                if(bytesRead>0){
                                    zout.write(b,0,bytesRead);
                                }
                            }
                            }
                            finally{
                                in.close();
                            }

                            if(prefs.getProperty("delete_original","false").equals("true")){
                                // prep to remove original
                                originals.addElement(item);
                            }
                        }
                        catch (Exception e) {
                            Exception e1 = new Exception("Zip task: error on access file : " + e.toString());
                            msg(e);
                            throw e1;
                        } finally {
                            c.logout();
                        }
                    }

                    zout.closeArchiveEntry();
                }
                catch(ZipException e){
                    if(e.toString().toLowerCase().indexOf("duplicate")<0){
                        zout.close();
                        throw e;
                    }
                }
                catch(Exception e){
                    try{ zout.close(); } catch(Exception e2){ msg(e2); }
                    throw e;
                }
                Start.checkStatus(tracker, this);
                drainLog();

                // for every 'chunk' zip the target out now and cleanup the original files
                if(prefs.getProperty("single_file_zip", "false").equals("true")) {
                    addStat(zipitem, true);
                    zipitem.put("name",Common.last(outputPath));
                    zipitem.put("the_file_name",Common.last(outputPath));
                    zipitem.put("the_file_path",outputPath);
                    zipitem.put("url", new com.branevik.client.VRL(outputPath).toString());
                    zipitem.put("zipitem", "FILE");
                    copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass",""));
                    if(prefs.getProperty("exclude_zip_file","false").equals("false"))
                        newItems.add(zipitem);

                    // The 7z writer has no separate flush step; finish and close complete the
                    // file.
                    zout.finish();
                    zout.close();
                    zout = null;
                    vrl = null;
                    cOut.close();
                    deleteOriginals(originals);
                }
            }
            // zips are done, finish the single archive
            if(prefs.getProperty("single_file_zip", "false").equals("false")) {
                addStat(lastItem, true);
                if(prefs.getProperty("exclude_zip_file","false").equals("false")){
                    Properties zipitem=(Properties)lastItem.clone();
                    zipitem.put("name",Common.last(outputPath));
                    zipitem.put("the_file_name",Common.last(outputPath));
                    zipitem.put("the_file_path",outputPath);
                    zipitem.put("url", new com.branevik.client.VRL(outputPath).toString());
                    zipitem.put("type", "FILE");
                    copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass",""));
                    newItems.add(zipitem);
                }
                zout.finish();
                zout.close();
                zout = null;
                vrl = null;
                cOut.close();
                deleteOriginals(originals);
            }

        }
        catch(Exception e){
            msg(e);
            error=e;
            throw e;
        } finally {
            if (cOut != null)
                cOut.logout();
        }

        drainLog();
        return true;
    }

    /**
     * Same flow as zip but writes a TAR, gzipped when the output path ends in ".GZ". No
     * duplicate-entry exception is tolerated: any failure closes the stream and rethrows.
     */
    public boolean zip_tar(String root_dir,Vector zipFiles) throws Exception {
        root_dir=root_dir.replace('\\','/')+"/";

        if(root_dir.endsWith("//")){
            root_dir=root_dir.substring(0,root_dir.length()-1);
        }

        GenericClient cOut = null;

        try{
            Start.checkStatus(tracker, this);

            TarArchiveOutputStream tout=null;
            Vector originals=newList();
            VRL vrl=null;
            String outputPath = null;

            for(int xx=0;xx<zipFiles.size();xx++){
                Start.checkStatus(tracker, this);

                Properties item=(Properties)zipFiles.elementAt(xx);
                Properties zipitem=(Properties)item.clone();
                zipitem.put("type", "FILE");

                lastItem=item; // for error recovery purposes

                if(vrl==null){
                    outputPath=replace_vars_path(prefs.getProperty("filePath"),item,info);

                    vrl=new VRL(outputPath);
                }

                if (cOut==null) {
                    cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogOut, prefs.getProperty("name",""));
                    setClientConfig(prefs, cOut, vrl);
                    if (cOut instanceof S3CrushClient)
                        cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
                    else
                        cOut.login(vrl.getUsername(), vrl.getPassword(), "ZipTask");
                }

                if(tout==null){
                    Properties output=cOut.stat(vrl.getPath());

                    if(output!=null && !output.getProperty("type").equalsIgnoreCase("FILE")){
                        throw new Exception("TAR output path must contains a filename at the end! Output path : "+outputPath);
                    }
                    OutputStream final_out = cOut.upload(vrl.getPath(), 0L, true, true);
                    // Streams are chained as tar into gzip into upload, so closing the tar stream
                    // also closes the gzip and upload streams beneath it.
                    if(outputPath.toUpperCase().endsWith(".GZ"))
                        final_out = new CompressorStreamFactory().createCompressorOutputStream("gz", final_out);
                    tout=new TarArchiveOutputStream(final_out);
                    // POSIX modes store names longer than the classic header allows and numbers
                    // too large for its fields in extended headers instead of failing.
                    tout.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                    tout.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
                }
                VRL vrl2=new VRL(item.getProperty("url"));
                try{
                    if(vrl2.getPath().endsWith("/")){
                        // add folder entry
                        String itemName=vrl2.getPath().substring(root_dir.length()-1).replace('\\','/');
                        if(!itemName.endsWith("/"))itemName=itemName+"/";
                        if(itemName.startsWith("/"))itemName=itemName.substring(1);
                        itemName = entryName(itemName);
                        msg("Adding tar folder entry:"+itemName);
                        tout.putArchiveEntry(new TarArchiveEntry(itemName));
                    }
                    else{
                        Start.checkStatus(tracker, this);
                        String itemName=vrl2.getPath().substring(root_dir.length()-1).replace('\\','/');
                        if(itemName.indexOf(":")>=0)
                            itemName=itemName.substring(itemName.indexOf(":")+1).trim();
                        if(itemName.startsWith("/"))itemName=itemName.substring(1);
                        itemName = entryName(itemName);
                        msg("Adding tar file entry:"+itemName);

                        TarArchiveEntry tae=new TarArchiveEntry(itemName);
                        // The tar header records the size before any data, so it comes from the
                        // item's "size" (default 0). A parse failure is only logged, which leaves
                        // the size at 0.
                        try{ tae.setSize(Long.parseLong(item.getProperty("size", "0"))); }
                        catch(Exception e) {msg(e);}
                        tout.putArchiveEntry(tae);

                        boolean pooled=false;

                        GenericClient c = null;
                        Vector pool_src = null;
                        String base_url = poolKey(vrl2, prefs, item);
                        pool_src = (Vector)pools.get(base_url);
                        if (pool_src == null) {
                            pool_src = new Vector();
                            pools.put(base_url, pool_src);
                        }

                        try{
                            // get an index to a pooled connection?
                            if (vrl2.getProtocol().toUpperCase().equals("FILE") ||  pool_src.size() == 0) {
                                // none in use yet, create new one
                                c=Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name",""));
                                Properties tempPrefs = GenericClient.copyConnectionItems(item);
                                setClientConfig(prefs, c, vrl2);
                                c.setupConfig(tempPrefs, item);
                                if (c instanceof S3CrushClient)
                                    c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
                                else
                                    c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");
                                if (!vrl2.getProtocol().toUpperCase().equals("FILE")) {
                                    pooled=true;
                                    pool_src.add(c);
                                }
                            } else {
                                // has an existing connection, use it
                                c = (GenericClient)pool_src.get(0);
                                pooled=true;
                            }

                            InputStream in=c.download(vrl2.getPath(),0,-1,true);
                            try{
                            byte b[]=new byte[65535];
                            int bytesRead=0;
                            // process the file
                            while(bytesRead>=0){
                                Start.checkStatus(tracker, this);
                                bytesRead=in.read(b);
                                if(bytesRead>0){
                                    tout.write(b,0,bytesRead);
                                }
                            }
                            }
                            finally{
                                in.close();
                            }

                            if(prefs.getProperty("delete_original","false").equals("true")){
                                // prep to remove original
                                originals.addElement(item);
                            }
                        }
                        catch (Exception e) {
                            Exception e1 = new Exception("Zip task: error on access file : " + e.toString());
                            msg(e);
                            throw e1;
                        } finally {
                            if (!pooled && c != null) {
                                c.logout();
                            }
                        }
                    }

                    tout.closeArchiveEntry();
                }
                catch(Exception e) {
                    // Any failure, a duplicate name included, closes the stream (close errors only
                    // logged) and is rethrown.
                    try{ tout.close(); } catch(Exception e2){ msg(e2); }
                    throw e;
                }
                Start.checkStatus(tracker, this);
                drainLog();

                // for every 'chunk' zip the target out now and cleanup the original files
                if(prefs.getProperty("single_file_zip", "false").equals("true")) {
                    addStat(zipitem, true);
                    zipitem.put("name",Common.last(outputPath));
                    zipitem.put("the_file_name",Common.last(outputPath));
                    zipitem.put("the_file_path",outputPath);
                    zipitem.put("url", new com.branevik.client.VRL(outputPath).toString());
                    zipitem.put("zipitem", "FILE");
                    copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass",""));
                    if(prefs.getProperty("exclude_zip_file","false").equals("false"))
                        newItems.add(zipitem);

                    tout.finish();
                    tout.flush();
                    tout.close();
                    tout = null;
                    vrl = null;
                    cOut.close();
                    deleteOriginals(originals);
                }
            }
            // zips are done, finish the single archive
            if(prefs.getProperty("single_file_zip", "false").equals("false")) {
                addStat(lastItem, true);
                if(prefs.getProperty("exclude_zip_file","false").equals("false")){
                    Properties zipitem=(Properties)lastItem.clone();
                    zipitem.put("name",Common.last(outputPath));
                    zipitem.put("the_file_name",Common.last(outputPath));
                    zipitem.put("the_file_path",outputPath);
                    zipitem.put("url", new com.branevik.client.VRL(outputPath).toString());
                    zipitem.put("type", "FILE");
                    copyOverImportantKeys(zipitem, cOut.getConfig("ssh_private_key_pass",""));
                    newItems.add(zipitem);
                }
                tout.finish();
                tout.flush();
                tout.close();
                tout = null;
                vrl = null;
                cOut.close();
                deleteOriginals(originals);
            }

        }
        catch(Exception e){
            msg(e);
            error=e;
            throw e;
        } finally {
            if (cOut != null)
                cOut.logout();
        }

        drainLog();
        return true;
    }

    /**
     * Removes each item from the front of the list before deleting its file. If a deletion fails,
     * an exception with the cause text is thrown and the later items stay queued.
     */
    private void deleteOriginals(Vector originals) throws Exception {
        while(originals.size()>0){
            Properties item=(Properties)originals.remove(0);
            VRL vrl2 = new VRL(item.getProperty("url"));

            boolean pooled=false;

            GenericClient c = null;
            // Reuses the pooled client that archiving left for the same poolKey when there is one.
            Vector pool_src = pools == null ? null : (Vector)pools.get(poolKey(vrl2, prefs, item));
            // FILE sources, and keys with no pool or an empty one, get a fresh client that the
            // finally block logs out.
            try{
                // get an index to a pooled connection?
                if (vrl2.getProtocol().toUpperCase().equals("FILE") || pool_src == null || pool_src.size() == 0) {
                    // none in use yet, create new one
                    c=Common.getClientReplication(vrl2.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name",""));
                    Properties tempPrefs = GenericClient.copyConnectionItems(item);
                    setClientConfig(prefs, c, vrl2);
                    c.setupConfig(tempPrefs, item);
                    if (c instanceof S3CrushClient)
                        c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
                    else
                        c.login(vrl2.getUsername(), vrl2.getPassword(), "ZipTask");
                } else {
                    // has an existing connection, use it
                    c = (GenericClient)pool_src.get(0);
                    pooled=true;
                }

                // Deletion goes through the client, so it works on the source's own protocol and
                // not only on local files.
                msg("Deleting original:"+vrl2.safe());
                c.delete(vrl2.getPath());
            }
            catch (Exception e) {
                msg(e);
                throw new Exception("Zip task: error deleting original : " + e.toString());
            } finally {
                if (!pooled && c != null) {
                    c.logout();
                }
            }
        }
    }

    // normalizes an archive entry name to a relative path and rejects
    // any path-traversal ('..') segment (Zip Slip hardening)
    static String entryName(String itemName) throws Exception {
        // Backslashes are converted again so callers that pass raw names are covered too.
        String n = itemName.replace('\\', '/');
        // Strips every leading slash, so "//a/b" becomes "a/b".
        while(n.startsWith("/"))
            n = n.substring(1);
        // Only segments exactly equal to ".." are refused: "sub/../x" throws, while "sub/..x" and
        // empty segments from "a//b" pass.
        String[] parts = n.split("/");
        for(int x = 0; x < parts.length; x++)
            if(parts[x].equals(".."))
                throw new Exception("The archive entry " + itemName + " has a '..' in its path: it would climb out of the folder the archive is unpacked in, and is not written.");
        // Otherwise returns the name with slashes normalised and no leading slash.
        return n;
    }
}
