package branevik.activity;

import com.branevik.utils.activity.StoreConfig;
import com.branevik.utils.activity.sql.SqlBackend;
import com.branevik.utils.activity.sql.SqlSchema;

import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

/**
 * Activity's two SQL admin actions.
 */
public class SqlAdmin
{
	/**
	 * The schema DDL for "sql_ddl", otherwise the connection test's
	 * result text. Throws when no database is set at all.
	 */
	public static Object action(String action) throws Exception
	{
		StoreConfig c = Activity.config();
		// A blank or whitespace-only URL counts as unset, for both actions.
		if (c.sqlUrl == null || c.sqlUrl.trim().isEmpty())
			throw new Exception("no database is set (activity_sql_url)");
		if (action.equals("sql_ddl"))
			return(new SqlSchema(SqlBackend.dialectOf(c)).ddl());
		// Any action other than "sql_ddl" runs the connection test.
		String out = SqlBackend.test(c);
		// The test still runs without the licence; the note tells the admin the database will not
		// be used.
		if (!Activity.enterprise())
			out += ". " + Licensing.refused(Feature.REPORTS_SCHEDULED, "reports in an external database") + " Without it the server keeps using its own files.";
		return(out);
	}
}
