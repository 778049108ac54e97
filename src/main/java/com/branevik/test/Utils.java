package com.branevik.test;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import com.branevik.client.Common;

/** Folder and configuration helpers of the test program. */
public class Utils
{
    /** The folder with a trailing separator. */
    public static String dir(String path)
    {
        return (path.endsWith("/") || path.endsWith("\\")) ? path : path + "/";
    }
    
    /**
     * The configurations of a folder (each *.XML file holding properties, in name order) or of one
     * such file.
     */
    public static Vector loadConfigs(String path)
    {
        Vector configs = new Vector();
        File f = new File(path);
        File[] files = f.isDirectory() ? f.listFiles() : new File[]{f};
        if (files == null)
            return configs;
        Arrays.sort(files);
        for (int x = 0; x < files.length; x++)
        {
            if (!files[x].isFile() || !files[x].getName().toUpperCase().endsWith(".XML"))
                continue;
            Object o = Common.readXMLObject(files[x].getPath());
            if (o instanceof Properties)
                configs.addElement(o);
        }
        return configs;
    }
}
