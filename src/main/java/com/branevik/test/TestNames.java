package com.branevik.test;

/**
 * Names a test puts on the server. Every name carries the MARKER prefix
 * followed by the id of the test instance, taken from the system property
 * crushmft.test.id.
 */
public class TestNames
{
    /** Prefix of the accounts and folders a test puts on the server. */
    public static final String  MARKER = "BraneVikTest_";
    /** Separator between the parts of a name, also used for padding ids. */
    public static final String  SEP    = "_";
    
    /**
     * Used whenever the id is empty after trimming.
     */
    public static final String ID_FALLBACK = "00000";
    public static final int    ID_LENGTH   = 5;
    
    /**
     * @return the id of this test instance, already padded to the length in
     *         which it appears in names, falls back to a placeholder
     */
    public static String testId()
    {
        return pad(System.getProperty("crushmft.test.id", ""));
    }
    
    /**
     * Trims the id, cuts it to ID_LENGTH or pads it with SEP up to that length.
     *
     * @param id id to be padded
     *
     * @return id of the length in which it appears inside the name, ID_FALLBACK when empty
     */
    public static String pad(String id)
    {
        // A null id counts as empty.
        String s = (id == null ? "" : id.trim());
        if(s.equals(""))
            return ID_FALLBACK;
        // Examples: "ab" becomes "ab___", "abcdefg" becomes "abcde", and " 7 " becomes "7____".
        if(s.length() > ID_LENGTH)
            return s.substring(0, ID_LENGTH);
        while(s.length() < ID_LENGTH)
            s += SEP;
        return s;
    }
    
    /**
     * @param index position of the account inside its test
     *
     * @return name of the account on the server
     */
    public static String user(int index)
    {
        // With id "ab", index 3 becomes "BraneVikTest_ab____00003".
        return user(userId(index));
    }
    
    /**
     * @param user_id id of the account
     *
     * @return name of the account on the server
     */
    public static String user(String user_id)
    {
        // The user id is padded as well, so "x" ends in "x____".
        return MARKER + testId() + SEP + pad(user_id);
    }
    
    /**
     * @param index position of the account inside its test
     *
     * @return index zero padded to ID_LENGTH, keeping the last digits when longer
     */
    public static String userId(int index)
    {
        String s = "" + index;
        while(s.length() < ID_LENGTH)
            s = "0" + s;
        // Examples: 42 becomes "00042" and 123456 becomes "23456".
        return (s.length() > ID_LENGTH ? s.substring(s.length() - ID_LENGTH) : s);
    }
    
    /**
     * @return beginning of every account name this instance creates
     */
    public static String userPrefix()
    {
        // All ids are five characters long, so this prefix matches only names of ids that pad to
        // the same value. For example "ab" and "ab_" share it.
        return MARKER + testId() + SEP;
    }
    
    /**
     * @param name name of the account to be examined
     *
     * @return true if the account belongs to any test instance
     */
    public static boolean isTestUser(String name)
    {
        // Matches accounts of every instance, not only this one.
        return (name != null && name.startsWith(MARKER));
    }
    
    /**
     * @param name name of the account to be examined
     *
     * @return true if the account was created by this instance
     */
    public static boolean isOwnTestUser(String name)
    {
        return (name != null && name.startsWith(userPrefix()));
    }
    
    /**
     * @param name name of the account
     *
     * @return the part after the last SEP, empty where the account is no test account
     */
    public static String userIdOf(String name)
    {
        if(!isTestUser(name))
            return "";
        int at = name.lastIndexOf(SEP);
        // "BraneVikTest_ab____00003" gives "00003". An id padded with "_", such as "x____", gives
        // "".
        return (at < 0 ? "" : name.substring(at + 1));
    }
    
    /**
     * Checks that a test user name begins with a letter, holds nothing but
     * letters, digits, underscore and dash, and is not a reserved name.
     *
     * @param name name of the account
     *
     * @throws Exception with the name and the reason for it
     */
    public static void validate(String name) throws Exception
    {
        // '~' and '!' are checked before the letter rule so these names get their specific
        // message.
        if(name == null || name.equals(""))
            throw new Exception("Empty test user name.");
        char first = name.charAt(0);
        if(first == '~')
            throw new Exception("Test user name \"" + name + "\" starts with '~': the server reads that as a share login and strips it.");
        if(first == '!')
            throw new Exception("Test user name \"" + name + "\" starts with '!': the server reads that as \"kick my other sessions\" and strips it.");
        if(!((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')))
            throw new Exception("Test user name \"" + name + "\" has to start with a letter.");
        if(name.toUpperCase().startsWith("$ASCII$"))
            throw new Exception("Test user name \"" + name + "\" starts with $ASCII$, which the server reads as a transfer mode.");
        for(int x = 0; x < name.length(); x++)
        {
            char c = name.charAt(x);
            boolean ok = ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-');
            if(!ok)
                throw new Exception("Test user name \"" + name + "\" holds '" + c + "'. Only letters, digits, '_' and '-' survive the login path and the admin API unchanged.");
        }
        // Compared without regard to case.
        if(name.equalsIgnoreCase("default") || name.equalsIgnoreCase("TempAccount") || name.equalsIgnoreCase("template") || name.equalsIgnoreCase("system"))
            throw new Exception("Test user name \"" + name + "\" is reserved by the server.");
    }
    
    /**
     * @return name of the test group
     */
    public static String group()
    {
        return MARKER + testId() + SEP + "group";
    }
    
    /**
     * @return name of the limited admin account
     */
    public static String limitedAdmin()
    {
        return MARKER + testId() + SEP + "ladmin";
    }
    
    /**
     * @return name of the outsider account
     */
    public static String outsider()
    {
        return MARKER + testId() + SEP + "outsider";
    }
    
    /**
     * @param what prefix of the folder name
     * @param date time stamp of the test run
     *
     * @return name of the folder
     */
    public static String folder(String what, String date)
    {
        // Prefix "upload" and stamp "s1" with id "ab" give "upload_BraneVikTest_ab____s1". The
        // name does not start with MARKER, so isTestUser does not match it.
        return what + "_" + MARKER + testId() + SEP + date;
    }
}
