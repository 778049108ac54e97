package branevik.handlers.log;

import com.branevik.client.File_S;

import branevik.handlers.Common;
import branevik.server.ServerStatus;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * SQL target: one row per record through the configured INSERT statement,
 * on its own connection. A failed insert drops the rest of the batch and
 * disconnects; the next batch reconnects.
 */
public class LogTargetSQL extends QueuedLogTarget
	{
	Connection conn=null;
	PreparedStatement insert=null;
	long row_num=0;
	long next_connect=0;
	//one driver class loader per db_driver_file list, reused across reconnects
	static final HashMap driver_loaders=new HashMap();

	public LogTargetSQL(Properties config)
		{
		super(config,"sql");
		if(SG(config,"db_url","").equals(""))
			throw new IllegalArgumentException("no database URL");
		start();
		}

	@Override
	protected void write(ArrayList batch) throws Exception
		{
		// During the 5 s backoff, whole batches are dropped without trying to connect.
		if(conn==null && !connect())
			{
			dropped.addAndGet(batch.size());
			return;
			}
		for(int x=0;x<batch.size();x++)
			{
			Rec r=(Rec)batch.get(x);
			try
				{
				// db_insert must take its parameters in this order: time, tag, raw data (not the
				// formatted record), row number.
				insert.setLong(1,r.time);
				insert.setString(2,r.tag);
				insert.setString(3,r.data);
				// Incremented before executing. After a failure, the reconnect reseeds row_num
				// from the count query.
				insert.setLong(4,++row_num);
				insert.executeUpdate();
				sent.incrementAndGet();
				}
			catch(Exception e)
				{
				//the unwritten remainder of the batch is lost with this
				//connection - counted and skipped, reconnect for the next one
				error(e);
				dropped.addAndGet(batch.size()-x);
				disconnect();
				next_connect=System.currentTimeMillis()+5000;
				return;
				}
			}
		}

	//connect failures back off for 5s before retrying
	boolean connect()
		{
		if(System.currentTimeMillis()<next_connect)
			return(false);
		try
			{
			conn=connection(config);
			// Autocommit means each row is committed on its own, with no batch transaction.
			conn.setAutoCommit(true);
			Statement st=conn.createStatement();
			try
				{
				// The first column of the first row seeds row_num. An empty result keeps the
				// previous value.
				ResultSet rs=st.executeQuery(SG(config,"db_query_count",""));
				if(rs.next())
					row_num=rs.getLong(1);
				rs.close();
				}
			finally
				{
				st.close();
				}
			insert=conn.prepareStatement(SG(config,"db_insert",""));
			return(true);
			}
		catch(Throwable t)
			{
			error(t);
			// Clears any half-opened connection or statement.
			disconnect();
			next_connect=System.currentTimeMillis()+5000;
			return(false);
			}
		}

	void disconnect()
		{
		// Separate try blocks, so a failed statement close still closes the connection.
		try{if(insert!=null)insert.close();}catch(Exception e){}
		try{if(conn!=null)conn.close();}catch(Exception e){}
		insert=null;
		conn=null;
		}

	@Override
	protected void close()
		{
		disconnect();
		}

	//opens a new connection with the configured driver
	static Connection connection(Properties config) throws Exception
		{
		// db_pass is stored encoded and is decoded only here.
		String password=ServerStatus.thisObj.common_code.decode_pass(SG(config,"db_pass",""));
		Properties props=new Properties();
		props.setProperty("user",SG(config,"db_user",""));
		props.setProperty("password",password);
		//An optional semicolon-separated db_driver_file list is loaded through
		//its own class loader when the classloader security property is on;
		//otherwise the server's class loader is used.
		String files=SG(config,"db_driver_file","");
		Driver driver;
		if(!files.equals("") && System.getProperty("crushmft.security.classloader","false").equals("true"))
			{
			URLClassLoader loader;
			synchronized(driver_loaders)
				{
				loader=(URLClassLoader)driver_loaders.get(files);
				if(loader==null)
					{
					String[] f=files.split(";");
					URL[] us=new URL[f.length];
					for(int x=0;x<f.length;x++)
						us[x]=new File_S(f[x]).toURI().toURL();
					loader=new URLClassLoader(us);
					driver_loaders.put(files,loader);
					}
				}
			// Loaded without initialization, through a loader over the listed files.
			driver=Common.newDriver(Class.forName(SG(config,"db_driver",""),false,loader));
			}
		else
			driver=Common.newDriver(ServerStatus.classLoader.loadClass(SG(config,"db_driver","")));
		Connection c=driver.connect(SG(config,"db_url",""),props);
		// Driver.connect returns null for URLs the driver does not handle; this turns that into an
		// error.
		if(c==null)
			throw new Exception("the driver does not accept the URL "+SG(config,"db_url",""));
		return(c);
		}
	}
