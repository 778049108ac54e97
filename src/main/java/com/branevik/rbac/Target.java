/*
 * Describes what an action acts on: a connected user (conn plus user), a job path, a filesystem
 * path or a url, plus an optional field name. Each factory method sets one kind on a new instance,
 * and withField adds the field afterwards. toString turns the target into a text description.
 */
package com.branevik.rbac;

public class Target {
	public String conn = null;
	public String user = null;
	public String job = null;
	public String path = null;
	public String url = null;
	public String field = null;

	public static Target none(){return(new Target());}
	public static Target user(String conn, String user){Target t = new Target(); t.conn = conn; t.user = user; return(t);}
	public static Target job(String job){Target t = new Target(); t.job = job; return(t);}
	public static Target path(String path){Target t = new Target(); t.path = path; return(t);}
	public static Target url(String url){Target t = new Target(); t.url = url; return(t);}
	/**
	 * Sets the field on this same instance and returns it, so calls like Target.user(c,
	 * u).withField(f) chain without making a copy.
	 */
	public Target withField(String field){this.field = field; return(this);}

	/**
	 * conn and field are not checked, so a target holding only a field still counts as none.
	 */
	public boolean isNone(){return(user == null && job == null && path == null && url == null);}
	/* Space-separated description of the target; urls are shown without credentials. */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		if (user != null) sb.append("user:").append(conn).append("/").append(user);
		if (job != null) sb.append(sb.length() > 0 ? " " : "").append("job:").append(job);
		if (path != null) sb.append(sb.length() > 0 ? " " : "").append("path:").append(path);
		if (url != null) sb.append(sb.length() > 0 ? " " : "").append("url:").append(com.branevik.rbac.Scope.stripCredentials(url));
		if (field != null) sb.append(sb.length() > 0 ? " " : "").append("field:").append(field);
		// With nothing set, the description is "-" rather than an empty string.
		return(sb.length() == 0 ? "-" : sb.toString());
	}
}
