// Stand-in for the controller's operating system (JANOS) calls, so that the program runs on this machine.
// The registry is kept in /flash/registry.properties, so values last between runs and can be set by hand;
// the syslog is appended to /temp/syslog.log.
package com.integpg.system;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

public class JANOS
{
    private static final String REGISTRY_FILE = "/flash/registry.properties";

    public static String getRegistryString(String key, String defaultValue)
    {
        return loadRegistry().getProperty(key, defaultValue);
    }

    public static void setRegistryString(String key, String value)
    {
        Properties registry = loadRegistry();
        registry.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(REGISTRY_FILE))
        {
            registry.store(out, "registry");
        }
        catch (IOException ex)
        {
            throw new RuntimeException("cannot write the registry", ex);
        }
    }

    // the power-on-reset count, registry key $por
    //
    public static int getPOR()
    {
        return Integer.parseInt(getRegistryString("$por", "0"));
    }

    public static void syslog(String s)
    {
        try (PrintWriter out = new PrintWriter(new FileWriter("/temp/syslog.log", true)))
        {
            out.println(new Date() + " " + s);
        }
        catch (IOException ex)
        {
            throw new RuntimeException("cannot write the syslog", ex);
        }
    }

    private static Properties loadRegistry()
    {
        Properties registry = new Properties();
        try (InputStream in = new FileInputStream(REGISTRY_FILE))
        {
            registry.load(in);
        }
        catch (IOException ex)
        {
            // no registry file yet: every key is unset
        }
        return registry;
    }
}
