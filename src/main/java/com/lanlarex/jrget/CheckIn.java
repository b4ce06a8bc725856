/*
 * Reports one application's name and version to a check-in server over HTTP. execute reads the
 * server's host:port from the registry and waits up to 30 seconds for a TCP connection to it. It
 * then sends a GET query with the unit's serial number, IP address, power-on-reset count and the
 * record up time that getRecordUpTime parses from the output of the stats console command.
 * Progress goes both to the console and to the syslog through log, and an IOException makes
 * execute return false rather than propagate.
 */
package com.lanlarex.jrget;

import com.lanlarex.net.http.HttpRequest;
import com.lanlarex.net.http.HttpResponse;
import com.lanlarex.net.http.HttpURL;
import com.lanlarex.utils.StringUtils;
import com.integpg.system.ConsoleProcess;
import com.integpg.system.JANOS;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class CheckIn
{
    private final String _application;
    private final String _versionString;

    public CheckIn(String application, String versionString)
    {
        _application = application;
        _versionString = versionString;
    }

    /**
     * Returns true once the response body has been read and false on any IOException; other
     * exceptions, such as a NumberFormatException from a non-numeric port in the registry value,
     * are not caught here and leave the method.
     */
    public boolean execute() throws InterruptedException
    {
        try
        {
            log(String.format("jrget checkin for %s %s...", _application, _versionString));

            // the jrget checkin server, host:port, is set in the registry
            String checkinServer = JANOS.getRegistryString("appdata/jrget/checkinserver", "203.0.113.10:8000");
            // The registry value must have the host before the first colon and the port after it:
            // element 0 is the host and element 1 the port.
            String[] checkinHostPort = StringUtils.split(checkinServer, ":");
            String checkinHost = checkinHostPort[0];
            int checkinPort = Integer.parseInt(checkinHostPort[1]);

            // Make sure that we will be able to reach the jrget checkin server.
            waitForServer:
            if (!isReachable(checkinHost, checkinPort))
            {
                // The server may not be up yet.  Retry for up to 30 seconds, then
                // attempt the checkin anyway.
                log("waiting for jrget checkin server...");
                // The deadline is 30 000 ms after the first failed probe; the loop below retries
                // connecting, with no pause between tries, until a connection succeeds or the
                // deadline passes.
                long isReachableTimeout = System.currentTimeMillis() + 1000L * 30;
                do
                {
                    if (System.currentTimeMillis() >= isReachableTimeout)
                    {
                        // Leaving the labelled block skips the 'reachable' message and goes on to
                        // the check-in anyway.
                        break waitForServer;
                    }
                } while (!isReachable(checkinHost, checkinPort));
                log("jrget checkin server reachable.");
            }

            String serialNumber = JANOS.getRegistryString("$serialnumber", "");
            String ipAddress = JANOS.getRegistryString("ipconfig/ipaddress", "");
            String recordUpTime = getRecordUpTime();

            // The server string is used as the URL prefix exactly as stored; the values are
            // inserted without escaping, except the up time, which getRecordUpTime has already
            // percent-encoded.
            String checkinUrlString = String.format("%s/jniors/jrget/checkin" +
                    "?serial_number=%s" +
                    "&ip_address=%s" +
                    "&application=%s" +
                    "&version=%s" +
                    "&power_on_reset=%d" +
                    "&record_uptime=%s",
                    checkinServer, serialNumber, ipAddress, _application, _versionString, JANOS.getPOR(), recordUpTime);
            System.out.println("checkinUrlString = " + checkinUrlString);
            HttpURL url = new HttpURL(checkinUrlString);
            HttpRequest request = new HttpRequest(url);
            HttpResponse response = request.sendRequest();
            response.processResponse();
            String responseString = response.getData();
            System.out.println("checkin responseString = " + responseString);
            log("jrget checkin successful.");
            return true;
        }
        catch (IOException ex)
        {
            ex.printStackTrace(System.err);
            log("doCheckin: " + ex.getMessage());
        }
        return false;
    }

    private String getRecordUpTime()
    {
        String recordUpTime = null;
        try
        {
            // Runs the stats command and sleeps in one-second steps until it has exited, then
            // reads its output line by line.
            ConsoleProcess consoleProcess = new ConsoleProcess("stats");
            DataInputStream dataInputStream = new DataInputStream(consoleProcess.getInputStream());
            System.out.println("wait for command to complete");
            while (consoleProcess.isAlive())
            {
                Thread.sleep(1000L);
            }
            String line;
            while (null != (line = dataInputStream.readLine()))
            {
                if (line.startsWith("Record up time:"))
                {
                    break;
                }
            }
            // If no line starts with the prefix, line is null when the loop ends, this call
            // throws, and the catch returns recordUpTime still null; for 'Record up time: 3 days'
            // the text after the first colon, trimmed, is '3 days'.
            recordUpTime = line.substring(line.indexOf(":") + 1);
            recordUpTime = recordUpTime.trim();
            System.out.println("recordUpTime = " + recordUpTime);
            // Spaces, colons and dots are replaced by their percent codes so the value can be
            // placed in the query string.
            recordUpTime = StringUtils.replaceAll(recordUpTime, " ", "%20");
            System.out.println("recordUpTime = " + recordUpTime);
            recordUpTime = StringUtils.replaceAll(recordUpTime, ":", "%3A");
            System.out.println("recordUpTime = " + recordUpTime);
            recordUpTime = StringUtils.replaceAll(recordUpTime, ".", "%2E");
            System.out.println("recordUpTime = " + recordUpTime);
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
        }
        return recordUpTime;
    }

    private static void log(String s)
    {
        System.out.println(s);
        JANOS.syslog(s);
    }

    /**
     * Probes by opening and closing a TCP connection; any IOException, including a refused
     * connection or an unknown host, counts as unreachable.
     */
    private boolean isReachable(String ipAddress, int port)
    {
        try
        {
            new Socket(ipAddress, port).close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
