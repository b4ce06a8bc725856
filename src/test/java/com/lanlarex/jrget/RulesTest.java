/*
 * Unit tests for small rules, each checked against an exact expected result: literal splitting and
 * replacing, version parsing, URL splitting, the assembly version and the thread-elapsed text.
 */
package com.lanlarex.jrget;

import com.lanlarex.net.http.HttpURL;
import com.lanlarex.utils.StringUtils;
import com.lanlarex.utils.ThreadElapsed;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest
{
    @Test
    void stringUtilsTakeTheDelimiterLiterally()
    {
        // As a regular expression "." would match any character; taken literally it gives three
        // parts, and a string without the delimiter comes back as a single part.
        assertArrayEquals(new String[] {"1", "2", "433"}, StringUtils.split("1.2.433", "."));
        assertArrayEquals(new String[] {"hello"}, StringUtils.split("hello", "="));
        assertArrayEquals(new String[] {"hello", "1.0.0"}, StringUtils.split("hello=1.0.0", "="));
        assertEquals("12%2E07", StringUtils.replaceAll("12.07", ".", "%2E"));
    }

    @Test
    void versionParseDropsThePrefixAndSuffix()
    {
        assertEquals("1.2.433", Version.parse("v1.2.433-beta").toString());
        assertEquals("2.5.0", Version.parse("2.5").toString());
        assertEquals("0.0.0", Version.parse(null).toString());
    }

    @Test
    void httpUrlWithAndWithoutScheme()
    {
        // One URL has a scheme, port and query; the other has neither scheme nor port, so its port
        // falls back to 80.
        HttpURL url = new HttpURL("http://127.0.0.1:8000/jrget/?appname=jrget-x");
        assertEquals("127.0.0.1", url.getHost());
        assertEquals(8000, url.getPort());
        assertEquals("/jrget/?appname=jrget-x", url.getFile());

        url = new HttpURL("repo.example/jniors/jrget/checkin?serial_number=1");
        assertEquals("repo.example", url.getHost());
        assertEquals(80, url.getPort());
        assertEquals("/jniors/jrget/checkin?serial_number=1", url.getFile());
    }

    @Test
    void assemblyVersionHasTheMarkersRemoved()
    {
        assertEquals("1.2.433", AssemblyInfo.getVersion());
    }

    @Test
    void threadElapsedFormats()
    {
        // The expected form is the thread name, a number, then a comma and a space with nothing
        // after it.
        assertTrue(ThreadElapsed.getElapsed().matches(Thread.currentThread().getName() + ", \\d+, "));
    }
}
