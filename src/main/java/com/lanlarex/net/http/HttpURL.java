/*
 * Splits a URL string into the host, the port and the path with its query, which HttpRequest uses
 * for its socket and request line.
 */
package com.lanlarex.net.http;

public class HttpURL
{
    private final String _host;
    private final int _port;
    private final String _file;

    /**
     * Takes http://host[:port]/path?query, or the same without the scheme.
     */
    public HttpURL(String urlString)
    {
        if (urlString.startsWith("http://"))
        {
            urlString = urlString.substring("http://".length());
        }

        // the file is everything from the first slash on
        //
        int slashIndex = urlString.indexOf('/');
        String hostPort = (-1 == slashIndex) ? urlString : urlString.substring(0, slashIndex);
        _file = (-1 == slashIndex) ? "/" : urlString.substring(slashIndex);

        int colonIndex = hostPort.indexOf(':');
        _host = (-1 == colonIndex) ? hostPort : hostPort.substring(0, colonIndex);
        // With no colon the port is 80; text after the colon that is not a number throws
        // NumberFormatException.
        _port = (-1 == colonIndex) ? 80 : Integer.parseInt(hostPort.substring(colonIndex + 1));
    }

    public String getHost()
    {
        return _host;
    }

    public int getPort()
    {
        return _port;
    }

    public String getFile()
    {
        return _file;
    }
}
