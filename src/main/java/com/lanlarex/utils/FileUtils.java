/*
 * Static file helpers that either read a whole file into memory or copy the rest of one file into
 * another at a chosen position.
 */
package com.lanlarex.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils
{
    public static byte[] readAllBytes(String path) throws IOException
    {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Copies the source file, from the source offset on, into the target file at the target offset.
     */
    public static void copyfile(File source, long sourceOffset, File target, long targetOffset) throws IOException
    {
        try (RandomAccessFile in = new RandomAccessFile(source, "r");
             RandomAccessFile out = new RandomAccessFile(target, "rw"))
        {
            in.seek(sourceOffset);
            // Mode rw creates a missing target and keeps its existing bytes, so bytes beyond the
            // copied range stay and the target is never shortened.
            out.seek(targetOffset);
            byte[] bytes = new byte[32768];
            int bytesRead;
            while (0 < (bytesRead = in.read(bytes)))
            {
                out.write(bytes, 0, bytesRead);
            }
        }
    }
}
