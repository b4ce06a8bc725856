// Stand-in for the controller's console process: runs the console command as a process on this machine,
// where stubs/bin holds the controller's commands.
package com.integpg.system;

import java.io.IOException;
import java.io.InputStream;

public class ConsoleProcess
{
    private final Process _process;

    public ConsoleProcess(String command) throws IOException
    {
        _process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
    }

    public InputStream getInputStream()
    {
        return _process.getInputStream();
    }

    public boolean isAlive()
    {
        return _process.isAlive();
    }
}
