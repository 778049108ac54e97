package com.branevik.rbac;

import java.util.Vector;

/**
 * The flattened grants of one holder. A root set holds every
 * permission over every scope.
 */
public class GrantSet {
    public final Vector grants=new Vector();
    public boolean root=false;
    public String label="";

    public void add(Grant g){
        grants.addElement(g);
    }
    public boolean isEmpty(){
        // A root set is never empty, even with no grants.
        return !root&&grants.size()==0;
    }
    /** Does the holder have the permission over at least one scope. */
    public boolean holds(String permission){
        if(root)
            return true;
        for(int x=0;x<grants.size();x++){
            Grant g=(Grant)grants.elementAt(x);
            if(g.permission.equals(permission))
                return true;
        }
        return false;
    }
    /** All grants of a permission. */
    public Vector grantsFor(String permission){
        Vector v=new Vector();
        for(int x=0;x<grants.size();x++){
            Grant g=(Grant)grants.elementAt(x);
            if(g.permission.equals(permission))
                v.addElement(g);
        }
        return v;
    }
    /**
     * Whether any grant of the permission covers the target, and from
     * where the holder got it; on a denial, the first reason found.
     */
    public Decision allows(String permission,Target t,String ip,String protocol,Resolver r){
        if(root)
            return Decision.allow("Administrator");
        // The first grant of the permission that matches wins. A denial names the first grant that
        // failed; the "no role grants" message is used only when the set has no grant of that
        // permission at all.
        String why=null;
        for(int x=0;x<grants.size();x++){
            Grant g=(Grant)grants.elementAt(x);
            if(!g.permission.equals(permission))
                continue;
            String fail=matches(g,t,ip,protocol,r);
            if(fail==null)
                return Decision.allow(g.source);
            if(why==null)
                why=fail;
        }
        if(why==null)
            why="no role grants "+permission;
        return Decision.deny(why);
    }
    /**
     * Null when the grant covers the target, else why it does not.
     */
    public static String matches(Grant g,Target t,String ip,String protocol,Resolver r){
        // Address and protocol limits are checked before the target, so they also bind when the
        // target is null. A null ip or protocol fails every grant that sets that limit.
        if(!g.ip.equals("")&&(ip==null||!ipMatches(g.ip,ip)))
            return g.permission+" from "+g.source+" is limited to addresses "+g.ip;
        // Comma-wrapped, with spaces dropped and lower-cased on both sides. For example, protocols
        // "FTP, SFTP" becomes ",ftp,sftp," and protocol "SFTP" finds ",sftp,".
        if(!g.protocols.equals("")&&(protocol==null||(","+g.protocols.toLowerCase().replace(" ","")+",").indexOf(","+protocol.toLowerCase()+",")<0))
            return g.permission+" from "+g.source+" is limited to "+g.protocols;
        if(t==null)
            return null;
        // Each dimension is checked only when the target sets it.
        if(t.user!=null&&!Scope.matchesUser(g.users,t.conn,t.user,r))
            return "user "+t.conn+"/"+t.user+" is outside the users scope of "+g.permission+" ("+g.source+")";
        if(t.job!=null&&!Scope.matchesJob(g.jobs,t.job))
            return "job "+t.job+" is outside the jobs scope of "+g.permission+" ("+g.source+")";
        if(t.path!=null&&!Scope.matchesPath(g.storage,t.path,r))
            return "path "+t.path+" is outside the storage scope of "+g.permission+" ("+g.source+")";
        if(t.url!=null&&!Scope.matchesUrl(g.storage,t.url,r))
            return Scope.stripCredentials(t.url)+" is outside the storage scope of "+g.permission+" ("+g.source+")";
        // Empty fields gives every field. The field name is compared case-sensitively.
        if(t.field!=null&&!g.fields.equals("")&&(","+g.fields.replace(" ","")+",").indexOf(","+t.field+",")<0)
            return "field "+t.field+" is not among the fields "+g.permission+" gives ("+g.source+")";
        return null;
    }
    /** A grant limited to addresses may be used only from one of them. */
    public static boolean ipMatches(String patterns,String ip){
        // ";" and "," both separate patterns. Blank entries are skipped, so an empty list never
        // matches.
        String[] p=patterns.replace(';',',').split(",");
        for(int x=0;x<p.length;x++){
            String s=p[x].trim();
            if(!s.equals("")&&Scope.glob(s,ip))
                return true;
        }
        return false;
    }
    /**
     * Whether every grant of the other set is covered by one of ours.
     * uncovered returns the first grant that is not covered, else null.
     */
    public boolean covers(GrantSet other,Resolver r){
        return uncovered(other,r)==null;
    }
    public Grant uncovered(GrantSet other,Resolver r){
        if(root)
            return null;
        // A non-root set never covers a root one; the uncovered grant is reported under the name
        // "(Administrator)".
        if(other.root)
            return new Grant("(Administrator)",null,null,null,"Administrator");
        for(int x=0;x<other.grants.size();x++){
            Grant b=(Grant)other.grants.elementAt(x);
            boolean ok=false;
            for(int xx=0;xx<grants.size()&&!ok;xx++){
                Grant a=(Grant)grants.elementAt(xx);
                // An address or protocol limit on the outer grant covers only an inner grant with
                // the identical limit, so an unlimited inner grant is not covered by a limited
                // outer one.
                if(a.permission.equals(b.permission)&&Scope.contains(a.users,b.users,r)&&Scope.contains(a.jobs,b.jobs,r)&&Scope.contains(a.storage,b.storage,r)&&
                    (a.fields.equals("")||fieldsContain(a.fields,b.fields))&&(a.ip.equals("")||a.ip.equals(b.ip))&&(a.protocols.equals("")||a.protocols.equalsIgnoreCase(b.protocols)))
                    ok=true;
            }
            if(!ok)
                return b;
        }
        return null;
    }
    /** Every field the inner grant gives must be among the outer's. */
    static boolean fieldsContain(String outer,String inner){
        // Empty inner fields means every field, which only an outer grant without a field list
        // covers; callers test that case first.
        if(inner.equals(""))
            return false;
        String[] i=inner.split(",");
        String o=","+outer.replace(" ","")+",";
        for(int x=0;x<i.length;x++){
            if(o.indexOf(","+i[x].trim()+",")<0)
                return false;
        }
        return true;
    }
    public String toString(){
        if(root)
            return "root";
        StringBuffer sb=new StringBuffer();
        for(int x=0;x<grants.size();x++)
            sb.append(grants.elementAt(x)).append("\n");
        return sb.toString();
    }
}
