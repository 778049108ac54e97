/*
 * Runs a configured SQL statement for each item that matches the source filter and turns every
 * returned row into a new item. run builds the statement from db_query, with the item's and the
 * job info's values escaped by sqlEscapeProps, on one connection from getConnection that is closed
 * at the end. getConnection expands the connection settings, loads the named JDBC driver and
 * connects with user and password properties. The driver comes either from listed jar files,
 * cached per file list and class, or from the shared class loader. With rollback on, all
 * statements share one transaction, committed after the loop or rolled back on error.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.utils.fips.Fips;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class SQLTask extends Task
	{
	/**
	 * Keyed by the driver file list, a colon and the driver class. The map is static, so every
	 * SQLTask reuses a driver once loaded for that pair.
	 */
	static Properties driverCache = new Properties();

	public SQLTask(Properties prefs, Vector items, Properties info, Vector threads)
		{
		super(prefs, items, info, threads);
		}

	public void run()
		{
		if(Fips.on())Fips.inForce("task.driver", "the SQL task (its JDBC driver)");
		Connection conn = null;
		Properties fake_item = null;
		try
			{
			// newItems starts as a copy of the input, so source items pass through and result rows
			// are appended after them.
			newItems = (Vector) items.clone();
			// With no input, a placeholder item makes the query run once. It is not in the
			// newItems copy, and the removal at the end covers the error path that appends
			// lastItem.
			if(items.size() == 0)
				{
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
				}
			
			conn = getConnection();
			if(prefs.getProperty("rollback", "false").equals("true"))
				conn.setAutoCommit(false);

			// Job info is escaped once for all items; each item is escaped afresh inside the loop.
			Properties info_escaped = sqlEscapeProps(info, 0);
			for(int x = 0; x < items.size(); x++)
				{
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if(Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0))
					{
					Start.checkStatus(tracker, this);
					// The SQL text is the expanded db_query; no parameters are bound to the
					// prepared statement.
					String sql = replace_vars_line(prefs.getProperty("db_query"), sqlEscapeProps(item, 0), info_escaped);
					PreparedStatement ps = conn.prepareStatement(sql);
					msg("Executing SQL:" + sql);
					int count = 0;
					ps.execute();
					boolean bad_oracle = false;
					
					msg("Looping through query results...");
					// Walks at most 10 results. An update count is stored as result_count and
					// skipped with getMoreResults; the first ResultSet is read in full and ends
					// the walk. A null ResultSet with update count -1 means no results remain.
					loops: for(int loops = 0; loops < 10; loops++)
						{
						ResultSet rs = ps.getResultSet();
						if (rs==null)
							{
							count = ps.getUpdateCount();
							if (count>=0)
								{
								msg("Result count:"+count);
								item.put("result_count",""+count);
								ps.getMoreResults();
								}
							} else {
									msg("Got ResultSet for query...");
								}
						if(rs == null && count < 0)
							break loops;
						if(rs != null)
							{
							Vector cols = new Vector();
							// The date pattern comes from a system property, defaulting to
							// MM/dd/yyyy hh:mm:ss aa in the US locale.
							SimpleDateFormat logDateFormat = new SimpleDateFormat(System.getProperty("crushmft.log_date_format", "MM/dd/yyyy hh:mm:ss aa"), Locale.US);
							rows: while(rs.next())
								{
								count++;
								Properties p = new Properties();
								// row is the running count, so the second row gets row 2; count
								// can start above 0 if an update count was read first.
								p.put("row", "" + count);
								// Each column is stored under its label and again under the
								// lower-cased label, so FileName is readable as filename too. A
								// timestamp or double that fails to read is stored as empty under
								// the lower-case key only.
								column: for(int xx = 0; xx < rs.getMetaData().getColumnCount(); xx++)
									{
									String key = rs.getMetaData().getColumnLabel(xx + 1);
									// timestamps are formatted with the log date format
									if(rs.getMetaData().getColumnTypeName(xx + 1).equalsIgnoreCase("TIMESTAMP"))
										{
										try
											{
											p.put(key, logDateFormat.format(new Date(rs.getTimestamp(xx + 1).getTime())));
											}
										catch(Exception e)
											{
											msg(e);
											}
										}
									// doubles are read as longs, so any decimals are dropped
									else if(rs.getMetaData().getColumnTypeName(xx + 1).equalsIgnoreCase("DOUBLE"))
										{
										try
											{
											p.put(key, "" + rs.getLong(xx + 1));
											}
										catch(Exception e)
											{
											msg(e);
											}
										}
									else
										{
										String val = null;
										try
											{
											val = rs.getString(xx + 1);
											}
										catch(Exception e)
											{
											// a driver that rejects reading the row stops the whole query
											if(("" + e).toUpperCase().indexOf("RESULTSET.NEXT WAS NOT CALLED") >= 0)
												bad_oracle = true;
											else
												msg(e);
											}
										if(bad_oracle)
											break column;
										if(val == null)
											val = "null";
										p.put(key, val);
										}
									if(!bad_oracle)
										{
										p.put(key.toLowerCase(), p.getProperty(key, ""));
										cols.addElement(key);
										}
									}
								if(bad_oracle)
									break rows;
								// Each row's columns are also copied onto the source item, so
								// after several rows the item holds the last row's values.
								item.putAll(p);
								if (!p.containsKey("url")) p.put("url", "sql://"+count+"/"+p);
								
								newItems.addElement(p);
								addStat(p, true);
								msg("Result:" + p);
								// isClosed may be unsupported by some drivers; any error from it
								// is ignored and reading continues.
								try
									{
									if(rs.isClosed())
										break rows;
									}
								catch(Throwable t)
									{
									}
								}
							rs.close();
							// sql_columns receives each label once per row, so two rows of three
							// columns give six entries.
							item.put("sql_columns", cols);
							msg("Finished looping through query results...:"+count);
							break loops;
							}
						}
					// A rejected read also ends the item loop, before this item's success log
					// entry.
					if(bad_oracle)
						break;
					ps.close();
					log(true, "true", item);
					// process_first stops after the first matching item.
					if(prefs.getProperty("process_first", "false").equals("true"))
						break;
					}
				}
			
			if(prefs.getProperty("rollback", "false").equals("true"))
				conn.commit();
			}
		catch(Exception e)
			{
			// An error whose text contains FETCH OUT OF SEQUENCE is neither recorded as the task
			// error nor rolled back; any other error is recorded and rolled back when rollback is
			// on.
			if(("" + e).toUpperCase().indexOf("FETCH OUT OF SEQUENCE") < 0)
				{
				error = e;
				msg(e);
				log(false, e.toString(), null);
				try
					{
					if(conn != null && prefs.getProperty("rollback", "false").equals("true"))
						conn.rollback();
					}
				catch(SQLException ee)
					{
					msg(ee);
					log(false, ee.toString(), null);
					}
				}
			if(!inList(newItems, lastItem))
				newItems.addElement(lastItem);
			}
		msg("Ending SQL with newItems.size:"+newItems.size());
		try
			{
			if(conn != null)
				conn.close();
			}
		catch(Exception e)
			{
			}
		// Drops the placeholder in case the error path appended it as lastItem.
		if(fake_item != null)
			newItems.remove(fake_item);
		}

	
	/**
	 * Backslash and percent become underscores, single quotes are doubled, and the
	 * {sql_start}/{sql_end} markers are renamed, so O'Brien\50% becomes O''Brien_50_.
	 */
	private static String sqlEscapeValue(String v)
	{
	    v=Common.replace_str(v, "\\", "_");
	    v=Common.replace_str(v, "%", "_");
	    v=Common.replace_str(v, "'", "''");
	    v=Common.replace_str(v, "{sql_start}", "_sql_start_");
	    v=Common.replace_str(v, "{sql_end}", "_sql_end_");
	    return v;
	}
	
	/**
	 * Returns a copy of the provided Properties object with string values sanitized for safe use in SQL queries.
	 * 
	 * This method clones the input properties and, for all keys whose values are String,
	 * applies a series of escape transformations (backslashes, percent signs, single quotes,
	 * and special SQL marker sequences) to help prevent SQL injection and formatting issues.
	 * For values of type Vector or Properties, corresponding escaping is applied recursively.
	 * The original properties object is not modified.
	 *
	 * @param p the Properties object containing values to be SQL-escaped; may be null
	 * @param depth recursion depth, for nested Properties/Vector
	 * @return a new Properties object with SQL-escaped values, or null if the input is null
	 */
	private static Properties sqlEscapeProps(Properties p, int depth)
	{
	    if (p == null) return null;
	    Properties out = (Properties) p.clone();
	    // Beyond depth 20 the nested copy is returned unescaped, which bounds recursion on
	    // self-referencing structures.
	    if (depth > 20) return out; 
	    Enumeration<Object> keys = out.keys();
	    while (keys.hasMoreElements())
	    {
	        String key = keys.nextElement().toString();
	        Object val = out.get(key);
	        if (val instanceof String)
	        {
	            out.put(key, sqlEscapeValue((String)val));
	        }
	        else if (val instanceof Properties)
	        {
	            out.put(key, sqlEscapeProps((Properties)val, depth+1));
	        }
			else if (val instanceof java.util.Vector)
			{
				// The clone is shallow, so vectors are rebuilt into new Vectors rather than
				// changed in place; elements that are neither String nor Properties are kept as
				// they are.
				java.util.Vector<?> vin = (java.util.Vector<?>) val;
				java.util.Vector<Object> vout = new java.util.Vector<Object>();
				for (int i = 0; i < vin.size(); i++)
				{
					Object el = vin.elementAt(i);
					if (el instanceof Properties)
					{
						vout.addElement(sqlEscapeProps((Properties) el, depth+1));
					}
					else if (el instanceof String)
					{
						vout.addElement(sqlEscapeValue((String) el));
					}
					else
					{
						vout.addElement(el);
					}
				}
				out.put(key, vout);
			}
	    }
	    return out;
	}

	/**
	 * Instantiate a JDBC Driver under the given ClassLoader.
	 * Verifies the class implements java.sql.Driver and uses its
	 * public no-arg constructor.
	 */
	static Driver newDriver(ClassLoader cl, String db_driver) throws Exception {
	    Class<?> drvCls = cl.loadClass(db_driver);
	    // A class named in db_driver that is not a Driver is loaded but never instantiated.
	    if (!Driver.class.isAssignableFrom(drvCls)) {
	        throw new Exception("Not a JDBC driver: " + db_driver);
	    }
	    return (Driver) drvCls.getConstructor().newInstance();
	}

	public java.sql.Connection getConnection() throws Exception
		{
		java.sql.Connection conn = null;
		// Connection settings are not tied to a real item, so variable expansion gets this
		// placeholder item with a url.
		Properties fake_item = new Properties();
		fake_item.put("url", "ftp://127.0.0.1/");
		String db_url = replace_vars_line(prefs.getProperty("db_url"), fake_item, info);
		try
			{
			String db_pass = "";
			{
			// The stored db_pass goes through Common.encryptDecrypt with false before variables
			// are expanded in it.
			db_pass = Common.encryptDecrypt(prefs.getProperty("db_pass"), false);
			db_pass = replace_vars_line(db_pass, fake_item, info);
			}
			String db_user = replace_vars_line(prefs.getProperty("db_user"), fake_item, info);
			String db_driver_file = replace_vars_path(prefs.getProperty("db_driver_file"), fake_item, info);
			String db_driver = replace_vars_line(prefs.getProperty("db_driver"), fake_item, info);
		    // Any driver class name containing DERBY, in any case, is rejected before loading.
		    if (db_driver.toUpperCase().indexOf("DERBY")>=0)throw new Exception("Derby driver is not allowed for SQLTask due to security risks.");
			if(!db_driver_file.equals(""))
				{
				if(!driverCache.containsKey(db_driver_file + ":" + db_driver))
					{
					// db_driver_file may list several jars separated by semicolons, each turned
					// into a file URL.
					String[] db_drv_files = db_driver_file.split(";");
					final URL[] urls = new URL[db_drv_files.length];
					for(int x = 0; x < db_drv_files.length; x++)
						urls[x] = new File_U(db_drv_files[x]).toURI().toURL();

					AccessController.doPrivileged(new PrivilegedAction()
						{
						public Object run()
							{
							try
								{
								Driver driver = null;
								ClassLoader cl = null;
								// Unless the classloader system property is true, the jar URLs are
								// not used and the class comes from the shared loader; when it is
								// true, a new URLClassLoader over the jars loads it.
								if (!System.getProperty("crushmft.security.classloader","false").equals("true"))
									cl = Common.common_classLoader;
								else
									cl = new URLClassLoader(urls);
								driver = newDriver(cl, db_driver);
								driverCache.put(db_driver_file + ":" + db_driver, driver);
								}
							catch(Exception e)
								{
								msg(e);
								// Wrapping in RuntimeException lets the failure leave doPrivileged
								// and fail getConnection.
								throw new RuntimeException(e);
								}
							return null;
							}
						});
					}
				Properties props = new Properties();
				props.setProperty("user", db_user);
				props.setProperty("password", db_pass);
				conn = ((Driver) driverCache.get(db_driver_file + ":" + db_driver)).connect(db_url, props);
				}
			else
				{
				// Without a driver file, a new Driver is made on every call from the shared loader
				// and is not cached.
				Driver driver = newDriver(Common.common_classLoader, db_driver);
				
				Properties props = new Properties();
				props.setProperty("user", db_user);
				props.setProperty("password", db_pass);
				conn = driver.connect(db_url, props);
				}
			// Autocommit is always set on here; run turns it off afterwards when rollback is on.
			conn.setAutoCommit(true);
			}
		catch(Exception e)
			{
			msg(e);
			throw e;
			}
		return conn;
		}
	}
