/*
 * Gives flow tasks a read-only client for a server-side VFS, reached through Bridge. login2
 * records the username, the password, an optional client id and the server group, which is taken
 * from the URL's host. list and stat send the group, username and path to Bridge, so login2 must
 * run first. The write operations return false and the stream methods return null.
 */
package tasks;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class VFSTaskClient extends GenericClient
{

	String url = "";
	
	public VFSTaskClient(String url, String header, Vector log)
	{
		super(header, log);
		if(url.endsWith("/"))
			url = url.substring(0, url.lastIndexOf("/"));
		this.url = url;
		// Field initializers run after super(header, log) returns and before this body, so config
		// already exists here.
		config.put("protocol", "VFS");
	}
	
	Properties config = new Properties();
	
	public String login2(String username, String password, String clientid) throws Exception
	{
		config.put("username", username);
		config.put("password", password);
		if(clientid!=null)
			config.put("clientid", clientid);
		config.put("serverGroup", new VRL(url).getHost());
		return "";
	}
	
	public Vector list(String path, Vector v) throws Exception
	{
		Vector list = (Vector)Bridge.call("vfsList", new Class[]{ String.class, String.class, String.class }, new Object[]{ config.getProperty("serverGroup"), config.getProperty("username"), path });
		// A null listing leaves v as it was.
		if(list!=null)
			v.addAll(list);
		return v;
	}
	
	public boolean delete(String path) throws Exception
	{
		return false;
		
	}
	
	public boolean makedir(String path) throws Exception
	{
		return false;
		
	}
	
	public boolean makedirs(String path) throws Exception
	{
		return false;
		
	}
	
	public boolean rename(String rnfr, String rnto) throws Exception
	{
		return false;
		
	}
	
	public Properties stat(String path) throws Exception
	{
		return (Properties)Bridge.call("vfsItem", new Class[]{ String.class, String.class, String.class }, new Object[]{ config.getProperty("serverGroup"), config.getProperty("username"), path });
	}
	
	public boolean mdtm(String path, long modified) throws Exception
	{
		return false;
		
	}
	
	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception
	{
		return null;
	}
	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception
	{
		return null;
	}
}
