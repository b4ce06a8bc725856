/*
 * Opens a socket to the URL's host and port, writes a bare GET with a Host header, and hands the
 * open socket to an HttpResponse, which reads from it and closes it.
 */
package com.lanlarex.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class HttpRequest
{
    private final HttpURL _url;
    private boolean _debug;

    public HttpRequest(HttpURL url)
    {
        _url = url;
    }

    public boolean isDebug()
    {
        return _debug;
    }

    /**
     * Sends a GET for the url.  HTTP/1.0 keeps the server from sending a chunked body.
     */
    public HttpResponse sendRequest() throws IOException
    {
        Socket socket = new Socket(_url.getHost(), _url.getPort());
        OutputStream out = socket.getOutputStream();
        // The file part is sent exactly as given, with no escaping, and the Host header always
        // names the port, even 80.
        String request = String.format("GET %s HTTP/1.0\r\nHost: %s:%d\r\n\r\n", _url.getFile(), _url.getHost(), _url.getPort());
        out.write(request.getBytes("US-ASCII"));
        out.flush();
        return new HttpResponse(socket);
    }
}
