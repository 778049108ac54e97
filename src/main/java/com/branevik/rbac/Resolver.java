package com.branevik.rbac;

import java.util.Vector;

/**
 * Lookups a scope is resolved against, supplied by the server.
 */
public interface Resolver {
    public boolean isMember(String conn,String user,String group);
    public Vector vfsUrls(String conn,String admin);
    /**
     * The answer may be null or empty; checkUrl refuses both.
     */
    public String profileUrl(String name);
}
