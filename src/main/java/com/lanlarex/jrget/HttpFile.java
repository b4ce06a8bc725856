/*
 * Downloads the body of one HTTP GET into a local file and records how long the transfer took.
 * download sends the request, reads the headers, then copies the body in chunks of up to 32 KB. It
 * stops after Content-Length bytes or, when that header is absent, at end of stream. Each chunk
 * updates _elapsedSeconds and prints a progress line that is overwritten in place with a carriage
 * return. Failures reach the caller as unchecked exceptions.
 */
package com.lanlarex.jrget;

import com.lanlarex.net.http.HttpRequest;
import com.lanlarex.net.http.HttpResponse;
import com.lanlarex.net.http.HttpURL;
import com.lanlarex.utils.ThreadElapsed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpFile
{
    private final String _urlString;
    /**
     * Seconds from the start of download to the last chunk read; 0 until a chunk has been read.
     */
    private double _elapsedSeconds;

    public HttpFile(String urlString)
    {
        _urlString = urlString;
    }

    public double getElapsedSeconds()
    {
        return _elapsedSeconds;
    }

    public void download(String targetFilename)
    {
        try
        {
            // start the timer
            long start = System.currentTimeMillis();

            // send the request
            HttpURL url = new HttpURL(_urlString);
            HttpRequest httpRequest = new HttpRequest(url);
            HttpResponse response = httpRequest.sendRequest();
            response.processHeaders();

            // determine the number of bytes to read, -1 to read to the end of the stream
            int responseLength = -1;
            String lengthHeader = response.getHeader("Content-Length");
            if (null != lengthHeader)
            {
                // A malformed header makes Integer.valueOf throw NumberFormatException, which is
                // not an IOException and so leaves download unwrapped.
                responseLength = Integer.valueOf(lengthHeader);
            }
            InputStream inputStream = response.getInputStream();

            if (httpRequest.isDebug())
            {
                System.out.println(ThreadElapsed.getElapsed() + "httpfile read body");
            }
            // write the body to the file, showing the progress on the console.
            byte[] inBytes = new byte[32768];
            int bytesRead;
            int totalBytesRead = 0;
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(targetFilename);
                // With a known length the loop ends once that many bytes are counted; with -1 only
                // an end-of-stream read ends it.
                while (totalBytesRead < responseLength || -1 == responseLength)
                {
                    // wait up to 2.5 seconds for data before each read attempt.
                    long timeout = System.currentTimeMillis() + 2500L;
                    // Polls available() every 10 ms for up to 2.5 s; the read below runs either
                    // way, so this only delays the read while nothing is buffered.
                    while (timeout > System.currentTimeMillis())
                    {
                        if (0 != inputStream.available())
                        {
                            break;
                        }
                        Thread.sleep(10);
                    }

                    if (httpRequest.isDebug())
                    {
                        System.out.println(ThreadElapsed.getElapsed() + inputStream.available() + " bytes available");
                    }
                    bytesRead = inputStream.read(inBytes, 0, inBytes.length);
                    if (-1 == bytesRead)
                    {
                        if (-1 == responseLength)
                        {
                            break;
                        }
                        // A stream that closes before Content-Length bytes arrive is an error, for
                        // example 'connection closed after 16384 of 40000 bytes'.
                        throw new IOException(String.format("connection closed after %d of %d bytes", totalBytesRead, responseLength));
                    }
                    totalBytesRead += bytesRead;

                    if (httpRequest.isDebug())
                    {
                        System.out.println(ThreadElapsed.getElapsed() + "read " + bytesRead + " bytes");
                    }

                    // Example: 65536 bytes read after 2 s prints 64.00 KB and a rate of 32 kB/s;
                    // the total and the percentage are computed from responseLength.
                    _elapsedSeconds = (System.currentTimeMillis() - start) / 1000.0;
                    double kilobytesReadInBody = (double) totalBytesRead / 1024.0;
                    // show the download progress
                    System.out.print(String.format("\r%.2f KB / %.2f KB = %.2f%% (%d kB/s)", kilobytesReadInBody, (double) responseLength / 1024.0, (double) totalBytesRead / (double) responseLength * 100.0, (int) (kilobytesReadInBody / _elapsedSeconds)));

                    // write the read bytes to the file
                    fos.write(inBytes, 0, bytesRead);
                    fos.flush();
                }
            }
            catch (IOException ex)
            {
                System.out.println(ThreadElapsed.getElapsed() + ex.getMessage());
                ex.printStackTrace();
                if (ex.getMessage().contains("socket read fail"))
                {
                }
                // The IOException is rethrown after logging, so the finally block still closes the
                // streams and the outer catch wraps it together with the URL.
                throw ex;
            }
            catch (Exception ex)
            {
                // Any other exception, such as an InterruptedException from the 10 ms sleep,
                // becomes a RuntimeException here.
                throw new RuntimeException("unable to download file", ex);
            }
            finally
            {
                // Both the file and the response stream are closed on every path; an IOException
                // while closing is only printed.
                try
                {
                    if (null != fos)
                    {
                        fos.close();
                    }
                    inputStream.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }

            // clear out the curent line after receiving the file.
            System.out.print("\r                                                  \r");
        }
        catch (IOException ex)
        {
            // Wraps the IOException with the URL; a partly written file is left at targetFilename.
            throw new RuntimeException("Error downloading " + _urlString, ex);
        }

    }
}
