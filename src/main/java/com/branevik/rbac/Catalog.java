package com.branevik.rbac;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The RBAC catalog, read once from the files under assets/rbac/: the
 * permissions with their tier and scope dimensions, the built-in roles,
 * the legacy admin flags, the field groups of a user record, the
 * preference sections, the job task types, the job bridge methods, and
 * the commands and admin actions with the permissions each needs. When
 * a file does not load, error says why and every decision is a denial.
 */
public class Catalog {
    public static final String[] FILES={"permissions","roles","legacy_flags","field_groups","pref_sections","tasks","bridge","commands","admin_actions"};
    /** Tiers from the strongest: tier 0 is the Administrator's alone. */
    static final String TIERS="01c2";

    public String error=null;
    final Vector names=new Vector();
    final Properties tiers=new Properties();
    public final Properties dimensions=new Properties();   //-- permission -> U, J and S it is scoped by
    public final Hashtable commands=new Hashtable();       //-- lower-cased command -> Command
    public final Hashtable adminActions=new Hashtable();   //-- lower-cased action -> Command
    public final Hashtable legacyFlags=new Hashtable();    //-- flag -> its row
    public final Hashtable builtinRoles=new Hashtable();   //-- role id -> its row
    public final Vector builtinRoleIds=new Vector();
    public final Hashtable fieldGroups=new Hashtable();    //-- permission -> its row
    public final Properties fieldPermission=new Properties(); //-- user key -> the permissions giving it, comma separated
    public final Properties sectionTier=new Properties();  //-- preference section -> tier
    final Vector sectionKeys=new Vector();                 //-- {key or prefix*, section}
    public final Hashtable tasks=new Hashtable();          //-- lower-cased task type -> type, permission, tier
    public final Properties bridge=new Properties();       //-- bridge method -> permission, or "system"

    static Catalog instance=null;

    /** One command or admin action and what it needs. */
    public static class Command {
        public String name="";
        public String tier=null;
        public String[] permissions=new String[0];
        public String impl="";
        public String gateToday="";

        /** legacy, open, session, existing or handler. */
        public String implKind(){
            return impl.indexOf(':')>=0?impl.substring(0,impl.indexOf(':')):impl;
        }
        /** The legacy flag a legacy row stands for, as in legacy:USER_VIEW. */
        public String implFlag(){
            return impl.indexOf(':')>=0?impl.substring(impl.indexOf(':')+1):"";
        }
        public String firstPermission(){
            return permissions.length==0?null:permissions[0];
        }
        public String toString(){
            return name;
        }
    }

    public static synchronized Catalog get(){
        if(instance==null)
            instance=load(Catalog.class.getClassLoader());
        return instance;
    }

    /**
     * Reads a tab separated file into rows of Properties keyed by the
     * header's names. Blank lines and lines starting with "#" are
     * skipped; a short line leaves its last columns empty.
     */
    public static Vector read(InputStream in,String name) throws Exception{
        if(in==null)
            throw new Exception("assets/rbac/"+name+" is missing");
        Vector rows=new Vector();
        BufferedReader br=new BufferedReader(new InputStreamReader(in,"UTF8"));
        try{
            String[] header=null;
            String line;
            int n=0;
            while((line=br.readLine())!=null){
                n++;
                if(line.trim().equals("")||line.startsWith("#"))
                    continue;
                String[] cols=line.split("\t",-1);
                if(header==null){
                    header=cols;
                    continue;
                }
                if(cols.length>header.length)
                    throw new Exception(name+" line "+n+" has "+cols.length+" columns, its header "+header.length);
                Properties p=new Properties();
                for(int x=0;x<header.length;x++)
                    p.put(header[x].trim(),x<cols.length?cols[x].trim():"");
                p.put("_line",String.valueOf(n));
                rows.addElement(p);
            }
        }finally{
            br.close();
        }
        return rows;
    }

    public static Catalog load(ClassLoader cl){
        Catalog c=new Catalog();
        try{
            Hashtable f=new Hashtable();
            for(int x=0;x<FILES.length;x++)
                f.put(FILES[x],read(cl.getResourceAsStream("assets/rbac/"+FILES[x]+".tsv"),FILES[x]+".tsv"));
            c.fill(f);
        }catch(Exception e){
            c.error="The RBAC catalog did not load: "+(e.getMessage()==null?e.toString():e.getMessage());
        }
        return c;
    }

    void fill(Hashtable f) throws Exception{
        Vector rows=(Vector)f.get("permissions");
        for(int x=0;x<rows.size();x++){
            Properties p=(Properties)rows.elementAt(x);
            permission(p.getProperty("permission"),p.getProperty("tier"),p.getProperty("dimensions"));
        }
        //-- each preference section gives prefs.<section>.view and .edit
        rows=(Vector)f.get("pref_sections");
        for(int x=0;x<rows.size();x++){
            Properties p=(Properties)rows.elementAt(x);
            String sec=p.getProperty("section");
            sectionTier.put(sec,p.getProperty("tier"));
            permission("prefs."+sec+".view",p.getProperty("tier"),"");
            permission("prefs."+sec+".edit",p.getProperty("tier"),"");
            String[] keys=p.getProperty("keys").split(",");
            for(int xx=0;xx<keys.length;xx++)
                if(!keys[xx].trim().equals(""))
                    sectionKeys.addElement(new String[]{keys[xx].trim(),sec});
        }
        rows=(Vector)f.get("roles");
        for(int x=0;x<rows.size();x++){
            Properties p=(Properties)rows.elementAt(x);
            String[] grants=p.getProperty("grants").split(" ");
            for(int xx=0;xx<grants.length;xx++){
                String g=grants[xx].indexOf('@')>=0?grants[xx].substring(0,grants[xx].indexOf('@')):grants[xx];
                if(!g.equals("")&&!g.equals("ROOT"))
                    known(g,"role "+p.getProperty("id"));
            }
            builtinRoles.put(p.getProperty("id"),p);
            builtinRoleIds.addElement(p.getProperty("id"));
        }
        rows=(Vector)f.get("legacy_flags");
        for(int x=0;x<rows.size();x++){
            Properties p=(Properties)rows.elementAt(x);
            legacyFlags.put(p.getProperty("flag"),p);
        }
        rows=(Vector)f.get("field_groups");
        for(int x=0;x<rows.size();x++){
            Properties p=(Properties)rows.elementAt(x);
            String perm=p.getProperty("permission");
            known(perm,"field group");
            fieldGroups.put(perm,p);
            String[] keys=p.getProperty("fields").split(",");
            for(int xx=0;xx<keys.length;xx++){
                String k=keys[xx].trim();
                if(!k.equals(""))
                    fieldPermission.put(k,fieldPermission.containsKey(k)?fieldPermission.getProperty(k)+","+perm:perm);
            }
        }
        rows=(Vector)f.get("tasks");
        for(int x=0;x<rows.size();x++){
            Properties p=(Properties)rows.elementAt(x);
            known(p.getProperty("permission"),"task "+p.getProperty("type"));
            p.put("tier",tier(p.getProperty("permission")));
            tasks.put(p.getProperty("type").toLowerCase(),p);
        }
        rows=(Vector)f.get("bridge");
        for(int x=0;x<rows.size();x++){
            Properties p=(Properties)rows.elementAt(x);
            if(!p.getProperty("permission").equals("system"))
                known(p.getProperty("permission"),"bridge method "+p.getProperty("method"));
            bridge.put(p.getProperty("method"),p.getProperty("permission"));
        }
        commands(commands,(Vector)f.get("commands"),"command");
        commands(adminActions,(Vector)f.get("admin_actions"),"action");
    }

    void permission(String name,String tier,String dims) throws Exception{
        if(TIERS.indexOf(tier)<0||tier.length()!=1)
            throw new Exception(name+" has tier "+tier+", not 0, 1, c or 2");
        if(tiers.put(name,tier)!=null)
            throw new Exception("the permission "+name+" is there twice");
        names.addElement(name);
        dimensions.put(name,dims);
    }

    void known(String perm,String where) throws Exception{
        if(!exists(perm))
            throw new Exception(where+" names "+perm+", which is not a permission");
    }

    /**
     * Command rows: their permissions are catalog permissions, or open
     * and session for commands any caller or any login may use, or a
     * pattern holding "<" that the command's own handler fills in.
     */
    void commands(Hashtable into,Vector rows,String key) throws Exception{
        for(int x=0;x<rows.size();x++){
            Properties p=(Properties)rows.elementAt(x);
            Command c=new Command();
            c.name=p.getProperty(key);
            c.impl=p.getProperty("impl");
            c.gateToday=p.getProperty("gate_today");
            if(!p.getProperty("permissions").equals(""))
                c.permissions=p.getProperty("permissions").split(",");
            for(int xx=0;xx<c.permissions.length;xx++){
                String perm=c.permissions[xx]=c.permissions[xx].trim();
                if(!perm.equals("open")&&!perm.equals("session")&&perm.indexOf('<')<0)
                    known(perm,key+" "+c.name);
                String t=tier(perm);
                if(t!=null&&(c.tier==null||TIERS.indexOf(t)<TIERS.indexOf(c.tier)))
                    c.tier=t;
            }
            if(into.put(c.name.toLowerCase(),c)!=null)
                throw new Exception("the "+key+" "+c.name+" is there twice");
        }
    }

    public Command command(String name){
        return name==null?null:(Command)commands.get(name.toLowerCase());
    }
    public Command adminAction(String name){
        return name==null?null:(Command)adminActions.get(name.toLowerCase());
    }
    public boolean exists(String permission){
        return permission!=null&&tiers.containsKey(permission);
    }
    /** 0, 1, c or 2; null for a permission the catalog does not have. */
    public String tier(String permission){
        return permission==null?null:tiers.getProperty(permission);
    }
    public Vector permissionNames(){
        return new Vector(names);
    }
    /** The task type's row (type, permission, tier), null when the catalog has none. */
    public Properties task(String type){
        return type==null?null:(Properties)tasks.get(type.toLowerCase());
    }
    /** The permissions that give a user key, none when it is in no field group. */
    public String[] fieldPermissions(String key){
        String s=fieldPermission.getProperty(key,"");
        return s.equals("")?new String[0]:s.split(",");
    }
    /**
     * The section of a preference key: the section that names it, else
     * the one with the longest prefix (written prefix*) it starts with;
     * null when it is in none.
     */
    public String prefSection(String key){
        String found=null;
        int best=-1;
        for(int x=0;key!=null&&x<sectionKeys.size();x++){
            String[] s=(String[])sectionKeys.elementAt(x);
            if(s[0].equals(key))
                return s[1];
            if(s[0].endsWith("*")&&key.startsWith(s[0].substring(0,s[0].length()-1))&&s[0].length()>best){
                best=s[0].length();
                found=s[1];
            }
        }
        return found;
    }
    public String prefTier(String key){
        String sec=prefSection(key);
        return sec==null?null:sectionTier.getProperty(sec);
    }
}
