package com.branevik.rbac;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Checks a url an actor reaches: it must lie in the storage scope, and
 * it may reach this server's own addresses only where the scope names
 * it by more than "all".
 */
public class EndpointPolicy {
    public String storage=null; //-- null means no scope check
    public Resolver resolver=null;

    public EndpointPolicy(String storage,Resolver resolver){
        this.storage=storage;
        this.resolver=resolver;
    }
    /** Null when the url may be used, else why it is refused. */
    public String check(String url,String host){
        if(url==null||url.trim().equals(""))
            return null;
        String closed=host==null||host.equals("")?null:closedAddress(host);
        if(closed!=null&&!Scope.matchesUrl(named(),url,resolver))
            return Scope.stripCredentials(url)+" reaches this server: "+closed;
        if(storage!=null&&!Scope.matchesUrl(storage,url,resolver))
            return Scope.stripCredentials(url)+" is outside the storage scope";
        return null;
    }
    /** The storage scope without "all"; a null scope names nothing. */
    String named(){
        String[] s=Scope.split(storage==null?"":storage);
        StringBuffer sb=new StringBuffer();
        for(int x=0;x<s.length;x++)
            if(!s[x].equalsIgnoreCase("all"))
                sb.append(sb.length()>0?";":"").append(s[x]);
        return sb.toString();
    }
    /**
     * Null when the address (or host name) is not this machine's own,
     * else what it is: loopback, any-local or an address of one of the
     * machine's interfaces.
     */
    public static String closedAddress(String ip){
        if(ip==null||ip.trim().equals(""))
            return null;
        try{
            InetAddress a=InetAddress.getByName(ip.trim());
            if(a.isLoopbackAddress())
                return "a loopback address ("+a.getHostAddress()+")";
            if(a.isAnyLocalAddress())
                return "an any-local address ("+a.getHostAddress()+")";
            if(NetworkInterface.getByInetAddress(a)!=null)
                return "an address of this server ("+a.getHostAddress()+")";
        }catch(Exception e){
        }
        return null;
    }
}
