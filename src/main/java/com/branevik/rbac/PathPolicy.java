package com.branevik.rbac;

import java.net.URLDecoder;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Checks a filesystem path: it is refused when it holds "..", a
 * Windows stream name (":"), a Windows short name (8.3), points into
 * a protected path, or lies outside the storage scope.
 */
public class PathPolicy {
    //-- Windows resolves 8.3 short names to their long names, so the
    //-- rule is applied on Windows only.
    static final Pattern SHORT_NAME=Pattern.compile("[^./~]{1,7}~[0-9A-Za-z]{1,7}(\\.[^./]{0,3})?");
    /**
     * Decided once, when the class loads.
     */
    static final boolean WINDOWS=System.getProperty("os.name","").toLowerCase().indexOf("win")>=0;

    public final Vector protectedPaths=new Vector();
    public String storage=null;  //-- the storage scope; null means no scope check
    public Resolver resolver=null;

    public PathPolicy(){
    }
    public PathPolicy(Vector protectedPaths,String storage,Resolver resolver){
        if(protectedPaths!=null)
            this.protectedPaths.addAll(protectedPaths);
        this.storage=storage;
        this.resolver=resolver;
    }
    /**
     * Adds a path to the protected ones, in canonical form without a
     * trailing slash.
     */
    public void protect(String path){
        if(path==null||path.trim().equals(""))
            return;
        String c=Scope.canonical(Scope.fileRoot(path.trim()));
        // The trailing slash is dropped, except on "/", so the same folder is stored only once.
        if(c.endsWith("/")&&c.length()>1)
            c=c.substring(0,c.length()-1);
        if(!c.equals("")&&!protectedPaths.contains(c))
            protectedPaths.addElement(c);
    }
    /**
     * Null when the path may be used, else why it is refused.
     */
    public String check(String path){
        if(path==null)
            return null;
        // Backslashes become slashes before any check.
        String raw=path.replace('\\','/');
        //-- decode up to three times, so encoded forms are checked too
        String decoded=raw;
        try{
            // "+" is sent as %2B so URLDecoder keeps it a plus rather than a space. Each pass
            // peels one layer: "%25252e" becomes "%252e", then "%2e", then ".". A malformed escape
            // makes URLDecoder throw, and the path is refused.
            for(int x=0;x<3&&decoded.indexOf('%')>=0;x++)
                decoded=URLDecoder.decode(decoded.replace("+","%2B"),"UTF8");
        }catch(Exception e){
            return "path could not be decoded: "+raw;
        }
        if(Scope.hasDotDot(decoded))
            return "path holds \"..\": "+raw;
        if(hasStream(decoded))
            return "path holds a stream name (\":\"): "+raw;
        if(WINDOWS&&hasShortName(decoded))
            return "path holds a short (8.3) name: "+raw;
        // The protected and storage checks use the canonical decoded form. The earlier messages
        // show the raw path.
        String c=Scope.canonical(decoded);
        for(int x=0;x<protectedPaths.size();x++){
            String p=protectedPaths.elementAt(x).toString();
            if(Scope.within(c,p))
                return "path is in the server's own files ("+p+"): "+c;
        }
        if(storage!=null&&!Scope.matchesPath(storage,c,resolver))
            return "path is outside the storage scope: "+c;
        return null;
    }
    /** Any ":" past the drive has the shape of a stream name. */
    static boolean hasStream(String p){
        // Leading slashes are skipped, then a drive such as "C:" that is followed by the end or
        // "/". So "/C:/a" passes, while "C:x" and "/C:/a:b" are refused.
        int start=0;
        while(start<p.length()&&p.charAt(start)=='/')
            start++;
        if(p.length()-start>=2&&Character.isLetter(p.charAt(start))&&p.charAt(start+1)==':'&&(p.length()==start+2||p.charAt(start+2)=='/'))
            start+=2;
        return p.indexOf(':',start)>=0;
    }
    /**
     * Whether any segment of the path has the shape of an 8.3 short name.
     */
    static boolean hasShortName(String p){
        String[] parts=p.split("/");
        for(int x=0;x<parts.length;x++){
            // Only a "~" after the first character can match, since the pattern needs 1 to 7
            // characters before it. "PROGRA~1" matches.
            if(parts[x].indexOf('~')>0&&SHORT_NAME.matcher(parts[x]).matches())
                return true;
        }
        return false;
    }
}
