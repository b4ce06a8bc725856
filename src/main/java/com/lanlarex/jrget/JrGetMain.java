/*
 * Command-line entry point that collects packages from its arguments, asks a PackageUpdater for
 * each whether the repository has a newer version, and downloads and installs the chosen ones. The
 * static fields are shared between main and processPackages: the repository prefix, the package
 * queue and the option flags, with _reboot gathered from each successful install. main first
 * records its version in the registry and moves any jrget jar waiting in /temp to
 * /flash/jrget.jar. It then parses the arguments, runs processPackages, logs the run time, checks
 * in and reboots if a reboot is still required.
 */
package com.lanlarex.jrget;

import com.integpg.system.JANOS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Json;

public class JrGetMain
{
    public static final long START_TIME = System.currentTimeMillis();
    /**
     * Repository prefix given to every PackageUpdater when it is created; -repo must replace it
     * before any addPackage call, which is why it is parsed in a separate first pass over the
     * arguments.
     */
    private static String _repo = "http://repo.example/jrget/?";
    /**
     * Packages in the order they were queued; processPackages checks and installs them in this
     * order.
     */
    private static final ArrayList<PackageUpdater> _packages = new ArrayList<PackageUpdater>();
    /**
     * Set by -y, or by a yes to the bulk question in processPackages; when true, every per-package
     * prompt and the reboot prompt are skipped.
     */
    private static boolean _autoConfirmation;
    private static boolean _noReboot = false;
    private static boolean _test;
    private static boolean _forceUpdate;
    private static boolean _checkOnly;
    /**
     * OR-ed with isRebootNeeded from each successful install, then cleared by -noreboot or by a no
     * at the reboot prompt; main reboots only when it is still true.
     */
    private static boolean _reboot;

    /**
     * Registry key format for an application's name entry; any non-null value under it marks the
     * application as loaded.
     */
    private static final String APPLICATION_SECTION_STRING = "applications/%s/name";

    public static void main(String[] args) throws IOException, InterruptedException
    {
        String jrgetVersion = AssemblyInfo.getVersion();
        log("version " + jrgetVersion);
        JANOS.setRegistryString("appdata/jrget/$version", jrgetVersion);

        // if a jrget jar file is in /temp, move it to the /flash file system.
        File temp = new File("/temp");
        // Every /temp file whose name starts with jrget and ends with jar is moved to
        // /flash/jrget.jar; when there are several, the last one listed is the one that remains.
        for (String tempFileString : temp.list())
        {
            if ((tempFileString.startsWith("jrget")) && (tempFileString.endsWith("jar")))
            {
                File tempJrgetJarFile = new File(temp, tempFileString);
                System.out.println("tempJrgetJarFile = " + tempJrgetJarFile.getPath());
                if (tempJrgetJarFile.exists())
                {
                    File flashJrgetJarFile = new File("/flash/jrget.jar");
                    if (flashJrgetJarFile.exists())
                    {
                        // Any existing jar is deleted before the rename so the new file can take
                        // its name.
                        flashJrgetJarFile.delete();
                    }
                    tempJrgetJarFile.renameTo(flashJrgetJarFile);
                }
            }
        }
        System.out.println("");

        // With no arguments only the usage text is printed, after the version has been logged and
        // any pending jar moved.
        if (0 == args.length)
        {
            System.out.println(
                "Command-Line Tool to update JNIOR software packages.  Multiple\r\n" +
                "package names can be provided and should be separated by spaces.\r\n" +
                "\r\n" +
                "USAGE:\r\n" +
                "jrget package-name[=version] [package-name[=version]] [options]\r\n" + 
                "\r\n" +
                "  =version    optional version to install instead of the latest\r\n" +
                "  -y          force update without confirmation prompt\r\n" +
                "  -noreboot   prevents the jnior from rebooting at the end of the update\r\n" +
                "  -list       lists the installed packages that were installed by jrget\r\n"
            );
            return;
        }

        // mark the starting time to track the length of time jrget takes to run.
        long start = System.currentTimeMillis();

        // the repository is taken first, as the packages are given it wherever -repo stands
        for (int i = 0; i < args.length - 1; i++)
        {
            // The bound stops before the last argument, so a trailing -repo with no value is
            // ignored; when -repo is given several times the last value wins.
            if ("-repo".equalsIgnoreCase(args[i]))
            {
                _repo = args[i + 1];
            }
        }

        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            // Skips the value already taken in the first pass so that it is not queued as a
            // package name.
            if ("-repo".equalsIgnoreCase(arg))
            {
                // skip the repository, taken above
                i++;
            }
            else if (("-update".equalsIgnoreCase(arg)) || ("-check".equalsIgnoreCase(arg)))
            {
                // Update the core components of jrget when updating all packages
                addPackage("jrget");
                // -update and -check both queue the core packages, then each package named in the
                // local database, then each detected application, skipping database and
                // application names that are already queued.
                addPackage("janos");
                addPackage("jbakup");

                // any package that was previously installed by jrget is also checked for updates.
                File jrgetPackagesFile = new File("flash/jrget-packages.json");
                if (jrgetPackagesFile.exists())
                {
                    // The database holds a 'packages' object keyed by package name; each entry may
                    // carry 'version' and an 'update_date' in epoch milliseconds, as -list reads
                    // them.
                    Json packageDatabaseJson = new Json(new File("flash/jrget-packages.json"));
                    if (packageDatabaseJson.containsKey("packages"))
                    {
                        Json packagesJson = (Json) packageDatabaseJson.get("packages");
                        Enumeration<String> packageNames = packagesJson.keys();
                        while (packageNames.hasMoreElements())
                        {
                            // check to see if we have already added the package to be updated.
                            String packageName = packageNames.nextElement();
                            // Linear scan of the queue, so a name already present, for example a
                            // core package, is not queued a second time.
                            boolean found = false;
                            for (PackageUpdater packageUpdater : _packages)
                            {
                                if (packageUpdater.getName().equals(packageName))
                                {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                addPackage(packageName);
                            }
                        }
                    }
                }

                // loaded applications are also considered to be packages in need of updating,
                // even if they have not yet been installed via the jrget utility.
                ArrayList<String> loadedApplications = getLoadedApplications();
                for (String applicationName : loadedApplications)
                {
                    boolean found = false;
                    for (PackageUpdater packageUpdater : _packages)
                    {
                        if (packageUpdater.getName().equals(applicationName))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        addPackage(applicationName);
                    }
                }
                // The flag is set after queuing, so -check queues exactly what -update does and
                // differs only in stopping after the list of available updates.
                if ("-check".equalsIgnoreCase(arg))
                {
                    _checkOnly = true;
                }
            }
            else if ("-test".equalsIgnoreCase(arg))
            {
                _test = true;
            }
            else if ("-noreboot".equalsIgnoreCase(arg))
            {
                _noReboot = true;
            }
            else if ("-f".equalsIgnoreCase(arg))
            {
                _forceUpdate = true;
            }
            else if ("-y".equalsIgnoreCase(arg))
            {
                _autoConfirmation = true;
            }
            else if ("-list".equalsIgnoreCase(arg))
            {
                log("Installed Packages...");
                File jrgetPackagesFile = new File("flash/jrget-packages.json");
                if (jrgetPackagesFile.exists())
                {
                    // When the database exists, -list prints it and exits at once without
                    // processing any other argument; when it is missing only the heading is
                    // printed and parsing continues.
                    Json databaseJson = new Json(new File("flash/jrget-packages.json"));
                    if (databaseJson.containsKey("packages"))
                    {
                        Json packagesJson = (Json) databaseJson.get("packages");
                        Enumeration<String> packageNames = packagesJson.keys();
                        while (packageNames.hasMoreElements())
                        {
                            String packageName = packageNames.nextElement();
                            Json packageInfo = (Json) packagesJson.get(packageName);
                            String packageVersion = packageInfo.containsKey("version") ? packageInfo.getString("version") : "?";
                            String packageInfoString = String.format("%20s version %s", packageName, packageVersion);
                            if (packageInfo.containsKey("update_date"))
                            {
                                long lastUpdate = packageInfo.getLong("update_date");
                                String lastUpdateString = new Date(lastUpdate).toString();
                                packageInfoString += String.format(", updated %s", lastUpdateString);
                            }
                            log(packageInfoString);
                        }
                    }
                    System.exit(0);
                }
            }
            else
            {
                // Any other argument, including an unrecognised option, is queued as a package and
                // marked as an install.
                addPackage(arg).setAsInstall();
            }
        }

        processPackages();
        double elapsedSeconds = (double) (System.currentTimeMillis() - start) / 1000;
        String logString = String.format("took %.2f seconds", elapsedSeconds);
        // From 60 s on the time is shown in minutes, for example 90 s logs 'took 1.50 minutes'.
        if (elapsedSeconds >= 60)
        {
            logString = String.format("took %.2f minutes", elapsedSeconds / 60);
        }
        log(logString);

        // The check-in runs whether or not anything was installed, and before any reboot.
        new CheckIn(AssemblyInfo.getName(), jrgetVersion).execute();

        if (_reboot)
        {
            System.out.println("");
            Utils.exec("reboot -f");
            // Sleeps for a minute after issuing the reboot, so main does not return at once while
            // the unit restarts.
            Thread.sleep(1000L * 60);
        }
    }

    /**
     * Works in two phases: every queued package is checked, honouring -f, and those with an update
     * are collected; then, unless -check was given, each one is confirmed, downloaded and, unless
     * -test was given, extracted and run through its actions file. Successful, failed and aborted
     * counts are summarised at the end.
     */
    private static void processPackages()
    {
        if (0 == _packages.size())
        {
            log("there are not any packages to process");
            return;
        }

        ArrayList<PackageUpdater> neededPackagesList = new ArrayList<PackageUpdater>();
        log("Gather available updates for selected packages");
        // iterate through the list to see if there is a newer version for each of the listed packages.
        for (PackageUpdater packageUpdater : _packages)
        {
            log(String.format("Checking '%s'", packageUpdater.getFullName()));
            if (_forceUpdate)
            {
                packageUpdater.forceUpdate();
            }
            if (packageUpdater.checkForUpdate())
            {
                log(String.format("  version %s is available", packageUpdater.getVersion()));
                neededPackagesList.add(packageUpdater);
            }
        }
        if (0 == neededPackagesList.size())
        {
            log("There are not any available updates!");
            return;
        }

        // let the user know that there is a newer version of software for the listed packages,
        // and automatically start the download and installation if the autoConfirmation option was selected.
        System.out.println("");
        System.out.println("The was an available update for the following packages...");
        for (PackageUpdater packageUpdater : neededPackagesList)
        {
            System.out.println(String.format("%20s version %s", packageUpdater.getName(), packageUpdater.getVersion()));
        }

        if (!_checkOnly)
        {
            // if more than one package was listed, give the user the option to confirm if all of the packages should be updated.
            if (!_autoConfirmation)
            {
                // The bulk question is asked only when more than one update is pending; a yes
                // turns off the per-package prompts, any other answer leaves them on, and a read
                // error exits the program.
                if (1 < neededPackagesList.size())
                {
                    try
                    {
                        System.out.print("Do you want to update all of the listed packages? [Y/N]: ");
                        int userResponse = readResponse();
                        System.out.println("");
                        if (('y' == userResponse) || ('Y' == userResponse))
                        {
                            _autoConfirmation = true;
                        }
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        System.exit(0);
                    }
                }
            }

            int successful = 0;
            int failed = 0;
            int aborted = 0;

            for (PackageUpdater packageUpdater : neededPackagesList)
            {
                String packageName = packageUpdater.getName();
                System.out.println("");
                if (!_autoConfirmation)
                {
                    // ask for user confirmation to download the update.
                    try
                    {
                        System.out.print(String.format("Are you sure you wish to update '%s' to version %s? [Y/N]: ", packageName, packageUpdater.getVersion()));
                        int userResponse = readResponse();
                        System.out.println("");
                        // Only y or Y proceeds; any other first character, including an empty
                        // line, aborts this package alone.
                        if (('y' != userResponse) && ('Y' != userResponse))
                        {
                            System.out.println("");
                            log("user aborted the installation of " + packageName);
                            System.out.println("");
                            aborted++;
                            continue;
                        }
                    }
                    catch (IOException ex)
                    {
                        // A read error counts as a failure for this package, and the loop moves on
                        // to the next one.
                        ex.printStackTrace();
                        failed++;
                        continue;
                    }
                }

                log(String.format("Download '%s'...", packageName));
                packageUpdater.getPackage();
                // With -test the package is downloaded but not extracted or run, and
                // isUpdateSuccessful still decides how it is counted.
                if (!_test)
                {
                    log(String.format("Install '%s'...", packageName));
                    packageUpdater.extractPackage();
                    packageUpdater.executeActionsFile();
                }

                // Only successful updates are written to the package database and can request a
                // reboot.
                if (packageUpdater.isUpdateSuccessful())
                {
                    log(String.format("Installed '%s' version %s", packageName, packageUpdater.getVersion()));
                    packageUpdater.updatePackageDatabase();
                    successful++;
                    // reboot will be set to true if a reboot is needed to finish the installation.
                    _reboot |= packageUpdater.isRebootNeeded();
                }
                else
                {
                    failed++;
                }
            }

            // The first non-zero count leads the message and later non-zero counts are appended;
            // for example 0 successful, 1 failed and 2 aborted gives '1 update failed, 2
            // aborted.', and when all three counts are zero nothing is logged.
            String resultString = null;
            if (1 == successful)
            {
                resultString = String.format("%d update was successful", successful);
            }
            if (1 < successful)
            {
                resultString = String.format("%d updates were successful", successful);
            }
            if (null != resultString)
            {
                if (0 < failed)
                {
                    resultString += String.format(", %d failed.", failed);
                }
            }
            else
            {
                if (1 == failed)
                {
                    resultString = String.format("%d update failed", failed);
                }
                if (1 < failed)
                {
                    resultString = String.format("%d updates failed", failed);
                }
            }
            if (null != resultString)
            {
                if (0 < aborted)
                {
                    resultString += String.format(", %d aborted.", aborted);
                }
            }
            else
            {
                if (1 == aborted)
                {
                    resultString = String.format("%d update was aborted", aborted);
                }
                if (1 < aborted)
                {
                    resultString = String.format("%d updates were aborted", aborted);
                }
            }
            if (null != resultString)
            {
                log(resultString);
            }

            // -noreboot cancels any reboot that the installed packages requested.
            _reboot &= !_noReboot;
            // With auto-confirmation the reboot goes ahead without asking; otherwise only y or Y
            // keeps it.
            if ((_reboot) && (!_autoConfirmation))
            {
                try
                {
                    System.out.print("A Reboot is needed.  Would you like to reboot the JNIOR now? [Y/N]: ");
                    // Unlike readResponse, this reads a single character and leaves the rest of
                    // the line unread.
                    int userResponse = System.in.read();
                    System.out.println("");
                    if (('y' != userResponse) && ('Y' != userResponse))
                    {
                        _reboot = false;
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    System.exit(0);
                }
            }
        }
    }

    private static void log(String s)
    {
        System.out.println(s);
        JANOS.syslog(String.format("[jrget] %s", s));
    }

    // reads the first character of the user's answer and skips the rest of its line,
    // so that the line end is not taken as the next answer
    private static int readResponse() throws IOException
    {
        int userResponse = System.in.read();
        // Reads until a newline or end of input; at end of input the first read returns -1, which
        // matches no answer and so counts as no.
        for (int c = userResponse; ('\n' != c) && (-1 != c); c = System.in.read())
        {
        }
        return userResponse;
    }

    /**
     * Checks a fixed list of known applications in a fixed order; the slaving package is detected
     * through slaveservice.jar rather than a jar of its own name.
     */
    private static ArrayList<String> getLoadedApplications()
    {
        ArrayList<String> loadedApplicationsList = new ArrayList<String>();
        if (isLoaded("modbusserver", "flash/modbusserver.jar"))
        {
            loadedApplicationsList.add("modbusserver");
        }
        if (isLoaded("serialcontrol", "flash/serialcontrol.jar"))
        {
            loadedApplicationsList.add("serialcontrol");
        }
        if (isLoaded("serialethernet", "flash/serialethernet.jar"))
        {
            loadedApplicationsList.add("serialethernet");
        }
        if (isLoaded("snmp", "flash/snmp.jar"))
        {
            loadedApplicationsList.add("snmp");
        }
        if (isLoaded("slaving", "flash/slaveservice.jar"))
        {
            loadedApplicationsList.add("slaving");
        }
        if (isLoaded("analogpresets", "flash/analogpresets.jar"))
        {
            loadedApplicationsList.add("analogpresets");
        }
        if (isLoaded("dmx", "flash/dmx.jar"))
        {
            loadedApplicationsList.add("dmx");
        }
        if (isLoaded("mqtt", "flash/mqtt.jar"))
        {
            loadedApplicationsList.add("mqtt");
        }
        if (isLoaded("tasker", "flash/tasker.jar"))
        {
            loadedApplicationsList.add("tasker");
        }
        return loadedApplicationsList;
    }


    /**
     * A registry name entry is enough on its own; the jar file is checked only when that entry is
     * absent.
     */
    private static boolean isLoaded(String applicationName, String applicationJar)
    {
        String applicationRegistryKey = String.format(APPLICATION_SECTION_STRING, applicationName);
        if (null != JANOS.getRegistryString(applicationRegistryKey, null))
        {
            return true;
        }

        File applicationFile = new File(applicationJar);
        return applicationFile.exists();
    }

    /**
     * Appends without checking for duplicates and returns the new updater, so that the caller
     * handling a plain package argument can mark it as an install.
     */
    private static PackageUpdater addPackage(String packageName)
    {
        PackageUpdater packageUpdater = new PackageUpdater(_repo, packageName);
        _packages.add(packageUpdater);
        return packageUpdater;
    }
}
