package com.lanlarex.utils;

import java.util.ArrayList;

public class StringUtils
{
    /**
     * Splits a string at each occurrence of a literal delimiter.
     * @return the parts, empty ones included
     */
    public static String[] split(String s, String delimiter)
    {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int index;
        while (-1 != (index = s.indexOf(delimiter, start)))
        {
            parts.add(s.substring(start, index));
            start = index + delimiter.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Replaces each occurrence of a literal target, not a regular expression.
     */
    public static String replaceAll(String s, String target, String replacement)
    {
        return s.replace(target, replacement);
    }
}
