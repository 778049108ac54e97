package com.branevik.rbac;

/**
 * The actor the current thread works for, and the path and endpoint
 * guards applied to it. Each guard is "off", "report" (a refusal is
 * only reported) or "enforce" (it is reported and thrown).
 */
public class Current {
    static final ThreadLocal actor=new ThreadLocal();
    public static String pathMode="report";
    public static String endpointMode="report";
    public static Reporter reporter=null;

    public interface Reporter {
        public void report(String event,Actor actor,String detail,String reason,boolean refused);
    }

    /** Binds the actor (null unbinds) and returns the one bound before. */
    public static Actor bind(Actor a){
        Actor prior=get();
        if(a==null)
            actor.remove();
        else
            actor.set(a);
        return prior;
    }
    public static void restore(Actor prior){
        bind(prior);
    }
    public static Actor get(){
        return (Actor)actor.get();
    }
    /** Throws a SecurityException when the guard refuses the local path. */
    public static void checkPath(String path){
        Actor a=get();
        if(a==null||a.rootEquivalent||a.paths==null)
            return;
        guard("guard.path",pathMode,a,path,a.paths.check(path));
    }
    /**
     * Throws a SecurityException when the guard refuses the url; host is
     * the host it reaches. A connection profile is checked by the
     * actor's profile rule where it has one.
     */
    public static void checkUrl(String url,String host){
        Actor a=get();
        if(a==null||a.rootEquivalent||url==null)
            return;
        String profile=Scope.profileName(url);
        String why=null;
        if(profile!=null&&a.profiles!=null){
            String rest=url.substring(url.indexOf("{connect_end}")+"{connect_end}".length());
            why=a.profiles.check(profile,rest.equals("")?null:rest);
            if(why==ProfileRule.NEEDS_URL){
                Resolver r=a.endpoints==null?null:a.endpoints.resolver;
                why=a.profiles.checkUrl(profile,rest,r==null?null:r.profileUrl(profile));
            }
        }else if(a.endpoints!=null)
            why=a.endpoints.check(url,host);
        guard("guard.endpoint",endpointMode,a,Scope.stripCredentials(url),why);
    }
    static void guard(String event,String mode,Actor a,String detail,String why){
        if(why==null||mode.equals("off"))
            return;
        boolean enforce=mode.equals("enforce");
        if(reporter!=null)
            reporter.report(event,a,detail,why,enforce);
        if(enforce)
            throw new SecurityException("Access denied: "+why);
    }
}
