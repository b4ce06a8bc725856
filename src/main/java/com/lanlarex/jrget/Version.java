/*
 * Parses version strings such as "v1.4.2-beta" into three integers that PackageUpdater compares
 * field by field, and prints them back as "major.minor.build".
 */
package com.lanlarex.jrget;

import com.lanlarex.utils.StringUtils;

class Version
{
    public int Major = 0;
    public int Minor = 0;
    public int Build = 0;



    /**
     * Example: "v1.4.2-beta" loses the "v", is cut at "-" to "1.4.2" and yields 1, 4, 2; "2"
     * yields 2.0.0 and null or "" yields 0.0.0. A non-numeric part makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static Version parse(String versionString)
    {
        Version version = new Version();

        if (null != versionString && !"".equals(versionString))
        {
            if (versionString.startsWith("v"))
            {
                versionString = versionString.substring(1);
            }

            if (versionString.contains("-"))
            {
                versionString = versionString.substring(0, versionString.indexOf("-"));
            }

            String[] arr = StringUtils.split(versionString, ".");
            version.Major = Integer.valueOf(arr[0]);
            if (2 <= arr.length)
            {
                version.Minor = Integer.valueOf(arr[1]);
            }
            if (3 <= arr.length)
            {
                version.Build = Integer.valueOf(arr[2]);
            }
        }

        return version;
    }



    public String toString()
    {
        // Always prints three fields, so a parsed "1.2" prints as "1.2.0".
        return String.format("%d.%d.%d", Major, Minor, Build);
    }
}
