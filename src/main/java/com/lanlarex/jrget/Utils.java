/*
 * Helpers for the updater: exec runs a command and echoes its combined output to the console, and
 * getMd5 turns a file's bytes into a hex digest string used to verify downloads and copied files.
 */
package com.lanlarex.jrget;

import com.lanlarex.utils.FileUtils;
import com.lanlarex.utils.HexUtils;
import com.integpg.system.Security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Utils
{
	/**
	 * The command is split on whitespace, so "zip -eo /temp/p.zip" becomes three arguments and
	 * quoted text is not grouped. Errors are printed, not thrown, and the exit code is never read.
	 */
	public static void exec(String command)
	{
        try
        {
            System.out.println("exec " + command);

            // the error output joins the output read below, so a full error pipe can't stall the command
            //
            Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            InputStream in = process.getInputStream();
            byte[] bytes = new byte[1024];

            int totalBytesRead = 0;
            // While the process lives, output is copied as it arrives, with a 500 ms pause
            // whenever a read returns nothing.
            while(process.isAlive())
            {
                int bytesRead = in.read(bytes);
                totalBytesRead += bytesRead;
                if (0 < bytesRead)
                {
                    System.out.write(bytes, 0, bytesRead);
                }
                else
                {
                    Thread.sleep(500);
                }
            }

            // drain any output left after the process ended
            //
            int bytesRead;
            while(0 < (bytesRead = in.read(bytes)))
            {
                totalBytesRead += bytesRead;
                System.out.write(bytes, 0, bytesRead);
            }

            in.close();

            if (0 <= totalBytesRead)
            {
                System.out.println("");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}



    public static String getMd5(File file) throws IOException
    {
        try
        {
            // The whole file is read into memory before hashing.
            byte[] fileBytes = FileUtils.readAllBytes(file.getPath());
            byte[] md5Bytes = Security.messageDigest(fileBytes);

            return HexUtils.bytesToHex(md5Bytes);
        }
        catch (Exception ex)
        {
            // Any read or digest failure becomes an unchecked exception naming the file path.
            throw new RuntimeException("cannot get md5 for " + file.getPath());
        }
	}


}
