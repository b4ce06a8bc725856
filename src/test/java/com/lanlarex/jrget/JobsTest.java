/*
 * End-to-end tests of jrget that start a local repository holding three zipped packages, then run
 * the script with canned standard input and check its merged output, the files it leaves and
 * registry values. Before each test, /temp and /flash are wiped and the registry's check-in server
 * is pointed at that repository. The JANOS registry is a properties file under /flash, so the wipe
 * also clears it; this is why the check-in key is set afterwards. A few tests call HttpFile and
 * PackageUpdater directly in this JVM.
 */
package com.lanlarex.jrget;

import com.integpg.system.JANOS;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.RepositoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Runs stubs/jrget as a user does, against a repository stand-in holding packages zipped here.
class JobsTest
{
    /**
     * The first exec writes 100 KiB of zeros to its standard error, and the second creates
     * /temp/exec-ran, which the install test checks.
     */
    private static final String HELLO_ACTIONS = "{\"actions\": [" +
            "{\"action\": \"update-file\", \"tempfilename\": \"/temp/hello.txt\", \"target\": \"/flash/hello.txt\", \"rebootrequired\": false}," +
            "{\"action\": \"registry\", \"key\": \"appdata/hello/greeting\", \"value\": \"hi\"}," +
            "{\"action\": \"exec\", \"command\": \"dd if=/dev/zero of=/dev/stderr bs=1k count=100\"}," +
            "{\"action\": \"exec\", \"command\": \"touch /temp/exec-ran\"}]}";

    @TempDir
    static Path _repository;
    private static HttpServer _server;
    private static String _repo;

    @BeforeAll
    static void startRepository() throws IOException
    {
        // Two versions of hello make 1.1.0 the latest, so an install without a version gets "hello
        // v2", while hello=1.0.0 asks for the older archive.
        zipPackage("hello", "1.0.0", HELLO_ACTIONS, "hello.txt", "hello v1");
        zipPackage("hello", "1.1.0", HELLO_ACTIONS, "hello.txt", "hello v2");
        // tasker's actions update the OS and then reboot; the reboot and -update tests use it.
        zipPackage("tasker", "2.0.1", "{\"actions\": [{\"action\": \"update-os\", \"tempfilename\": \"/temp/os.bin\"}," +
                "{\"action\": \"reboot\"}]}", "os.bin", "os image");
        // Port 0 lets the system choose a free port; the repository URL ends in ?, the form shown
        // in RulesTest as /jrget/?appname=jrget-x.
        _server = RepositoryServer.start(_repository.toFile(), 0);
        _repo = "http://127.0.0.1:" + _server.getAddress().getPort() + "/jrget/?";
    }

    @AfterAll
    static void stopRepository()
    {
        _server.stop(0);
    }

    // a fresh controller, whose check-in goes to the repository stand-in
    //
    @BeforeEach
    void resetController() throws IOException
    {
        for (String folder : new String[] {"/temp", "/flash"})
        {
            if (new File(folder).exists())
            {
                // Reverse order deletes each folder's children before the folder itself.
                Files.walk(Paths.get(folder)).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            new File(folder).mkdirs();
        }
        // After the wipe, this is the only key in the registry at the start of each test.
        JANOS.setRegistryString("appdata/jrget/checkinserver", "127.0.0.1:" + _server.getAddress().getPort());
    }

    @Test
    void usageMovesANewJrgetJar() throws Exception
    {
        // The jar in /temp must be moved to /flash/jrget.jar even by a bare run that only prints
        // the usage.
        write("/temp/jrget-x.jar", "new jrget");
        String output = jrget("");
        assertTrue(output.contains("version 1.2.433"));
        assertTrue(output.contains("USAGE:"));
        assertEquals("1.2.433", JANOS.getRegistryString("appdata/jrget/$version", null));
        assertFalse(new File("/temp/jrget-x.jar").exists());
        assertEquals("new jrget", read("/flash/jrget.jar"));
    }

    @Test
    void installRunsEveryActionAndRecordsThePackage() throws Exception
    {
        // No version is given, so the latest, 1.1.0, is installed, and -y answers the prompts in
        // advance.
        String output = jrget("", "-repo", _repo, "-y", "hello");
        assertTrue(output.contains("version 1.1.0 is available"));
        assertTrue(output.contains("md5 verified: true"));
        assertTrue(output.contains("1 update was successful"));
        assertEquals("hello v2", read("/flash/hello.txt"));
        assertEquals("hi", JANOS.getRegistryString("appdata/hello/greeting", null));
        assertTrue(new File("/temp/exec-ran").exists());
        assertTrue(read("/flash/jrget-packages.json").contains("\"version\": \"1.1.0\""));
    }

    @Test
    void givenVersionIsInstalledEvenWhenOlder() throws Exception
    {
        // The database already records 1.1.0, so only the explicit version makes jrget install the
        // older 1.0.0.
        write("/flash/jrget-packages.json", "{\"packages\": {\"hello\": {\"version\": \"1.1.0\"}}}");
        String output = jrget("", "-repo", _repo, "-y", "hello=1.0.0");
        assertTrue(output.contains("Installed 'hello' version 1.0.0"));
        assertEquals("hello v1", read("/flash/hello.txt"));
    }

    @Test
    void checkOnlyListsTheUpdates() throws Exception
    {
        write("/flash/jrget-packages.json", "{\"packages\": {\"hello\": {\"version\": \"1.0.0\"}}}");
        String output = jrget("", "-repo", _repo, "-check");
        assertTrue(output.contains("hello version 1.1.0"));
        assertFalse(output.contains("Download"));
        assertFalse(new File("/temp/hello-1.1.0.zip").exists());
    }

    @Test
    void updateTakesTheDatabaseAndLoadedApplications() throws Exception
    {
        write("/flash/jrget-packages.json", "{\"packages\": {\"hello\": {\"version\": \"1.0.0\"}}}");
        JANOS.setRegistryString("applications/tasker/name", "Tasker");
        // Besides hello from the database, the applications/tasker key brings in tasker; janos is
        // reported as not found, and -noreboot stops tasker's reboot action.
        String output = jrget("", "-repo", _repo, "-update", "-y", "-noreboot");
        assertTrue(output.contains("package 'janos' was not found"));
        assertTrue(output.contains("jrupdate: /temp/os.bin taken for the OS update"));
        assertTrue(output.contains("2 updates were successful"));
        assertFalse(output.contains("reboot: rebooting"));
        assertEquals("hello v2", read("/flash/hello.txt"));
    }

    @Test
    void listShowsTheInstalledPackages() throws Exception
    {
        // update_date 0 is the epoch; the test checks only the text before the date, so the local
        // time zone does not matter.
        write("/flash/jrget-packages.json", "{\"packages\": {\"hello\": {\"version\": \"1.1.0\", \"update_date\": 0}}}");
        assertTrue(jrget("", "-list").contains("hello version 1.1.0, updated "));
    }

    @Test
    void testOnlyDownloads() throws Exception
    {
        // With -test the archive is downloaded to /temp, but nothing is extracted or installed.
        String output = jrget("", "-repo", _repo, "-y", "-test", "hello");
        assertFalse(output.contains("Extracting"));
        assertTrue(new File("/temp/hello-1.1.0.zip").exists());
        assertFalse(new File("/flash/hello.txt").exists());
    }

    @Test
    void answersAtThePrompts() throws Exception
    {
        // The single answer "n" declines the only prompt, so nothing is installed.
        String output = jrget("n", "-repo", _repo, "hello");
        assertTrue(output.contains("Are you sure you wish to update 'hello' to version 1.1.0? [Y/N]"));
        assertTrue(output.contains("user aborted the installation of hello"));
        assertFalse(new File("/flash/hello.txt").exists());

        // each answer ends with Enter
        output = jrget("n\ny\ny\n", "-repo", _repo, "-noreboot", "hello", "tasker");
        assertTrue(output.contains("2 updates were successful"));
    }

    @Test
    void downloadReadsToTheEndOrFails() throws Exception
    {
        // a body sent without its length is read to the end of the stream
        _server.createContext("/unsized", exchange ->
        {
            // A length of 0 tells the JDK server the length is unknown, so no Content-Length
            // header is sent.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("a body of unknown length".getBytes(StandardCharsets.UTF_8));
            // Closing the exchange ends the body, and the reader sees that as the end of the
            // stream.
            exchange.close();
        });
        String url = "http://127.0.0.1:" + _server.getAddress().getPort() + "/unsized";
        new HttpFile(url).download("/temp/unsized");
        // resetController creates only /temp and /flash, so /temp/nosuch does not exist and the
        // next download cannot write its file.
        assertEquals("a body of unknown length", read("/temp/unsized"));

        // a file that can't be written fails the download
        assertThrows(RuntimeException.class, () -> new HttpFile(url).download("/temp/nosuch/unsized"));
    }

    @Test
    void packageAskingForARebootRebootsAfterTheCheckIn() throws Exception
    {
        String output = jrget("", "-repo", _repo, "-y", "tasker");
        assertTrue(output.contains("setting reboot flag"));
        int checkIn = output.indexOf("jrget checkin successful.");
        // Requiring 0 < checkIn also rules out -1, so the check-in message must appear, and it
        // must come before the reboot message.
        assertTrue(0 < checkIn && checkIn < output.indexOf("reboot: rebooting the controller"));
    }

    @Test
    void unknownPackageAndUnreachableRepository() throws Exception
    {
        String output = jrget("", "-repo", _repo, "-y", "nosuch");
        assertTrue(output.contains("package 'nosuch' was not found"));
        assertTrue(output.contains("There are not any available updates!"));

        output = jrget("", "-repo", "http://127.0.0.1:1/jrget/?", "-y", "hello");
        assertTrue(output.contains("unable to contact the repository"));
        assertTrue(output.contains("There are not any available updates!"));
    }

    @Test
    void updateNeededRule() throws Exception
    {
        // The catalog's latest version is 1.1.0: the same version needs no update, 1.0.9 does, and
        // forceUpdate makes an update needed even when the versions are equal.
        assertFalse(checkForUpdate("1.1.0", false));
        assertTrue(checkForUpdate("1.0.9", false));
        assertTrue(checkForUpdate("1.1.0", true));

        // an installed newer version needs no update, and the catalog is recorded
        assertFalse(checkForUpdate("2.0.0", false));
        assertFalse(checkForUpdate("1.1.5", false));
        assertTrue(read("/flash/jrget-packages.json").contains("update_date"));

        // without a database entry the version comes from the catalog's registry key
        new File("/flash/jrget-packages.json").delete();
        JANOS.setRegistryString("appdata/hello/$version", "1.1.0");
        assertFalse(new PackageUpdater(_repo, "hello").checkForUpdate());
    }

    @Test
    void checkInReachesTheSetServer() throws Exception
    {
        JANOS.setRegistryString("$serialnumber", "612345678");
        PrintStream console = System.out;
        ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
        // The repository runs in this JVM and prints each check-in field to System.out, so
        // capturing it shows what jrget sent; the finally block restores the console for later
        // tests.
        System.setOut(new PrintStream(serverOutput, true));
        try
        {
            assertTrue(jrget("", "-noreboot").contains("jrget checkin successful."));
        }
        finally
        {
            System.setOut(console);
        }
        assertTrue(serverOutput.toString().contains("serial_number = 612345678"));
        assertTrue(serverOutput.toString().contains("version = 1.2.433"));
    }

    /**
     * Writes a one-package database with the given installed version, then asks PackageUpdater in
     * this JVM whether hello needs an update.
     */
    private static boolean checkForUpdate(String installedVersion, boolean force)
    {
        write("/flash/jrget-packages.json", "{\"packages\": {\"hello\": {\"version\": \"" + installedVersion + "\"}}}");
        PackageUpdater packageUpdater = new PackageUpdater(_repo, "hello");
        if (force)
        {
            packageUpdater.forceUpdate();
        }
        return packageUpdater.checkForUpdate();
    }

    private static String jrget(String input, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        // The script path is relative, so the tests must run from the folder that holds
        // stubs/jrget.
        command.add(0, "stubs/jrget");
        File outputFile = File.createTempFile("jrget", ".out");
        // Output and errors go to a temp file rather than a pipe, so a large output cannot fill
        // the pipe and block the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outputFile).start();
        // Closing standard input after the answers gives jrget end of input instead of leaving it
        // waiting for more.
        try (OutputStream in = process.getOutputStream())
        {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // A run longer than 60 seconds fails the test instead of hanging it.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "jrget did not end");
        return read(outputFile.getPath());
    }

    /**
     * Writes REPO/NAME/VERSION.zip with two entries, temp/jrget-actions.json and temp/FILENAME,
     * and the actions name the file under /temp.
     */
    private static void zipPackage(String name, String version, String actions, String filename, String content) throws IOException
    {
        File folder = _repository.resolve(name).toFile();
        folder.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, version + ".zip"))))
        {
            zip.putNextEntry(new ZipEntry("temp/jrget-actions.json"));
            zip.write(actions.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("temp/" + filename));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(String path) throws IOException
    {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * IOException is wrapped in an unchecked exception, so helpers without a throws clause, such
     * as checkForUpdate, can call this.
     */
    private static void write(String path, String content)
    {
        try
        {
            Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }
}
