package com.branevik.rbac;

import java.util.Properties;

/**
 * One grant: a permission and the scope dimensions it is allowed over.
 * A null field means the grant sets no limit on that dimension. Users,
 * jobs and storage may hold "managed", which is replaced by a concrete
 * scope through resolveManaged.
 */
public class Grant {
    public String permission="";
    public String users=null;
    public String jobs=null;
    public String storage=null;
    public String fields="";
    public String ip="";
    public String protocols="";
    public String source=""; //-- where this grant came from, named in messages

    public Grant(){
    }
    public Grant(String permission,String users,String jobs,String storage,String source){
        this.permission=permission;
        this.users=users;
        this.jobs=jobs;
        this.storage=storage;
        this.source=source;
    }
    public static Grant fromProperties(Properties p,String source){
        Grant g=new Grant();
        // A missing permission becomes "", never null, so the equals calls in GrantSet do not
        // throw.
        g.permission=p.getProperty("permission","").trim();
        g.users=p.getProperty("users");
        g.jobs=p.getProperty("jobs");
        // Unlike users and jobs, which are kept exactly as read and stay null when absent, storage
        // is passed through Scope.twoSlashes.
        g.storage=Scope.twoSlashes(p.getProperty("storage"));
        g.fields=p.getProperty("fields","").trim();
        g.ip=p.getProperty("ip","").trim();
        g.protocols=p.getProperty("protocols","").trim();
        g.source=source;
        return g;
    }
    public Properties toProperties(){
        Properties p=new Properties();
        // Null dimensions and empty restrictions are left out, so fromProperties reads them back
        // as null and "" again.
        p.put("permission",permission);
        if(users!=null)
            p.put("users",users);
        if(jobs!=null)
            p.put("jobs",jobs);
        if(storage!=null)
            p.put("storage",storage);
        if(!fields.equals(""))
            p.put("fields",fields);
        if(!ip.equals(""))
            p.put("ip",ip);
        if(!protocols.equals(""))
            p.put("protocols",protocols);
        return p;
    }
    /**
     * A copy carrying the same dimensions and restrictions.
     */
    public Grant copy(){
        // The fields are Strings, so later assignments on the copy never reach this grant.
        Grant g=new Grant(permission,users,jobs,storage,source);
        g.fields=fields;
        g.ip=ip;
        g.protocols=protocols;
        return g;
    }
    /**
     * Gives every dimension the permission has a "managed" holder
     * where none was set.
     */
    public void applyDimensions(Catalog c){
        // A permission missing from the catalog gives "", so nothing is added. Only null
        // dimensions are filled: an explicit scope is kept, and the added holders stay "managed"
        // until resolveManaged runs.
        String d=c.dimensions.getProperty(permission,"");
        if(d.indexOf('U')>=0&&users==null)
            users="managed";
        if(d.indexOf('J')>=0&&jobs==null)
            jobs="managed";
        if(d.indexOf('S')>=0&&storage==null)
            storage="managed";
    }
    /**
     * Replaces "managed" holders with the given scopes.
     */
    public void resolveManaged(String scopeUsers,String scopeJobs,String scopeStorage){
        users=Scope.replaceManaged(users,scopeUsers);
        jobs=Scope.replaceManaged(jobs,scopeJobs);
        storage=Scope.replaceManaged(storage,scopeStorage);
    }
    public String toString(){
        StringBuffer sb=new StringBuffer(permission);
        if(users!=null)
            sb.append(" users=").append(users);
        if(jobs!=null)
            sb.append(" jobs=").append(jobs);
        if(storage!=null)
            sb.append(" storage=").append(storage);
        if(!fields.equals(""))
            sb.append(" fields=").append(fields);
        if(!ip.equals(""))
            sb.append(" ip=").append(ip);
        if(!protocols.equals(""))
            sb.append(" protocols=").append(protocols);
        return sb.toString();
    }
}
