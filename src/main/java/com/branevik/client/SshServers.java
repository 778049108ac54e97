/*
 * Loads a tab-separated table of server, system and openssh rows once from this class's resource,
 * then matches SSH version lines against it. match splits the line with SshHello into software and
 * comments. The first server row whose pattern matches at the start supplies vendor, product,
 * version, notes and settings. The first system row found in the comments supplies the system. For
 * OpenSSH, dotted version numbers are compared to pick notes. After the first load, all callers
 * share the cached rows.
 */
package com.branevik.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small table of who writes each SSH server, matched against the version
 * line.
 *
 * The table is the tab-separated file ssh_servers.tsv next to this class.
 */
public class SshServers
    {
        /**
         * Parsed seven-column rows, null until rows() first runs and then set once, even to an
         * empty Vector when loading fails.
         */
        static Vector rows = null;

        /** What a version line says, in terms printable at an operator. */
        public static class Match
            {
            public String vendor = "";
            public String product = "";
            public String version = "";
            /** The system the server runs on, as it names itself. */
            public String system = "";
            /** Notes from the table: the server row's, then OpenSSH version
             * notes. */
            public Vector notes = new Vector ();
            /** The table's settings for this server, as name/value. */
            public Properties settings = new Properties ();

            /**
             * Only vendor decides: a match with a vendor is known even when product and version
             * are empty.
             */
            public boolean known ()
                {
                return !vendor.equals("");
                }

            @Override
            public String toString ()
            	{
                if (!known()) return "vendor not in the table";

                // Vendor stands in when product is empty; e.g. product "OpenSSH", version "9.6"
                // and system "Linux" give "OpenSSH 9.6 on Linux".
                String s = (product.equals("") ? vendor : product);
                if (!version.equals("")) s += " " + version;
                if (!system.equals("")) s += " on " + system;

                return s;
                }
            }

        static synchronized Vector rows ()
            {
            // Cached after the first call, so a missing or unreadable table is logged once and
            // never retried; an exception from read leaves the whole table empty, not partial.
            if (rows != null) return rows;

            Vector v = new Vector ();
            try (InputStream in = SshServers.class.getResourceAsStream("ssh_servers.tsv"))
            	{
                if (in != null) v = read(new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8)));
                else Common.log("SSH_CLIENT",0,"ssh_servers.tsv is missing from the jar: SFTP servers are not named.");
                }
            catch (Exception e)
            	{
                Common.log("SSH_CLIENT",0,e);
                }

            rows = v;
            return rows;
            }

        static Vector read (BufferedReader br) throws Exception
            {
            Vector v = new Vector ();
            String line = null;
            int n = 0;

            while ((line = br.readLine()) != null)
            	{
                n++;
                if (line.trim().equals("")||line.startsWith("#")) continue;

                String [] cols = line.split("\t",-1); // keep the empty fields
                if (cols.length < 2)
                	{
                    throw new Exception("ssh_servers.tsv line " + n + ": fewer than two columns");
                    }

                // Short lines are padded with empty strings to seven trimmed columns, so later
                // code may index up to row[6] without bounds checks.
                String [] row = new String [7];
                for (int x = 0; x < row.length; x++)
                    row [x] = (x < cols.length ? cols [x].trim() : "");

                // compile now, so a bad pattern fails while loading
                if (row [0].equals("server")||row [0].equals("system"))
                	{
                    Pattern.compile(row [1]);
                    }
                else if (!row [0].equals("openssh"))
                	{
                    throw new Exception("ssh_servers.tsv line " + n + ": unknown kind " + row [0]);
                    }

                v.addElement(row);
                }

            return v;
            }

        /**
         * Best guess at the server; an unknown Match when nothing matches.
         *
         * @param header    The version line, without CRLF.
         */
        public static Match match (String header)
            {
            return match(header,rows());
            }

        static Match match (String header,Vector rows)
            {
            Match m = new Match();
            if (header == null||!header.startsWith("SSH-")) return m;

            String software = SshHello.software(header);
            String comments = SshHello.comments(header);
            String rest = (comments.equals("") ? software : software + " " + comments);

            // rows are in order: the first server row that matches wins
            for (int x = 0; x < rows.size(); x++)
            	{
                String [] row = (String []) rows.elementAt(x);
                if (!row [0].equals("server")) continue;

                // lookingAt anchors at the start of software plus comments but need not consume
                // all of it; the pattern is compiled again on each call.
                Matcher mm = Pattern.compile(row [1]).matcher(rest);
                if (!mm.lookingAt()) continue;

                m.vendor = row [2];
                m.product = row [3];
                try
                    {
                    // group("v") throws IllegalArgumentException when the pattern has no group
                    // named v; the catch leaves version empty.
                    if (mm.group("v") != null) m.version = mm.group("v");
                    }
                catch (IllegalArgumentException e)
                	{
                    // no group to take
                    }
                if (!row [4].equals("")) m.notes.addElement(row [4]);
                if (!row [5].equals(""))
                	{
                    String[] settings = row[5].split(",");
                    for (int y=0;y<settings.length;y++)
                    	{
                        // Entries with no '=' or a leading '=' are dropped, and a later duplicate
                        // name overwrites an earlier one; e.g. "a=1, b ,=x" yields only a=1.
                        if (settings[y].indexOf('=')>0) m.settings.put(settings[y].substring(0,settings[y].indexOf('=')).trim(),settings[y].substring(settings[y].indexOf('=')+1).trim());
                        }
                    }
                break;
                }

            // the system is independent of the vendor
            for (int x = 0; x < rows.size()&&!comments.equals(""); x++)
            	{
                String [] row = (String []) rows.elementAt(x);
                if (!row [0].equals("system")) continue;

                // find, not lookingAt: a system pattern may match anywhere in the comments, and
                // the software part is never searched.
                if (Pattern.compile(row [1]).matcher(comments).find())
                	{
                    m.system = row [2];
                    break;
                    }
                }

            if (m.vendor.equals("OpenSSH")&&!m.version.equals(""))
            	{
                int[] have = version(m.version);
                for (int x = 0; x < rows.size(); x++)
                	{
                    String [] row = (String []) rows.elementAt(x);
                    if (!row [0].equals("openssh")) continue;

                    // Column 4 applies when the server's version is at or above column 1, column 6
                    // when below; e.g. 9.6p1 against 9.8 compares [9,6] with [9,8], so column 6.
                    String text = (compare(have,version(row [1])) >= 0 ? row [4] : row [6]);
                    if (!text.equals("")) m.notes.addElement(text);
                    }
                }

            return m;
            }

        /** Digits and dots: "9.6p1" starts 9.6, and that is what matters. */
        static int[] version (String s)
            {
            Vector v = new Vector ();
            // Only leading digits and dots count: "9.6p1" gives [9,6], and text not starting with
            // a digit gives an empty array.
            Matcher m = Pattern.compile("^(\\d+)((?:\\.\\d+)*)").matcher(s);
            if (m.find())
            	{
                v.addElement(Integer.valueOf(m.group(1)));
                String[] rest=m.group(2).split("\\.");
                for (int x=0;x<rest.length;x++)
                	{
                    if (!rest[x].equals("")) v.addElement(Integer.valueOf(rest[x]));
                    }
                }
            int[] n = new int[v.size()];
            for (int x=0;x<n.length;x++) n[x]=(Integer)v.elementAt(x);
            return n;
            }

        static int compare (int [] a,int [] b)
            {
            // Missing parts count as 0: [9,6] equals [9,6,0], and [9] is below [9,6].
            for (int x = 0; x < Math.max(a.length,b.length); x++)
            	{
                int aa = (x < a.length ? a [x] : 0);
                int bb = (x < b.length ? b [x] : 0);
                if (aa != bb) return (aa < bb ? -1 : 1);
                }
            return 0;
            }
    }
