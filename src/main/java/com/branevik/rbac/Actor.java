package com.branevik.rbac;

/**
 * Who a piece of work runs for (a user, a token or a job), with the
 * path, endpoint and profile rules it is held to while it runs. A
 * root-equivalent actor is held to none of them.
 */
public class Actor {
    public String kind="user";
    public String name="";
    public boolean rootEquivalent=false;
    public PathPolicy paths=null;
    public EndpointPolicy endpoints=null;
    public ProfileRule profiles=null;
    public Object principal=null; //-- the Principal or RunAuthority acted for

    public Actor(){
    }
    public Actor(String kind,String name,boolean rootEquivalent,PathPolicy paths,EndpointPolicy endpoints,Object principal){
        this.kind=kind;
        this.name=name;
        this.rootEquivalent=rootEquivalent;
        this.paths=paths;
        this.endpoints=endpoints;
        this.principal=principal;
    }
    public String toString(){
        return kind+" "+name;
    }
}
