package com.branevik.rbac;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

/**
 * The connection profiles a holder may use: by name (all, a name
 * prefix, or listed names), or through a VFS mount of the profile,
 * in which case a path after the profile must stay below the mount.
 */
public class ProfileRule {
    /**
     * The key under which a holder's rule is kept in its info.
     */
    public static final String KEY="rbac_profile_rule";

    public String label=""; //-- who the rule is for, named in messages
    public String prefix=null;
    public boolean all=false;
    public Vector names=new Vector();
    public Vector mounts=new Vector(); //-- VFS items mounting a profile
    public boolean wholeFromMountRoot=false;

    /**
     * The rule of a limited admin group: its own profiles by name
     * prefix, others through the mounts of its VFS.
     */
    public static ProfileRule limited(String group,Vector mounts){
        ProfileRule r=new ProfileRule();
        r.label="limited admin group "+group;
        // byName needs a name longer than this prefix, so "group-_-" on its own is not the group's
        // profile.
        r.prefix=group+"-_-";
        r.mounts=profileMounts(mounts);
        return r;
    }
    /**
     * The rule of a role: the profiles its storage scope names, or
     * all of them, plus the given mounts. A profile mounted at its
     * root may be used whole.
     */
    public static ProfileRule role(String label,String storage,Vector mounts){
        ProfileRule r=new ProfileRule();
        r.label=label;
        // Only role rules may read a profile whole through a root mount; a limited rule leaves
        // this false.
        r.wholeFromMountRoot=true;
        String[] parts=Scope.split(storage);
        for(int x=0;x<parts.length;x++){
            if(parts[x].equalsIgnoreCase("all"))
                r.all=true;
            else if(parts[x].startsWith("profile:")&&parts[x].length()>8)
                r.names.addElement(parts[x].substring(8));
        }
        r.mounts=profileMounts(mounts);
        return r;
    }
    /** The VFS urls that mount a connection profile, each once. */
    public static Vector profileMounts(Vector v){
        Vector out=new Vector();
        for(int x=0;v!=null&&x<v.size();x++){
            String u=String.valueOf(v.elementAt(x));
            // Only urls for which Scope.profileName gives a name are kept, without duplicates. A
            // null vector gives an empty one.
            if(Scope.profileName(u)!=null&&!out.contains(u))
                out.addElement(u);
        }
        return out;
    }
    /**
     * The rule kept in the info, or null where there is none.
     */
    public static ProfileRule of(Properties info){
        Object o=(info==null?null:info.get(KEY));
        // A value under KEY that is not a Properties counts as no rule.
        return (o instanceof Properties?ProfileRule.fromProperties((Properties)o):null);
    }
    public static ProfileRule fromProperties(Properties p){
        ProfileRule r=new ProfileRule();
        r.label=p.getProperty("label","");
        // An empty prefix reads back as null, matching toProperties, which omits a null prefix.
        r.prefix=p.getProperty("prefix","").equals("")?null:p.getProperty("prefix");
        r.all="true".equals(p.getProperty("all","false"));
        r.wholeFromMountRoot="true".equals(p.getProperty("whole_from_mount_root","false"));
        if(p.get("names") instanceof Vector)
            r.names.addAll((Vector)p.get("names"));
        if(p.get("mounts") instanceof Vector)
            r.mounts=profileMounts((Vector)p.get("mounts"));
        return r;
    }
    public Properties toProperties(){
        Properties p=new Properties();
        p.put("label",label);
        if(prefix!=null)
            p.put("prefix",prefix);
        p.put("all",String.valueOf(all));
        p.put("whole_from_mount_root",String.valueOf(wholeFromMountRoot));
        p.put("names",new Vector(names));
        p.put("mounts",new Vector(mounts));
        return p;
    }
    /** A job actor limited by this rule. */
    public Actor actor(){
        Actor a=new Actor("job",label,false,null,null,null);
        a.profiles=this;
        return a;
    }
    /** Whether the rule allows the profile by its name. */
    boolean byName(String name){
        if(name==null||name.equals(""))
            return false;
        if(all)
            return true;
        if(prefix!=null&&name.startsWith(prefix)&&name.length()>prefix.length())
            return true;
        return names.contains(name);
    }
    /**
     * For each mount of the profile, the path after its "{connect_end}".
     */
    Vector mountRests(String name){
        Vector v=new Vector();
        for(int x=0;x<mounts.size();x++){
            String m=mounts.elementAt(x).toString();
            if(name.equals(Scope.profileName(m)))
                v.addElement(m.substring(m.indexOf("{connect_end}")+"{connect_end}".length()));
        }
        return v;
    }
    /**
     * Answer of check when the path after a mounted profile must be
     * checked against the profile's url; compared by identity.
     */
    public static final String NEEDS_URL=new String("needs the profile's url");

    /**
     * Null when the profile, whole (rest null) or with a path after
     * it, may be used; NEEDS_URL when the path must be checked with
     * checkUrl; else why it is refused.
     */
    public String check(String name,String rest){
        // A profile allowed by name needs no mount, and any path after it is allowed without
        // further checks.
        if(byName(name))
            return null;
        Vector rests=(name==null?new Vector():mountRests(name));
        if(rest==null){
            //-- a whole profile is allowed through a mount at its
            //-- root, where the rule permits that
            for(int x=0;wholeFromMountRoot&&x<rests.size();x++){
                // An empty rest or "/" after "{connect_end}" is a mount at the profile's root.
                if(rests.elementAt(x).equals("")||rests.elementAt(x).equals("/"))
                    return null;
            }
            return "connection profile "+name+" "+(rests.size()>0?"is mounted for "+label+" only below its root, so its settings may not be read whole":refusal());
        }
        // A path below a mounted profile cannot be decided by name; only checkUrl can allow it.
        if(rests.size()>0)
            return NEEDS_URL;
        return "connection profile "+name+" "+refusal();
    }
    String refusal(){
        if(prefix!=null)
            return "is not one of "+label+"'s own, and the limited admin's VFS does not mount it";
        return "is outside the storage scope of "+label;
    }
    /**
     * The path after a profile, checked against the profile's url:
     * it must be a plain path and lie below one of the profile's
     * mounts. Both sides are fully decoded before they are compared.
     */
    public String checkUrl(String name,String rest,String profileUrl){
        String why=check(name,rest);
        if(why!=NEEDS_URL)
            return why;
        if(profileUrl==null||profileUrl.equals(""))
            return "connection profile "+name+" has no url";
        // An undecodable child url is refused.
        String child=decoded(join(profileUrl,rest));
        if(child==null)
            return "the path after connection profile "+name+" could not be decoded";
        String raw=decoded(rest);
        // The rest is tested after full decoding, so "%2e%2e" and encoded braces are refused like
        // their plain forms.
        if(raw==null||Scope.hasDotDot(raw)||raw.indexOf('{')>=0||raw.indexOf('}')>=0)
            return "only a plain path may follow connection profile "+name;
        Vector rests=mountRests(name);
        for(int x=0;x<rests.size();x++){
            String base=decoded(join(profileUrl,rests.elementAt(x).toString()));
            if(base==null)
                continue;
            if(!base.endsWith("/"))
                base=base+"/";
            String at=(child.endsWith("/")?child:child+"/");
            if(at.startsWith(base))
                return null;
        }
        return "connection profile "+name+" at "+rest+" is outside where "+(prefix!=null?"the limited admin's VFS mounts it":"the storage scope mounts it")+" ("+label+")";
    }
    /**
     * Null when the profile may be named, by the rule or through a
     * mount, else why not.
     */
    public String checkName(String name){
        if(byName(name))
            return null;
        // Naming a profile needs only some mount of it, wherever that mount points.
        if(name!=null&&mountRests(name).size()>0)
            return null;
        return "connection profile "+name+" "+refusal();
    }
    /**
     * The profile's url followed by the rest, without a doubled slash.
     */
    static String join(String profileUrl,String rest){
        if(rest==null)
            rest="";
        if(profileUrl.endsWith("/")&&rest.startsWith("/"))
            profileUrl=profileUrl.substring(0,profileUrl.length()-1);
        return profileUrl+rest;
    }
    /**
     * Percent-decoded until it no longer changes, with "/" separators.
     * Null where it does not settle within 32 passes.
     */
    static String decoded(String s){
        if(s==null)
            return null;
        String t=s;
        // Stops once a pass changes nothing. Backslashes are turned into "/" only on the settled
        // result.
        for(int x=0;x<32;x++){
            String d=percentDecode(t);
            if(d==null)
                return null;
            if(d.equals(t))
                return d.replace('\\','/');
            t=d;
        }
        return null;
    }
    /**
     * A single percent-decoding pass; a plus stays a plus.
     */
    static String percentDecode(String s){
        if(s.indexOf('%')<0)
            return s;
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        // The decoding works on UTF-8 bytes, so multi-byte escapes such as "%C3%A9" join into one
        // character. A "%" not followed by two hex digits is copied as is.
        byte[] b=s.getBytes(StandardCharsets.UTF_8);
        for(int x=0;x<b.length;x++){
            if(b[x]=='%'&&x+2<b.length&&hex(b[x+1])>=0&&hex(b[x+2])>=0){
                out.write(hex(b[x+1])*16+hex(b[x+2]));
                x+=2;
            }else
                out.write(b[x]);
        }
        return new String(out.toByteArray(),StandardCharsets.UTF_8);
    }
    static int hex(byte c){
        if(c>='0'&&c<='9')
            return c-'0';
        if(c>='a'&&c<='f')
            return c-'a'+10;
        if(c>='A'&&c<='F')
            return c-'A'+10;
        return -1;
    }
    public String toString(){
        return label;
    }
}
