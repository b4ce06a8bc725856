/*
 * Wraps the socket from HttpRequest in one buffered stream that readLine, processHeaders and
 * processResponse all read from in turn, so the headers are consumed before any body byte is read.
 * processResponse reads the status line and headers, then loads the whole body into memory and
 * closes the socket; getData then decodes that body as UTF-8. getInputStream returns the same
 * stream, so after processHeaders alone the body can be read from it directly while the socket is
 * still open.
 */
package com.lanlarex.net.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class HttpResponse
{
    private final Socket _socket;
    private final InputStream _inputStream;
    private final HashMap<String, String> _headers = new HashMap<String, String>();
    private byte[] _data;

    HttpResponse(Socket socket) throws IOException
    {
        _socket = socket;
        // Only one buffered wrapper may read the socket: readLine pulls bytes one at a time from
        // it, and a second wrapper would hold bytes this one had already buffered.
        _inputStream = new BufferedInputStream(socket.getInputStream());
    }

    /**
     * Reads the status line and the headers.  A status other than 200 is an IOException.
     */
    public void processHeaders() throws IOException
    {
        String statusLine = readLine();
        String[] statusParts = statusLine.split(" ");
        // A line such as "HTTP/1.0 200 OK" splits into three parts with "200" second; an empty
        // status line gives one part and fails here.
        if (2 > statusParts.length || !"200".equals(statusParts[1]))
        {
            throw new IOException("HTTP request failed: " + statusLine);
        }

        String line;
        // The headers end at the first empty line. A line without a colon is skipped, a repeated
        // name keeps only its last value, and names are stored lower-cased so getHeader matches
        // any case.
        while (!"".equals(line = readLine()))
        {
            int colonIndex = line.indexOf(':');
            if (-1 != colonIndex)
            {
                _headers.put(line.substring(0, colonIndex).trim().toLowerCase(), line.substring(colonIndex + 1).trim());
            }
        }
    }

    public String getHeader(String name)
    {
        return _headers.get(name.toLowerCase());
    }

    /**
     * @return the body, after the headers
     */
    public InputStream getInputStream()
    {
        return _inputStream;
    }

    /**
     * Reads the headers and the whole body, by its Content-Length or else to the end.
     */
    public void processResponse() throws IOException
    {
        try
        {
            processHeaders();
            String lengthHeader = getHeader("Content-Length");
            if (null != lengthHeader)
            {
                // A Content-Length that is not a number throws NumberFormatException, and
                // readFully throws EOFException if the stream ends before that many bytes.
                _data = new byte[Integer.parseInt(lengthHeader)];
                new DataInputStream(_inputStream).readFully(_data);
            }
            else
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] bytes = new byte[4096];
                int bytesRead;
                while (-1 != (bytesRead = _inputStream.read(bytes)))
                {
                    body.write(bytes, 0, bytesRead);
                }
                _data = body.toByteArray();
            }
        }
        finally
        {
            // The socket closes on success and failure alike, so the stream from getInputStream
            // can no longer be read after this.
            _socket.close();
        }
    }

    public String getData()
    {
        // Before processResponse has run, _data is null and this throws NullPointerException.
        return new String(_data, StandardCharsets.UTF_8);
    }

    // reads one header line, without its line end
    //
    private String readLine() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        // Each byte becomes one char, so only ASCII header text comes out right; carriage returns
        // are dropped wherever they appear, not just before the newline.
        while (-1 != (c = _inputStream.read()) && '\n' != c)
        {
            if ('\r' != c)
            {
                sb.append((char) c);
            }
        }
        // An end of stream after some text returns that text as the last line; only an end with
        // nothing read is an error, which keeps processHeaders from looping on a closed
        // connection.
        if (-1 == c && 0 == sb.length())
        {
            throw new IOException("the connection closed before the headers ended");
        }
        return sb.toString();
    }
}
