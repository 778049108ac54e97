package branevik.troubleshoot;

/** Decides whether a log line belongs to a user or an ip, by the session prefix in
 *  brackets or by the line naming them, and recognizes error lines.
 *  
 *  Once a session has put the username or ip in its prefix, every other line with
 *  the same session id can be taken as part of that session. */
public class LogMatch
{
    /* [PROTOCOL:session...:user:(...):ip]
     * PROTOCOL and the user may be blank. */
    static final java.util.regex.Pattern PREFIX = java.util.regex.Pattern.compile("\\[(?:([A-Za-z0-9]+):)?(\\d+)(?:_(\\d+))?[^:\\]\\s]*:([^:\\]\\r\\n]*)(?::\\([^\\]]*?\\))?:([0-9A-Fa-f.:]+)\\]");
    /**
     * Four dot-separated groups of one to three digits. It is used with matches(), so the whole
     * text must be the address. Octet values are not range-checked.
     */
    static final java.util.regex.Pattern IPV4 = java.util.regex.Pattern.compile("\\d{1,3}(?:\\.\\d{1,3}){3}");
    
    final String user;
    final String userLower;
    final String ip;
    String exclude = "";
    
    public LogMatch(String this_user, String this_ip)
    {
        // Null and blank both become "", which turns the user criterion off in byPrefix and
        // mentions.
        this.user = this_user == null ? "" : this_user.trim();
        this.userLower = this.user.toLowerCase();
        this.ip = this_ip == null ? "" : normalIp(this_ip.trim());
    }
    
    /* lines whose prefix names this admin are left out, unless the admin is the user searched for */
    public LogMatch except(String admin)
    {
        // Searching for the admin's own name keeps their lines. A blank or null admin leaves
        // exclude empty, so nothing is excluded.
        if(admin != null && admin.trim().equals("") == false && admin.trim().equalsIgnoreCase(this.user) == false)
        {
            this.exclude = admin.trim();
        }
        return this;
    }
    
    boolean excluded(Prefix prefix_parts)
    {
        // Compared ignoring case, like the user match in byPrefix.
        return prefix_parts != null && this.exclude.equals("") == false && prefix_parts.user.equalsIgnoreCase(this.exclude);
    }
    
    public boolean empty()
    {
        return this.user.equals("") && this.ip.equals("");
    }
    
    /* ipv6 addresses are lowercased so that they compare equal */
    static String normalIp(String value)
    {
        return value.indexOf(':') >= 0 ? value.toLowerCase() : value;
    }
    
    public static class Prefix
    {
        public String protocol = "";
        public String session = "";
        public String user = "";
        public String ip = "";
    }
    
    /* null when the line has no session prefix, or the address in it is neither an
     * ipv4 nor an ipv6 one */
    public static Prefix prefix(String line)
    {
        if(line == null || line.indexOf('[') < 0)
        {
            return null;
        }
        java.util.regex.Matcher this_match = LogMatch.PREFIX.matcher(line);
        if(this_match.find() == false)
        {
            return null;
        }
        String this_ip = this_match.group(5);
        // Group 5 allows only hex digits, dots and colons, so it must also pass this test. It has
        // to be a full ipv4, or at least three characters with a colon and no dot. Otherwise the
        // brackets are not taken as a session prefix.
        if(LogMatch.IPV4.matcher(this_ip).matches() == false && (this_ip.indexOf(':') < 0 || this_ip.indexOf('.') >= 0 || this_ip.length() <= 2))
        {
            return null;
        }
        LogMatch.Prefix this_prefix = new LogMatch.Prefix();
        // Upper-cased, so "sftp" and "SFTP" count as one protocol in the results.
        this_prefix.protocol = this_match.group(1) == null ? "" : this_match.group(1).toUpperCase();
        /* the session id, with its _N suffix when there is one */
        this_prefix.session = this_match.group(2) + (this_match.group(3) == null ? "" : "_" + this_match.group(3));
        // Trimmed, so spaces around the name in the prefix do not stop a match.
        this_prefix.user = this_match.group(4).trim();
        this_prefix.ip = LogMatch.normalIp(this_match.group(5));
        return this_prefix;
    }
    
    /* true when the prefix names the user or the ip searched for */
    public boolean byPrefix(Prefix prefix_parts)
    {
        if(prefix_parts == null || excluded(prefix_parts))
        {
            return false;
        }
        // A blank search user is skipped here; otherwise it would match every prefix whose user is
        // blank.
        if(this.userLower.equals("") == false && prefix_parts.user.equalsIgnoreCase(this.user))
        {
            return true;
        }
        // The same guard for the ip, so a blank ip never matches.
        return this.ip.equals("") == false && prefix_parts.ip.equals(this.ip);
    }
    
    public boolean matches(String line)
    {
        if(line == null)
        {
            return false;
        }
        LogMatch.Prefix prefix_parts = LogMatch.prefix(line);
        // An excluded admin's line is dropped before any other test, so it is left out even when
        // it mentions the user or ip.
        if(excluded(prefix_parts))
        {
            return false;
        }
        if(byPrefix(prefix_parts))
        {
            return true;
        }
        /* beyond the prefix, the line's own text */
        return mentions(line);
    }
    
    public boolean mentions(String line)
    {
        // this.ip is lowercased when it has a colon, so the line is lowercased too when comparing
        // ipv6 text. Ipv4 text is compared as is.
        if(this.ip.equals("") == false && hasAddress(this.ip.indexOf(':') >= 0 ? line.toLowerCase() : line, this.ip))
        {
            return true;
        }
        if(this.userLower.equals(""))
        {
            return false;
        }
        String lower = line.toLowerCase();
        // A cheap rejection before the marker checks below.
        if(lower.indexOf(this.userLower) < 0)
        {
            return false;
        }
        /* the user has to appear as a whole name after one of these markers */
        return word(lower, "user=" + this.userLower) || word(lower, "user " + this.userLower) || word(lower, "username=" + this.userLower) || word(lower, "user_name=" + this.userLower) || word(lower, "username:" + this.userLower) || word(lower, "user:" + this.userLower) || lower.indexOf(":" + this.userLower + ":") >= 0 || word(lower, "\"" + this.userLower + "\"") || word(lower, "'" + this.userLower + "'") || word(lower, "user \"" + this.userLower);
    }
    
    /* true when the prefix's session is one of the given ones */
    public static boolean inSessions(Prefix prefix_parts, java.util.Set sessions)
    {
        return prefix_parts != null && sessions != null && sessions.contains(prefix_parts.session);
    }
    
    /* A whole word only: the match must not run on into a name character. */
    static boolean word(String lower, String name)
    {
        // Only the end is checked, because the marker fixes where the name starts. For user "bob",
        // "user=bob," matches and "user=bobby" does not.
        int at = lower.indexOf(name);
        while(at >= 0)
        {
            int end = at + name.length();
            if(end >= lower.length() || nameChar(lower.charAt(end)) == false)
            {
                return true;
            }
            // Resume one past this hit, so a later occurrence that is followed by a boundary is
            // still found.
            at = lower.indexOf(name, at + 1);
        }
        return false;
    }
    
    static boolean nameChar(char c)
    {
        // Dots, hyphens, '@' and '_' continue a name, so "bob" is not found inside "bob.smith" or
        // "bob@host".
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == '@';
    }
    
    /* the ip has to stand alone, not be part of a longer address */
    static boolean hasAddress(String line, String ip)
    {
        boolean ipv6 = ip.indexOf(':') >= 0;
        // Both ends must be boundaries. For ipv4, a digit or dot next to the match means a longer
        // address; for ipv6, a hex digit, dot or colon does.
        int at = line.indexOf(ip);
        while(at >= 0)
        {
            int end = at + ip.length();
            boolean word_before = at == 0 || (ipv6 ? addrChar(line.charAt(at - 1)) == false : LogMatch.v4Char(line.charAt(at - 1)) == false);
            boolean word_after = end >= line.length() || (ipv6 ? addrChar(line.charAt(end)) == false : LogMatch.v4Char(line.charAt(end)) == false);
            if(word_before && word_after)
            {
                return true;
            }
            at = line.indexOf(ip, at + 1);
        }
        return false;
    }
    
    /* characters that continue a dotted ipv4 address */
    static boolean v4Char(char c)
    {
        return Character.isDigit(c) || c == '.';
    }
    
    /* characters that continue an ipv6 address */
    static boolean addrChar(char c)
    {
        return Character.isDigit(c) || c == '.' || c == ':' || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
    
    /* the server's own errors, matched case-sensitively */
    public static boolean isError(String line)
    {
        if(line == null)
        {
            return false;
        }
        // Case-sensitive substrings: "ERROR" and any "...Exception" class name count, but a
        // lower-case "error" does not.
        return line.indexOf("Exception") >= 0 || line.indexOf("ERROR") >= 0 || line.indexOf("SEVERE") >= 0 || line.indexOf("FAILURE") >= 0 || line.indexOf("Error:") >= 0;
    }
    
    /* An error in a session: broader than isError, it also takes failed, denied or
     * timed out actions and error reply codes. */
    public static boolean isSessionError(String line)
    {
        if(isError(line))
        {
            return true;
        }
        String l = line.toLowerCase();
        // Reply codes need the '*' before them and a space after, and 401/403 need a space on each
        // side, so these numbers inside other text do not count.
        return l.indexOf("failed") >= 0 || l.indexOf("denied") >= 0 || l.indexOf("refused") >= 0 || l.indexOf("invalid") >= 0 || l.indexOf("not found") >= 0 || l.indexOf("*530 ") >= 0 || l.indexOf("*550 ") >= 0 || l.indexOf("*553 ") >= 0 || l.indexOf("*421 ") >= 0 || l.indexOf(" 401 ") >= 0 || l.indexOf(" 403 ") >= 0 || l.indexOf("timeout") >= 0 || l.indexOf("timed out") >= 0 || l.indexOf("banned") >= 0;
    }
}
