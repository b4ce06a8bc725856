package com.lanlarex.jrget;

public class AssemblyInfo
{
    // jrget packaging information
    protected static String NAME = "jrget";
    protected static String VERSION = "1.2./*//*/433";
    protected static String BUILD_TIME = "build-time:12/07/21 12:24 EST";

    /**
     * Gets the application's name.
     * @return the application name
     */
    public static String getName()
    {
        return NAME;
    }

    /**
     * Gets the version of the application with the marker characters removed.
     * @return the application version
     */
    public static String getVersion()
    {
        // return the version number with any characters such as '+' and '/' removed.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < VERSION.length(); i++)
        {
            char c = VERSION.charAt(i);
            if ((c != '+') && (c != '/') && (c != '*') && (c != 'd') && (c != 'a') && (c != 't') && (c != 'e'))
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Gets the timestamp of the build.
     * @return the build time
     */
    public static String getBuildTime()
    {
        int colonIndex = BUILD_TIME.indexOf(":");
        return BUILD_TIME.substring(colonIndex + 1);
    }
}
