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

    /** The reason the resolved addresses of host are closed, or null. The
        caller resolves once and posts to the address checked here. */
    public static String closedAddress(String host, InetAddress[] all){
        try{
            // This overload can be called on its own, so it checks the metadata names here as
            // well.
            if(host.equalsIgnoreCase("metadata.google.internal") || host.equalsIgnoreCase("metadata")) return host+" is a cloud metadata service";
            for(int x=0;x<all.length;x++){
                InetAddress a=all[x];
                String ip=a.getHostAddress();
                InetAddress inner=embeddedIPv4(a); /* an address that wraps an IPv4 is judged as that IPv4 */
                if(inner!=null) a=inner;
                // ip keeps the address as resolved for the message, even when a has been replaced
                // by the IPv4 it wraps.
                if(a.isLoopbackAddress() || a.isAnyLocalAddress()) return host+" is this machine ("+ip+")";
                if(a.isLinkLocalAddress()) return host+" is a link-local address ("+ip+")";
                /* the addresses the endpoint policy counts as this machine's own */
                if(EndpointPolicy.closedAddress(a.getHostAddress())!=null) return host+" is this machine ("+ip+")";
                // Both the address as resolved and its unwrapped IPv4 form are compared with the
                // metadata address.
                if(ip.equals("169.254.169.254") || ip.equalsIgnoreCase("fd00:ec2:0:0:0:0:0:254") || a.getHostAddress().equals("169.254.169.254")) return host+" is a cloud metadata service ("+ip+")";
                if(privateNetwork(a)) return host+" is a private network address ("+ip+")";
            }
            return null;
        } catch(Exception e){ return "the name "+host+" does not resolve"; }
    }

    /** Site-local and multicast addresses, 0.0.0.0/8, carrier-grade NAT
        100.64.0.0/10, and IPv6 unique local addresses fc00::/7. */
    static boolean privateNetwork(InetAddress a){
        byte[] b=a.getAddress();
        if(a.isSiteLocalAddress() || a.isMulticastAddress()) return true;
        if(b.length==4) return (b[0]&0xff)==0 || ((b[0]&0xff)==100 && (b[1]&0xc0)==64);
        // fc00::/7 means a first byte of 0xfc or 0xfd. Masking off the lowest bit compares both
        // with 0xfc.
        return (b[0]&0xfe)==0xfc;
    }

    /** The IPv4 wrapped in an IPv4-compatible ::a.b.c.d or a NAT64
        64:ff9b::a.b.c.d address, or null if there is none. */
    static InetAddress embeddedIPv4(InetAddress a){
        try{
            byte[] b=a.getAddress();
            if(b.length!=16) return null;
            boolean compatible=true;
            for(int x=0;x<12;x++) if(b[x]!=0) compatible=false;
            // The NAT64 prefix 64:ff9b::/96 is the bytes 00 64 ff 9b, followed by eight zero
            // bytes.
            boolean nat64=(b[0]&0xff)==0 && (b[1]&0xff)==0x64 && (b[2]&0xff)==0xff && (b[3]&0xff)==0x9b;
            for(int x=4;nat64 && x<12;x++) if(b[x]!=0) nat64=false;
            if(!compatible && !nat64) return null;
            return InetAddress.getByAddress(new byte[]{b[12],b[13],b[14],b[15]});
        } catch(Exception e){ return null; }
    }
}
