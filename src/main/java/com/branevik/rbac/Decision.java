package com.branevik.rbac;

/**
 * The answer to an access check: allowed or not, where an allowance
 * came from, and why a denial was given.
 */
public class Decision {
    public boolean allowed=false;
    public String source="";
    public String reason="";

    public static Decision allow(String source){
        Decision d=new Decision();
        d.allowed=true;
        d.source=source==null?"":source;
        d.reason="allowed by "+d.source;
        return d;
    }
    public static Decision deny(String why){
        Decision d=new Decision();
        d.reason=why==null?"":why;
        return d;
    }
}
