package branevik.handlers;

import branevik.api.ApiWrites;
import branevik.rbac.RbacUserGuard;
import branevik.server.ServerStatus;

import java.util.Properties;

// Groups: group name -> Vector of member usernames.
// Inheritance: user -> Vector of parents.
//
// Plain rules: Properties with Vector values, edited in place, one
// writeGroups/writeInheritance per command.
//
// A limited caller's group is kept as the first parent of the users
// it adds to the inheritance.
public class GroupOps
{
    public static boolean isCommand(String xmlItem, String action)
    {
        if (xmlItem.equals("groups"))
            return action.equals("create") || action.equals("rename") || action.equals("delete") || action.equals("add");
        if (xmlItem.equals("inheritance"))
            return action.equals("add") || action.equals("delete") || action.equals("move");
        return false;
    }

    /** The lock both sets of files move under, one per xmlItem and connection. */
    public static Object lock(String xmlItem, String conn)
    {
        return ApiWrites.lock(xmlItem + ":" + conn);
    }

    public static String name(Properties request, String key)
    {
        return request.getProperty(key, "").trim();
    }

    public static boolean noUsernames(Properties request)
    {
        // When "usernames" is present it wins even if it is empty. With usernames="" and
        // username="bob" there are no usernames.
        String u = request.containsKey("usernames") ? request.getProperty("usernames", "") : request.getProperty("username", "");
        return u.trim().equals("");
    }

    /** Decoded, cleaned usernames, no duplicates, no names that mean nothing. */
    public static String[] usernames(Properties request)
    {
        String u = request.containsKey("usernames") ? request.getProperty("usernames", "") : request.getProperty("username", "");
        // The '+' to space swap runs before decoding, so a literal plus in a name has to arrive as
        // %2B or it turns into a space.
        u = branevik.handlers.Common.url_decode(u.replace('+', ' '));
        // Names are split on ';'. That is why badGroupName refuses ';' in group names.
        String[] parts = com.branevik.client.Common.html_clean_usernames(u.split(";"));
        java.util.Vector v = new java.util.Vector();
        for (int x = 0; x < parts.length; x++)
        {
            String n = branevik.handlers.Common.dots(parts[x].trim());
            // Duplicates are dropped case-insensitively, so "Bob;bob" keeps only the first. Names
            // that come out empty, "/", "." or "./" after cleaning are dropped too.
            if (!n.equals("") && !n.equals("/") && !n.equals(".") && !n.equals("./") && indexOf(v, n) < 0)
                v.addElement(n);
        }
        return (String[]) v.toArray(new String[0]);
    }

    /** The stored key for a group or user name, whatever case arrived. */
    public static String findKey(Properties map, String name)
    {
        if (map == null || name == null) return null;
        // An exact match wins. Otherwise the first case-insensitive key in Properties enumeration
        // order is used, and that order is not fixed when several keys differ only by case.
        if (map.containsKey(name)) return name;
        java.util.Enumeration e = map.keys();
        while (e.hasMoreElements())
        {
            String k = e.nextElement().toString();
            if (k.equalsIgnoreCase(name)) return k;
        }
        return null;
    }

    public static int indexOf(java.util.Vector list, String name)
    {
        // The match ignores case, and a null list gives -1.
        for (int x = 0; list != null && x < list.size(); x++)
            if (String.valueOf(list.elementAt(x)).equalsIgnoreCase(name))
                return x;
        return -1;
    }

    /** null if name is a workable group name, else the reason it is not. */
    static String badGroupName(String conn, String n, String limitedGroup)
    {
        if (n.equals("") || n.length() > 255) return "The group name is empty or longer than 255 characters.";
        if (n.equals(".") || n.equals("..") || n.indexOf('/') >= 0 || n.indexOf('\\') >= 0 || n.indexOf(';') >= 0)
            return "The group name " + n + " cannot have / \\ or ; in it, and cannot be . or ..";
        for (int x = 0; x < n.length(); x++)
            if (n.charAt(x) < 32 || n.charAt(x) == 127)
                return "The group name has a control character in it.";
        // The caller's own prefix must have at least one character after it. With limitedGroup
        // "sales", "sales_x" counts as its own but "sales_" does not.
        boolean own = limitedGroup != null && n.length() > limitedGroup.length() + 1 && n.toLowerCase().startsWith(limitedGroup.toLowerCase() + "_");
        if (n.indexOf('_') >= 0 && !own && !ServerStatus.BG("limited_admin_permit_underscore_on_group_name") && !RbacUserGuard.namespaced(conn, n))
            return "Invalid group name! Group name: " + n + " Underscore is not permitted on group name!";
        return null;
    }

    /** The member Vector stored under key, or a new empty one. */
    static java.util.Vector members(Properties groups, String key)
    {
        Object o = key == null ? null : groups.get(key);
        // A missing or non-Vector entry gives a fresh Vector that is not in the map, so callers
        // must put the list back after editing it.
        return o instanceof java.util.Vector ? (java.util.Vector) o : new java.util.Vector();
    }

    static String joined(String[] names)
    {
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < names.length; x++)
            sb.append(x == 0 ? "" : ";").append(names[x]);
        return sb.toString();
    }

    /** Applies a groups or inheritance command: "OK", or "FAILURE:" and the reason. */
    public static String apply(Properties request, StringBuffer log_summary, java.util.Vector log_lines) throws Exception
    {
        return apply(request, log_summary, log_lines, null);
    }

    /** The same, confined by a limited admin's own group. */
    public static String apply(Properties request, StringBuffer log_summary, java.util.Vector log_lines, String limitedGroup) throws Exception
    {
        String xmlItem = request.getProperty("xmlItem", "");
        String conn = request.getProperty("serverGroup", "");
        // Groups and inheritance are read and rewritten whole, so two
        // writers interleaving in those maps lose each other's changes.
        synchronized (lock(xmlItem, conn))
        {
            // Any xmlItem other than "groups" is handled as inheritance.
            String why = xmlItem.equals("groups") ? groups(request, conn, log_summary, log_lines, limitedGroup) : inheritance(request, conn, log_summary, log_lines, limitedGroup);
            return why == null ? "OK" : "FAILURE:" + why;
        }
    }

    // Groups: group -> Vector of members. `create` makes an empty group,
    // `add` adds the usernames (creating the group if needed), `rename`
    // takes new_group_name, and `delete` drops the group or just the
    // named members.
    static String groups(Properties request, String conn, StringBuffer log_summary, java.util.Vector log_lines, String limitedGroup) throws Exception
    {
        String action = request.getProperty("data_action", "");
        String group = name(request, "group_name");
        if (group.equals("")) return "No group named.";
        Properties groups = branevik.handlers.UserTools.getGroups(conn);
        if (groups == null) groups = new Properties();
        String key = findKey(groups, group);
        String log = null;
        String logGroup = key == null ? group : key;

        if (action.equals("create"))
        {
            if (key != null) return "Group " + key + " exists already.";
            String bad = badGroupName(conn, group, limitedGroup);
            if (bad != null) return bad;
            groups.put(group, new java.util.Vector());
            log = "create";
        }
        else if (action.equals("rename"))
        {
            if (key == null) return "There is no group " + group + ".";
            String to = name(request, "new_group_name");
            String other = findKey(groups, to);
            if (other != null && !other.equals(key)) return "Group " + other + " exists already.";
            // The exact same name is OK with no write. A rename that only changes case goes on.
            if (to.equals(key)) return null;
            String bad = badGroupName(conn, to, limitedGroup);
            // A case-only rename skips the name checks, so an existing group can be re-cased even
            // if its name would not pass today.
            if (bad != null && !to.equalsIgnoreCase(key)) return bad;
            // Members are read before the old key is removed. In a case-only rename the two keys
            // are distinct Properties keys, so the put does not overwrite the old entry and the
            // remove takes only the old one.
            groups.put(to, members(groups, key));
            groups.remove(key);
            log = "rename to " + to;
        }
        else if (action.equals("delete") && noUsernames(request))
        {
            // Deleting a group that is not there counts as success, and nothing is written.
            if (key == null) return null;
            groups.remove(key);
            log = "delete";
        }
        else if (action.equals("delete"))
        {
            String[] names = usernames(request);
            if (names.length == 0) return "No valid usernames.";
            if (key == null) return null;
            java.util.Vector list = members(groups, key);
            boolean changed = false;
            for (int x = 0; x < names.length; x++)
                for (int i = indexOf(list, names[x]); i >= 0; i = indexOf(list, names[x]))
                {
                    list.removeElementAt(i);
                    changed = true;
                }
            // Nothing was removed, so the result is OK with no write.
            if (!changed) return null;
            groups.put(key, list);
            log = "remove " + joined(names);
        }
        else if (action.equals("add"))
        {
            String[] names = usernames(request);
            // Usernames were sent but all were cleaned away, which fails. Sending none at all just
            // creates the group.
            if (names.length == 0 && !noUsernames(request)) return "No valid usernames.";
            // Assigning anybody to a group that is not there creates it.
            boolean changed = false;
            if (key == null) {
                String bad = badGroupName(conn, group, limitedGroup);
                if (bad != null) return bad;
                key = group;
                groups.put(key, new java.util.Vector());
                changed = true;
            }
            java.util.Vector list = members(groups, key);
            java.util.Vector added = new java.util.Vector();
            for (int x = 0; x < names.length; x++)
                if (indexOf(list, names[x]) < 0)
                {
                    list.addElement(names[x]);
                    added.addElement(names[x]);
                }
            if (!changed && added.size() == 0) return null;
            groups.put(key, list);
            log = added.size() == 0 ? "create" : "add " + joined((String[]) added.toArray(new String[0]));
        }
        else return "data_action " + action + " is not a group command.";

        branevik.handlers.UserTools.writeGroups(conn, groups, true, request);
        // Every groups write here, in renameMember and in forgetInGroups is followed by this
        // clear.
        branevik.rbac.RbacServer.resolver.clear();
        Common.updateObjectLogOnly(log, "users/" + conn + "/groups/" + logGroup, log_summary, log_lines);
        return null;
    }

    // Inheritance: user -> Vector of parents. `add` names the parent
    // with `inheritance_name` and the inheriting users with `usernames`,
    // `move` shifts one parent in that child to `position` (a number
    // from 0 up, clamped at the end), and `delete` with no usernames
    // takes the parent out of every line.
    /** The parents line walked from a user up to its oldest ancestors. */
    static java.util.Vector ancestors(Properties inheritance, String start)
    {
        java.util.Vector seen = new java.util.Vector();
        java.util.Vector todo = new java.util.Vector();
        todo.addElement(start);
        while (todo.size() > 0)
        {
            String u = todo.remove(0).toString();
            // Names already seen are skipped, so a loop in the stored lines cannot make this walk
            // forever. The start name is in the result too.
            if (indexOf(seen, u) >= 0) continue;
            seen.addElement(u);
            java.util.Vector parents = members(inheritance, findKey(inheritance, u));
            for (int x = 0; x < parents.size(); x++)
                todo.addElement(String.valueOf(parents.elementAt(x)));
        }
        return seen;
    }

    static int clamp(int want, int size)
    {
        // -1 and anything past the end append. With size 3, want 7 gives 3.
        return want < 0 || want > size ? size : want;
    }

    static String inheritance(Properties request, String conn, StringBuffer log_summary, java.util.Vector log_lines, String limitedGroup) throws Exception
    {
        String action = request.getProperty("data_action", "");
        String parent = name(request, "inheritance_name");
        if (parent.equals("")) return "No parent named.";
        String pos = request.getProperty("position", "").trim();
        int want = -1;
        if (!pos.equals(""))
        {
            // A negative number becomes 0. A non-number or an out-of-int value such as
            // "99999999999" fails the command. An empty position stays -1, meaning the end.
            try { want = Math.max(0, Integer.parseInt(pos)); }
            catch (NumberFormatException e) { return "position " + pos + " is not a number."; }
        }
        Properties inheritance = branevik.handlers.UserTools.getInheritance(conn);
        if (inheritance == null) inheritance = new Properties();
        String log = null;
        java.util.Vector touched = new java.util.Vector();

        // A limited admin's group is kept at position 0 of its users'
        // parents.
        String template = limitedGroup;
        boolean isTemplate = template != null && parent.equalsIgnoreCase(template);
        if (action.equals("add"))
        {
            String[] names = usernames(request);
            if (names.length == 0) return "No valid usernames.";
            // Position 0 is the template's: refused unless the parent
            // is the template itself.
            if (template != null && want == 0 && !isTemplate)
                return "Position 0 is the template " + template + "'s: it stays the first parent.";
            // Refuse anything that would make a cycle.
            java.util.Vector above = ancestors(inheritance, parent);
            for (int x = 0; x < names.length; x++)
                if (names[x].equalsIgnoreCase(parent))
                    return names[x] + " cannot inherit from itself.";
                else if (indexOf(above, names[x]) >= 0)
                    return parent + " inherits from " + names[x] + " already, so " + names[x] + " cannot inherit from " + parent + ".";
            // Changes start only after every name has passed the checks, so a refused request
            // leaves every line as it was.
            for (int x = 0; x < names.length; x++)
            {
                String key = findKey(inheritance, names[x]);
                java.util.Vector list = members(inheritance, key);
                boolean changed = false;
                // The template goes back to position 0.
                if (template != null && (list.size() == 0 || !String.valueOf(list.elementAt(0)).equalsIgnoreCase(template)))
                {
                    // A template already listed further down is moved to the front, not listed
                    // twice.
                    int i = indexOf(list, template);
                    if (i >= 0) list.removeElementAt(i);
                    list.insertElementAt(template, 0);
                    changed = true;
                }
                if (indexOf(list, parent) < 0)
                {
                    // For a list [T, A], want -1 gives [T, A, P] and want 1 gives [T, P, A]. When
                    // the parent is the template it is already at 0, so nothing is inserted.
                    list.insertElementAt(parent, clamp(want, list.size()));
                    changed = true;
                }
                if (changed)
                {
                    // A user with no line gets one under the cleaned name as it arrived.
                    inheritance.put(key == null ? names[x] : key, list);
                    touched.addElement(names[x]);
                }
            }
            if (touched.size() == 0) return null;
            // The log shows the requested position, not the clamped one.
            log = "add " + joined((String[]) touched.toArray(new String[0])) + (want < 0 ? "" : " at " + want);
        }
        else if (action.equals("delete"))
        {
            if (isTemplate) return "The template " + template + " stays the first parent of your users: it cannot be taken away.";
            java.util.Vector keys = new java.util.Vector();
            // With no usernames, every user's line is searched and the parent is taken out of all
            // of them.
            if (noUsernames(request))
            {
                java.util.Enumeration e = inheritance.keys();
                while (e.hasMoreElements())
                    keys.addElement(e.nextElement().toString());
            }
            else
            {
                String[] names = usernames(request);
                if (names.length == 0) return "No valid usernames.";
                for (int x = 0; x < names.length; x++)
                {
                    String key = findKey(inheritance, names[x]);
                    if (key != null) keys.addElement(key);
                }
            }
            for (int x = 0; x < keys.size(); x++)
            {
                String key = keys.elementAt(x).toString();
                java.util.Vector list = members(inheritance, key);
                boolean changed = false;
                for (int i = indexOf(list, parent); i >= 0; i = indexOf(list, parent))
                {
                    list.removeElementAt(i);
                    changed = true;
                }
                if (changed)
                {
                    // Lines left empty are removed, not kept as empty Vectors.
                    if (list.size() == 0) inheritance.remove(key);
                    else inheritance.put(key, list);
                    touched.addElement(key);
                }
            }
            if (touched.size() == 0) return null;
            log = "delete " + (noUsernames(request) ? "(everyone) " : "") + joined((String[]) touched.toArray(new String[0]));
        }
        else if (action.equals("move"))
        {
            String[] names = usernames(request);
            if (names.length != 1) return "move takes one username.";
            if (want < 0) return "move needs a position.";
            String key = findKey(inheritance, names[0]);
            java.util.Vector list = members(inheritance, key);
            int from = indexOf(list, parent);
            if (from < 0) return names[0] + " does not inherit from " + parent + ".";
            // The template must stay first.
            boolean templateFirst = template != null && String.valueOf(list.elementAt(0)).equalsIgnoreCase(template);
            Object p = list.remove(from);
            // The clamp uses the size after removal. With [T, A, B], moving A to 9 gives at 2, so
            // the result is [T, B, A].
            int at = clamp(want, list.size());
            // The same position again is OK with no write.
            if (at == from) return null;
            list.insertElementAt(p, at);
            // This refusal returns before writeInheritance.
            if (templateFirst && !String.valueOf(list.elementAt(0)).equalsIgnoreCase(template))
                return "The template " + template + " stays the first parent.";
            inheritance.put(key, list);
            touched.addElement(key);
            log = "move " + key + " to " + at;
        }
        else return "data_action " + action + " is not an inheritance command.";

        branevik.handlers.UserTools.writeInheritance(conn, inheritance, true, request);
        branevik.handlers.UserTools.ut.forceMemoryReload(parent);
        Common.updateObjectLogOnly(log, "users/" + conn + "/inheritance/" + parent, log_summary, log_lines);
        return null;
    }

    /**
     * A renamed account follows its memberships to the new name: in
     * every group's member Vector, and as a parent in every other
     * user's inheritance Vector.
     */
    public static void renameMember(String conn, String from, String to, StringBuffer log_summary, java.util.Vector log_lines)
    {
        // Only exact equality stops here. Case-only renames go on.
        if (from == null || to == null || from.trim().equals("") || to.trim().equals("") || from.equals(to)) return;
        synchronized (lock("groups", conn))
        {
            Properties groups = branevik.handlers.UserTools.getGroups(conn);
            java.util.Vector in = new java.util.Vector();
            java.util.Enumeration e = groups.keys();
            while (e.hasMoreElements())
            {
                String g = e.nextElement().toString();
                // For example [a, bob, c] with bob renamed rob becomes [a, rob, bob, c].
                if (groups.get(g) instanceof java.util.Vector && carryIn((java.util.Vector) groups.get(g), from, to))
                    in.addElement(g);
            }
            if (in.size() > 0)
            {
                branevik.handlers.UserTools.writeGroups(conn, groups, true, null);
                branevik.rbac.RbacServer.resolver.clear();
                Common.updateObjectLogOnly("rename " + from + " to " + to + " in " + in, "users/" + conn + "/groups", log_summary, log_lines);
            }
        }
        // The groups lock is released before this one is taken, so the two are never held
        // together.
        synchronized (lock("inheritance", conn))
        {
            Properties inheritance = branevik.handlers.UserTools.getInheritance(conn);
            boolean changed = false;
            // The account's own line follows it: what it inherited
            // is still its.
            String key = findKey(inheritance, from);
            // A key already equal to the new name means the line is already in place.
            if (key != null && !key.equals(to) && inheritance.get(key) instanceof java.util.Vector)
            {
                java.util.Vector own = (java.util.Vector) inheritance.get(key);
                // Case-only rename is the same key: take the old
                // entry out before the new one goes in, or it
                // survives under the old exact case.
                if (to.equalsIgnoreCase(from)) inheritance.remove(key);
                else
                {
                    // A line already stored under the new name, in any case, is replaced by the
                    // renamed account's own line.
                    String toKey = findKey(inheritance, to);
                    if (toKey != null) inheritance.remove(toKey);
                }
                inheritance.put(to, new java.util.Vector(own));
                changed = true;
            }
            java.util.Vector children = new java.util.Vector();
            java.util.Enumeration e = inheritance.keys();
            while (e.hasMoreElements())
            {
                String child = e.nextElement().toString();
                // Skip the account's own line.
                if (child.equals(to) || child.equalsIgnoreCase(from) && !to.equalsIgnoreCase(from)) continue;
                // For example [bob, x, BOB] with bob renamed rob becomes [rob, x]. The second
                // occurrence is dropped because rob is now listed.
                if (inheritance.get(child) instanceof java.util.Vector && replaceIn((java.util.Vector) inheritance.get(child), from, to))
                    children.addElement(child);
            }
            if (changed || children.size() > 0)
            {
                branevik.handlers.UserTools.writeInheritance(conn, inheritance, true, null);
                branevik.handlers.UserTools.ut.forceMemoryReload(to);
                Common.updateObjectLogOnly("rename " + from + " to " + to + (children.size() > 0 ? ", the parent of " + children : ""), "users/" + conn + "/inheritance", log_summary, log_lines);
            }
        }
    }

    /**
     * Forget a deleted account as a member of every group and a parent
     * of every user. Takes the same locks as apply, so a concurrent
     * group edit cannot read the map between this reload and its
     * writeback.
     */
    public static void forgetMember(String conn, String name, boolean replicate)
    {
        forgetInGroups(conn, name, replicate);
        forgetInInheritance(conn, name, replicate);
    }

    /** Drop a name from every group's member Vector. */
    public static void forgetInGroups(String conn, String name, boolean replicate)
    {
        if (name == null || name.trim().equals("")) return;
        synchronized (lock("groups", conn))
        {
            Properties groups = branevik.handlers.UserTools.getGroups(conn);
            boolean changed = false;
            java.util.Enumeration e = groups.keys();
            while (e.hasMoreElements())
            {
                Object g = groups.get(e.nextElement());
                // Groups left with no members are kept. Inheritance lines left empty are removed.
                if (g instanceof java.util.Vector && replaceIn((java.util.Vector) g, name, null))
                    changed = true;
            }
            if (changed)
            {
                // The caller decides replication here, while apply always passes true.
                branevik.handlers.UserTools.writeGroups(conn, groups, replicate);
                branevik.rbac.RbacServer.resolver.clear();
            }
        }
    }

    /** Drop a name from every inheritance Vector and its own line. */
    public static void forgetInInheritance(String conn, String name, boolean replicate)
    {
        if (name == null || name.trim().equals("")) return;
        synchronized (lock("inheritance", conn))
        {
            Properties inheritance = branevik.handlers.UserTools.getInheritance(conn);
            boolean changed = false;
            String key = findKey(inheritance, name);
            if (key != null)
            {
                // The account's own line goes with it.
                inheritance.remove(key);
                changed = true;
            }
            // Empty lines are collected and removed after the key walk, so the walk does not run
            // over a map changing under it.
            java.util.Vector empty = new java.util.Vector();
            java.util.Enumeration e = inheritance.keys();
            while (e.hasMoreElements())
            {
                String child = e.nextElement().toString();
                Object o = inheritance.get(child);
                if (o instanceof java.util.Vector && replaceIn((java.util.Vector) o, name, null))
                {
                    changed = true;
                    if (((java.util.Vector) o).size() == 0) empty.addElement(child);
                }
            }
            for (int x = 0; x < empty.size(); x++)
                inheritance.remove(empty.elementAt(x));
            if (changed)
                branevik.handlers.UserTools.writeInheritance(conn, inheritance, replicate);
        }
    }

    static boolean replaceIn(java.util.Vector list, String name, String to)
    {
        // One name can sit in one line more than once: every occurrence
        // is renamed, or removed when there is no new name or the new
        // name is already there.
        boolean changed = false;
        for (int i = indexOf(list, name); i >= 0; i = indexOf(list, name))
        {
            if (to == null || !to.equalsIgnoreCase(name) && indexOf(list, to) >= 0)
                list.removeElementAt(i);
            else if (String.valueOf(list.elementAt(i)).equals(to))
                return changed;
            else
                list.setElementAt(to, i);
            changed = true;
        }
        return changed;
    }

    /** Puts the new name just before the old one when the old is listed and the new is not; a case-only rename renames in place. */
    static boolean carryIn(java.util.Vector list, String from, String to)
    {
        if (to.equalsIgnoreCase(from))
            return replaceIn(list, from, to);
        int i = indexOf(list, from);
        // The old name is not listed here, or the new one already is, so the list is left alone.
        if (i < 0 || indexOf(list, to) >= 0) return false;
        list.insertElementAt(to, i);
        return true;
    }
}
