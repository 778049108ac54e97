package branevik.tls;

import java.io.BufferedReader;
import java.util.Vector;
import java.util.regex.Pattern;

/** The reasons a keystore cannot be used, read from the table {@code /assets/tls/reasons.tsv} on the
 *  class path. Each row's pattern is matched against the raw error; the last row answers when none match.
 */
public class TlsReasons{
	public static class Reason{
		public String id="unknown", words="", next="";
		Pattern match=null;

		/** The reason and what to do about it, with {file} replaced by the file name. */
		public String text(String file){
			String f=file==null || file.equals("")?"the file":file;
			return (words+" "+next).replace("{file}", f).trim();
		}
	}

	/**
	 * Loaded once; a failed load still caches what was read or the fallback, and the table is not
	 * read again.
	 */
	static Vector<Reason> rows=null;

	static synchronized Vector<Reason> rows(){
		if(rows!=null) return rows;
		Vector<Reason> v=new Vector<Reason>();
		try{
			java.io.InputStream in=TlsReasons.class.getResourceAsStream("/assets/tls/reasons.tsv");
			if(in!=null){
				BufferedReader r=new BufferedReader(new java.io.InputStreamReader(in, "UTF8"));
				try{
					boolean header=true;
					String line;
					while((line=r.readLine())!=null){
						// Comments and blank lines are skipped; the first other line is the
						// header.
						if(line.startsWith("#") || line.trim().equals("")) continue;
						if(header){ header=false; continue; }
						// The -1 limit keeps trailing empty columns, so a row with an empty last
						// column still has four.
						String[] c=line.split("\t", -1);
						if(c.length<4) continue;
						Reason x=new Reason();
						x.id=c[0];
						// A bad pattern throws and ends the reading; rows read before it are kept.
						x.match=Pattern.compile(c[1], Pattern.CASE_INSENSITIVE);
						x.words=c[2];
						x.next=c[3];
						v.addElement(x);
					}
				}finally{
					r.close();
				}
			}
		}catch(Exception e){
			branevik.handlers.Log.log("SERVER", 1, "TLS reasons could not be read: "+e);
		}
		// Without the table, one catch-all reason, so there is always an answer.
		if(v.size()==0){
			Reason x=new Reason();
			// "." matches any non-empty text; empty text still gets this row as the last one.
			x.match=Pattern.compile(".");
			x.words="The key store could not be used.";
			x.next="Check that the file and its passwords are the ones the certificate was exported with.";
			v.addElement(x);
		}
		rows=v;
		return rows;
	}

	/** The first reason that matches, in table order; the last row when none does. */
	public static Reason of(String raw){
		String s=raw==null?"":raw;
		Vector<Reason> v=rows();
		for(int x=0; x<v.size(); x++)
			if(v.elementAt(x).match.matcher(s).find()) return v.elementAt(x);
		return v.lastElement();
	}

	/** The reason for a throwable, read from it and its causes. */
	public static Reason of(Throwable t){
		return of(raw(t));
	}

	/** The reason in words for the file, followed by the raw text. */
	public static String explain(String raw, String path){
		Reason r=of(raw);
		return r.text(name(path))+(raw==null || raw.equals("")?"":" ("+raw+")");
	}

	/** The messages of the throwable and up to three of its causes, outermost first. */
	public static String raw(Throwable t){
		StringBuffer sb=new StringBuffer();
		// At most four throwables: t and three causes, e.g. "IOException: a /
		// IllegalStateException".
		for(int x=0; t!=null && x<4; x++, t=t.getCause()){
			if(sb.length()>0) sb.append(" / ");
			sb.append(t.getMessage()==null?t.getClass().getSimpleName():t.getClass().getSimpleName()+": "+t.getMessage());
		}
		return sb.toString();
	}

	/** The file name alone, without its folder or URL. */
	public static String name(String path){
		if(path==null || path.equals("")) return "";
		String p=path.replace('\\', '/');
		if(p.indexOf("://")>=0){
			try{ p=new com.branevik.client.VRL(path).getPath(); }catch(Exception e){
				p=p.substring(p.indexOf("://")+3);
				if(p.indexOf("@")>=0) p=p.substring(p.lastIndexOf("@")+1);
			}
		}
		// A trailing slash is dropped so a folder path still yields its last name.
		if(p.endsWith("/")) p=p.substring(0, p.length()-1);
		return p.substring(p.lastIndexOf('/')+1);
	}
}
