package com.branevik.utils.activity.sql;

import java.util.Locale;

/**
 * Vendor-specific DDL, type mapping and date arithmetic for the supported databases, so the rest
 * of the SQL code is one code path.
 */
public abstract class SqlDialect {

   public static final String MYSQL = "mysql";
   public static final String MARIADB = "mariadb";
   public static final String MSSQL = "mssql";
   public static final String ORACLE = "oracle";
   public static final String POSTGRESQL = "postgresql";

   /**
    * Resolve a connection to its dialect. {@code type} is the declared database type and wins
    * when present; otherwise the dialect is inferred from the JDBC URL.
    * Returns null for anything unrecognized.
    */
   public static SqlDialect of(String type, String url) {
      // Lower-cased with Locale.ROOT so matching does not depend on the default locale.
      String t = type == null ? "" : type.trim().toLowerCase(java.util.Locale.ROOT);
      String u = url == null ? "" : url.trim().toLowerCase(java.util.Locale.ROOT);
      // The URL is used only when no type is declared; a declared but unknown type returns null
      // even when the URL is recognizable.
      if(t.isEmpty()) {
         if(u.startsWith("jdbc:mariadb:"))
            t = MARIADB;
         else if(u.startsWith("jdbc:mysql:"))
            t = MYSQL;
         else if(u.startsWith("jdbc:sqlserver:") || u.startsWith("jdbc:jtds:"))
            t = MSSQL;
         else if(u.startsWith("jdbc:oracle:"))
            t = ORACLE;
         else if(u.startsWith("jdbc:postgresql:"))
            t = POSTGRESQL;
      }
      switch (t) {
         case MYSQL:
            return new MySql();
         case MARIADB:
            return new MariaDb();
         // "sqlserver" and "postgres" work only as declared types; inference from the URL yields
         // the canonical constants.
         case MSSQL:
         case "sqlserver":
            return new SqlServer();
         case ORACLE:
            return new Oracle();
         case POSTGRESQL:
         case "postgres":
            return new Postgres();
      }
      return null;
   }

   /** The {@link #of} type token. */
   public abstract String name();

   public abstract String driverClass();

   public String bigint() {
      return "BIGINT";
   }

   public String varchar(int n) {
      return "VARCHAR(" + n + ")";
   }

   /** Sized passthrough text column type. */
   public abstract String text();

   /** Width {@link #text()} holds. */
   public int textMax() {
      // Subclasses that change text() override this too, for example Oracle's 1000 CHAR column and
      // 1000 here.
      return 2000;
   }

   /** The full-row document column. */
   public abstract String json();

   /** Engine/charset clause appended to CREATE TABLE. Empty means database defaults. */
   public String tableSuffix() {
      // The suffix is appended right after the column list, so a non-empty one must start with a
      // space.
      return "";
   }

   /** Row-limit clause appended to a SELECT. */
   public String limit(String select, int n) {
      return select + " LIMIT " + n;
   }

   /** Create or replace a view across dialects. */
   public String createView(String name, String select) {
      return "CREATE OR REPLACE VIEW " + name + " AS " + select;
   }

   /** Millisecond-epoch expression to a timestamp expression. */
   public abstract String timestamp(String ts);

   /** Existence probe; returns no rows. */
   public String probe(String table) {
      // WHERE 1=0 means success alone shows the table exists and can be read; no data is returned.
      return "SELECT 1 FROM " + table + " WHERE 1=0";
   }

   public String dropTable(String table) {
      return "DROP TABLE " + table;
   }

   public String dropView(String view) {
      return "DROP VIEW " + view;
   }

   /** Whether auto-commit must be off for cursor-streaming result sets to work. */
   public boolean streamNeedsTransaction() {
      return false;
   }

   /** Rows to buffer per fetch while streaming a result set. */
   public int streamFetchSize() {
      return 2000;
   }

   @Override
   public String toString() {
      // Prints as the of() type token.
      return name();
   }

   public static class MySql extends SqlDialect {
      @Override
      public String name() {
         return MYSQL;
      }

      @Override
      public String driverClass() {
         return "com.mysql.cj.jdbc.Driver";
      }

      @Override
      public String text() {
         return "TEXT";
      }

      @Override
      public int textMax() {
         return 4000;
      }

      @Override
      public String json() {
         return "LONGTEXT";
      }

      @Override
      public String tableSuffix() {
         return " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
      }

      @Override
      public String timestamp(String ts) {
         // FROM_UNIXTIME takes seconds, and the division keeps the millisecond fraction.
         return "FROM_UNIXTIME(" + ts + " / 1000)";
      }

      @Override
      public int streamFetchSize() {
         return Integer.MIN_VALUE; // MySQL's way of asking for a real cursor
      }
   }

   /** MySQL-compatible, with its own driver. */
   public static class MariaDb extends MySql {
      @Override
      public String name() {
         return MARIADB;
      }

      @Override
      public String driverClass() {
         return "org.mariadb.jdbc.Driver";
      }

      @Override
      public int streamFetchSize() {
         // Resets the inherited MIN_VALUE, so MariaDB streams with an ordinary positive fetch
         // size.
         return 2000;
      }
   }

   public static class SqlServer extends SqlDialect {
      @Override
      public String name() {
         return MSSQL;
      }

      @Override
      public String driverClass() {
         return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
      }

      @Override
      public String varchar(int n) {
         // NVARCHAR stores Unicode, and n counts characters.
         return "NVARCHAR(" + n + ")";
      }

      @Override
      public String text() {
         return "NVARCHAR(2000)";
      }

      @Override
      public String json() {
         return "NVARCHAR(MAX)";
      }

      @Override
      public String limit(String select, int n) {
         // SQL Server accepts OFFSET/FETCH only after an ORDER BY, so select must end with one.
         return select + " OFFSET 0 ROWS FETCH NEXT " + n + " ROWS ONLY";
      }

      @Override
      public String createView(String name, String select) {
         // SQL Server has no CREATE OR REPLACE VIEW; CREATE OR ALTER is its equivalent.
         return "CREATE OR ALTER VIEW " + name + " AS " + select;
      }

      @Override
      public String timestamp(String ts) {
         // With an integer ts the division truncates, so the timestamp has whole-second precision.
         return "DATEADD(SECOND, " + ts + " / 1000, CAST('1970-01-01' AS DATETIME2))";
      }
   }

   public static class Oracle extends SqlDialect {
      @Override
      public String name() {
         return ORACLE;
      }

      @Override
      public String driverClass() {
         return "oracle.jdbc.OracleDriver";
      }

      @Override
      public String bigint() {
         // 19 digits hold any Java long: Long.MAX_VALUE is 9223372036854775807.
         return "NUMBER(19)";
      }

      @Override
      public String varchar(int n) {
         return "VARCHAR2(" + n + " CHAR)"; // CHAR length semantics
      }

      @Override
      public String text() {
         return "VARCHAR2(1000 CHAR)";
      }

      @Override
      public int textMax() {
         return 1000;
      }

      @Override
      public String json() {
         return "CLOB";
      }

      @Override
      public String limit(String select, int n) {
         return select + " FETCH FIRST " + n + " ROWS ONLY";
      }

      @Override
      public String timestamp(String ts) {
         // Oracle division is not integer division, so fractional seconds carry into the interval.
         return "(TIMESTAMP '1970-01-01 00:00:00' + NUMTODSINTERVAL(" + ts + " / 1000, 'SECOND'))";
      }

      @Override
      public String probe(String table) {
         return "SELECT 1 FROM " + table + " WHERE 1=0";
      }

      @Override
      public String dropTable(String table) {
         return "DROP TABLE " + table + " PURGE"; // skip the recycle bin
      }
   }

   public static class Postgres extends SqlDialect {
      @Override
      public String name() {
         return POSTGRESQL;
      }

      @Override
      public String driverClass() {
         return "org.postgresql.Driver";
      }

      @Override
      public String text() {
         return "VARCHAR(2000)";
      }

      @Override
      public String json() {
         return "TEXT";
      }

      @Override
      public String timestamp(String ts) {
         // Dividing by 1000.0 forces non-integer division, so milliseconds are kept.
         return "TO_TIMESTAMP(" + ts + " / 1000.0)";
      }

      @Override
      public boolean streamNeedsTransaction() {
         return true; // the postgres driver only streams through a cursor inside a transaction
      }
   }
}
