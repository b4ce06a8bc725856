/*
 * Checks one package against a remote repository, then downloads it, extracts it and applies the
 * actions it ships. The constructor splits an optional "=version" pin off the name and reads the
 * installed version from /flash/jrget-packages.json. init or checkForUpdate then fetches the
 * catalog and decides whether an update is needed. getPackage, extractPackage and
 * executeActionsFile read the state those calls leave in _catalogJson, _version and
 * _packageFilepathString, and each returns at once when _updateSuccessful has gone false.
 * updatePackageDatabase stores the catalog under the package name, and isRebootNeeded reports
 * whether an applied action asked for a restart.
 */
package com.lanlarex.jrget;

import com.lanlarex.net.http.HttpRequest;
import com.lanlarex.net.http.HttpResponse;
import com.lanlarex.net.http.HttpURL;
import com.lanlarex.utils.FileUtils;
import com.lanlarex.utils.StringUtils;
import com.integpg.system.JANOS;

import java.io.File;
import java.util.Json;

public class PackageUpdater
{
    private final String _repo;
    private final String _fullPackageName;
    private final String _packageName;
    /**
     * Version pinned as "name=version"; null when none was given, in which case the catalog's
     * "latest_version" entry is used.
     */
    private String _targetVersion;
    private String _version;
    private boolean _rebootNeeded = false;
    private boolean _updateSuccessful = true;
    private Json _catalogJson;
    private Json _versionJson;
    /**
     * True when the installed version is the same as or newer than the catalog version; it makes
     * checkForUpdate return false.
     */
    private boolean _updateNotNeeded;
    /**
     * Local path of the downloaded archive under /temp, set by getPackage and passed to the
     * extract command by extractPackage.
     */
    private String _packageFilepathString;
    /**
     * Installed version, taken from the package database or else from the catalog's registry key;
     * it may stay null or empty.
     */
    private String _currentVersionString;
    /**
     * Set by a pinned version or by forceUpdate(); it makes checkIfUpdateNeeded skip the version
     * comparison.
     */
    private boolean _forceUpdate;
    /**
     * Set by setAsInstall(); only then do actions flagged "install-only" run.
     */
    private boolean _install;



    // public constructor
    //
    public PackageUpdater(String repo, String packageName)
    {
        _repo = repo;
        // Lowercasing covers the pinned version too, so "MyApp=V1.2" becomes name "myapp" and
        // version "v1.2".
        _fullPackageName = packageName.toLowerCase();

        // check if there is a version specified in the package name
        //
        String[] packageParts = StringUtils.split(_fullPackageName, "=");
        // "myapp=1.2.0" splits into "myapp" and "1.2.0"; a plain "myapp" gives one part and leaves
        // _targetVersion null.
        _packageName = packageParts[0];
        if (1 < packageParts.length)
        {
            _targetVersion = packageParts[1];
            // Because a pin forces the update, checkIfUpdateNeeded returns early and an older
            // pinned version is still installed.
            _forceUpdate = true;
        }

        // open the installed package database
        //
        Json databaseJson = new Json(new File("/flash/jrget-packages.json"));

        // if the database has a "packages" section
        //
        if (databaseJson.containsKey("packages"))
        {
            Json packagesJson = (Json)databaseJson.get("packages");

            // if the package is in the database
            if (packagesJson.containsKey(_packageName))
            {
                // get the package JSON
                Json catalogJson = (Json)packagesJson.get(_packageName);
                // This is the version checkIfUpdateNeeded later compares against the catalog's
                // version.
                _currentVersionString = catalogJson.getString("version");
            }
        }
    }



    void setAsInstall()
    {
        _install = true;
    }

    void forceUpdate()
    {
        _forceUpdate = true;
    }

    String getFullName()
    {
        return _fullPackageName;
    }

    String getName()
    {
        return _packageName;
    }
    String getVersion()
    {
        return _version;
    }


    // getter for rebootNeeded boolean
    //
    public boolean isRebootNeeded()
    {
        return _rebootNeeded;
    }

    // getter for updateSuccessful boolean
    //
    public boolean isUpdateSuccessful()
    {
        return _updateSuccessful;
    }


    /**
     * Does the same work as checkForUpdate but discards the result; callers read
     * isUpdateSuccessful afterwards.
     */
    public void init()
    {
        try
        {
            getCatalog();

            checkIfUpdateNeeded();

        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            _updateSuccessful = false;
        }
    }



    /**
     * Any throwable from the fetch or the check is printed and turns _updateSuccessful false,
     * which makes every later step return at once.
     */
    boolean checkForUpdate()
    {
        try
        {
            getCatalog();

            checkIfUpdateNeeded();

        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            _updateSuccessful = false;
        }

        // True only for a successful fetch that left an update pending; a failed fetch or an
        // up-to-date package both give false.
        return (_updateSuccessful && !_updateNotNeeded);
    }



    private void getCatalog() throws Throwable
    {
        // set packageurl
        //
        String remotePackageUrlString = String.format("%sappname=jrget-%s", _repo, _packageName);
        if (null != _targetVersion)
        {
            remotePackageUrlString = String.format("%s&version=%s", remotePackageUrlString, _targetVersion);
        }

        // call the repository and get a list of the latest available version
        //
        try
        {
            HttpURL url = new HttpURL(remotePackageUrlString);
            HttpRequest request = new HttpRequest(url);
            HttpResponse response = request.sendRequest();
            response.processResponse();

            String responseString = response.getData();

            // convert the returned response to a JSON object
            //
            Json responseJson = new Json(responseString);

            // if there is version info available
            //
            if (!"".equals(responseJson))
            {
                _catalogJson = responseJson;


                // if an version hasn't been set
                //
                if (null == _version || "".equals(_version))
                {
                    // get the version to download via latest version
                    //
                    Json versionJson = (Json)_catalogJson.get("latest_version");

                    // get the version to download via previous version
                    //
                    if (null != _targetVersion)
                    {
                        // A pinned version is looked up as a top-level catalog key named by the
                        // version string itself.
                        versionJson = (Json)_catalogJson.get(_targetVersion);
                    }

                    // if there is version info available
                    //
                    if (null != versionJson)
                    {
                        _version = versionJson.getString("version");
                    }
                    else
                    {
                        log2(String.format("package '%s' was not found", _packageName));
                        // This records failure without throwing, so the following
                        // checkIfUpdateNeeded call returns at once.
                        _updateSuccessful = false;
                    }
                }
            }
            else
            {
                log2(String.format("package '%s' was not found", _packageName));
                _updateSuccessful = false;
            }
        }
        catch (Exception ex)
        {
            // Every failure in the request or JSON parse is rethrown with this message and the
            // original as cause, for init or checkForUpdate to catch.
            throw new Exception("unable to contact the repository").initCause(ex);
        }
    }



    /**
     * Sets _updateNotNeeded from the catalog version and the installed version; it runs only after
     * getCatalog has filled _catalogJson and _version.
     */
    private void checkIfUpdateNeeded()
    {
        if (!_updateSuccessful)
        {
            return;
        }

        if (_forceUpdate)
        {
            // A forced update leaves _updateNotNeeded unchanged, so a first call reports an update
            // as pending.
            return;
        }

        if (_updateSuccessful)
        {
            // if the current version wasn't provided by the package database
            //
            if (null == _currentVersionString || "".equals(_currentVersionString))
            {
                // then try to get it from a registry key if one is supplied
                //
                String registryKey = _catalogJson.getString("registry_key");
                // Version.parse maps a null or empty string to 0.0.0, so a package with no
                // recorded version compares as the oldest.
                _currentVersionString = JANOS.getRegistryString(registryKey, null);
            }

            // convert version string to Version objects
            //
            Version newVersion = Version.parse(_version);
            // Example: new "1.2.3" against installed "1.3.0" has equal Major and Minor 2 < 3, so
            // _updateNotNeeded becomes true; "1.2" against "1.2.0" parses equal but the strings
            // differ, so the flag stays false and the update goes ahead.
            Version currentVersion = Version.parse(_currentVersionString);

            // if the current package version is newer than the new version
            //
            _updateNotNeeded = newVersion.Major < currentVersion.Major ||
                               newVersion.Major == currentVersion.Major && newVersion.Minor < currentVersion.Minor ||
                               newVersion.Major == currentVersion.Major && newVersion.Minor == currentVersion.Minor &&
                               newVersion.Build < currentVersion.Build;

            // if the new version exists and does not match the installed version
            //
            if (null != _version && !_version.equals(_currentVersionString))
            {
                // if the installed version is newer, just record the catalog
                //
                if (_updateNotNeeded)
                {
                    log2(String.format("'%s' update not needed", _packageName));
                    // Even when the installed copy is newer, the fetched catalog is written to the
                    // database.
                    updatePackageDatabase();
                }
            }
            else
            {
                log2(String.format("'%s' update not needed", _packageName));
                // Reached when the version strings match exactly or _version is null.
                _updateNotNeeded = true;
            }
        }
    }



    /**
     * Downloads the archive for the resolved version to /temp and checks it against the catalog's
     * md5 when one is given.
     */
    public void getPackage()
    {
        if (!_updateSuccessful)
        {
            return;
        }


        // get the version to download via latest version
        //
        Json versionJson = (Json)_catalogJson.get("latest_version");

        // get the version to download via previous version
        //
        if (null != _targetVersion)
        {
            // The same pinned-key lookup as getCatalog, so the filename and md5 come from the
            // pinned entry.
            versionJson = (Json)_catalogJson.get(_targetVersion);
        }

        // The download URL is catalog-wide; a pin is passed as "?version=" on it.
        String urlString = _catalogJson.getString("url");

        if (null != _targetVersion)
        {
            urlString = String.format("%s?version=%s", urlString, _targetVersion);
        }

        // change the protocol back to http
        //
        urlString = StringUtils.replaceAll(urlString, "https://", "http://");


        // The archive keeps the catalog's filename inside /temp, and the extract and actions steps
        // work from there.
        String filenameString = versionJson.getString("filename");


        // download the package file
        //
        _packageFilepathString = String.format("/temp/%s", filenameString);
        String md5String = versionJson.getString("md5");
        try
        {
            HttpFile httpFile = new HttpFile(urlString);
            httpFile.download(_packageFilepathString);

            File file = new File(_packageFilepathString);
            String tempFileMd5 = Utils.getMd5(file);

            // Example: a 512 KB file fetched in 2.0 seconds logs 512.00 KB, 2.00 seconds and 256
            // kB/s.
            log2(String.format("downloaded %.2f KB in %.2f seconds (%d kB/s) as %s", (file.length() / 1024.0), httpFile.getElapsedSeconds(), (int)((file.length() / 1024.0) / httpFile.getElapsedSeconds()), _packageFilepathString));

            // if an md5 exists, then verify the md5 of the downloaded file
            //
            if (null != md5String && !"".equals(md5String))
            {
                // The hex digests are compared ignoring case, so upper and lower case catalog
                // values both match.
                boolean md5Failed = !tempFileMd5.equalsIgnoreCase(md5String);

                // if the update md5 verification failed
                //
                if (md5Failed)
                {
                    // This is caught just below, so a bad download only clears _updateSuccessful
                    // instead of propagating.
                    throw new RuntimeException(String.format("md5 verification failed for %s", _packageFilepathString));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            _updateSuccessful = false;
        }
    }



    /**
     * Unlike the other steps, an extraction failure is rethrown as a RuntimeException rather than
     * recorded in _updateSuccessful.
     */
    public void extractPackage()
    {
        if (!_updateSuccessful)
        {
            return;
        }

        log2(String.format("Extracting %s Package...", _fullPackageName));

        try
        {
            String extractCommand = "zip -eo " + _packageFilepathString;
            Utils.exec(extractCommand);
            System.out.println("");
        }
        catch (Exception ex)
        {
            throw new RuntimeException("error extracting the package", ex);
        }
    }



    public void executeActionsFile()
    {
        if (!_updateSuccessful)
        {
            return;
        }

        log2(String.format("Committing %s Package...", _fullPackageName));

        // loop through the actions file
        //
        try
        {
            // When no actions file exists, the step does nothing and the update still counts as
            // successful.
            File actionsFile = new File("/temp/jrget-actions.json");
            if (actionsFile.exists())
            {
                Json actionsFileJson = new Json(actionsFile);

                // Each entry carries an "action" type plus the keys that type reads: tempfilename,
                // target, key, value, command and rebootrequired.
                Json[] versionActionsJsonArray = (Json[])actionsFileJson.get("actions");
                for(int i=0; i<versionActionsJsonArray.length; i++)
                {
                    Json versionActionJson = versionActionsJsonArray[i];

                    // Entries flagged "notneeded" are skipped entirely.
                    boolean notNeeded = versionActionJson.getBoolean("notneeded");

                    if (!notNeeded)
                    {
                        String action = versionActionJson.getString("action");

                        // if the install-only option is set
                        //
                        boolean installOnly = false;
                        if (versionActionJson.containsKey("install-only"))
                        {
                            installOnly = versionActionJson.getBoolean("install-only");

                            // Entries without "install-only" run on updates and installs alike;
                            // flagged ones run only after setAsInstall().
                            if (!(_install) && installOnly)
                            {
                                continue;
                            }
                        }

                        switch (action)
                        {
                            // The OS image is handed to jrupdate and the reboot flag is always set
                            // once a temp filename is given.
                            case "update-os":
                                String tempFilenameString = versionActionJson.getString("tempfilename");
                                if (null != tempFilenameString && !"".equals(tempFilenameString))
                                {
                                    String jrupdateCommand = String.format("jrupdate -uf %s", tempFilenameString);
                                    log2("execute " + jrupdateCommand);
                                    Utils.exec(jrupdateCommand);
                                    log2("");

                                    log2("setting reboot flag");
                                    _rebootNeeded = true;
                                }
                                break;

                            // Copies the extracted file over the target only when their digests
                            // differ, then re-hashes the target to confirm the copy.
                            case "update-file":
                                tempFilenameString = versionActionJson.getString("tempfilename");
                                String targetFilenameString = versionActionJson.getString("target");

                                File targetFile = new File(targetFilenameString);

                                log2("move " + tempFilenameString + " to " + targetFilenameString);

                                // perform md5sum of the new file
                                //
                                boolean updateNeeded = true;
                                File tempFile = new File(tempFilenameString);
                                String tempMd5 = Utils.getMd5(tempFile);
                                log2("new md5: " + tempMd5);

                                if (targetFile.exists())
                                {
                                    // perform md5sum of the target file
                                    //
                                    String targetMd5 = Utils.getMd5(targetFile);
                                    log2("current md5: " + targetMd5);

                                    // With no existing target, updateNeeded stays true and the
                                    // file is always copied.
                                    updateNeeded = !(tempMd5.equals(targetMd5));
                                }

                                if (updateNeeded)
                                {
                                    // remove the current file
                                    //
                                    if (targetFile.exists())
                                    {
                                        // The old file is deleted before the copy, so the target
                                        // is absent if the copy fails.
                                        targetFile.delete();
                                    }

                                    // move the target file
                                    //
                                    long moveStartTime = System.currentTimeMillis();
                                    FileUtils.copyfile(tempFile, 0, targetFile, 0);
                                    long moveElapsed = System.currentTimeMillis() - moveStartTime;

                                    log2(String.format("moved %s to %s in %.2f seconds", tempFilenameString, targetFilenameString, (moveElapsed / 1000.0)));

                                    // do md5sum of the target file
                                    //
                                    String targetMd5 = Utils.getMd5(targetFile);
                                    log2("updated md5: " + targetMd5);

                                    // compare the md5 of the target file with the new file
                                    //
                                    boolean md5Verified = tempMd5.equals(targetMd5);
                                    log2("md5 verified: " + md5Verified);
                                    if (!md5Verified)
                                    {
                                        // Thrown into the catch below, which stops the remaining
                                        // actions and marks the update as failed.
                                        throw new RuntimeException(String.format("md5 verification failed for %s", targetFilenameString));
                                    }


                                    boolean rebootRequired = versionActionJson.getBoolean("rebootrequired");
                                    if (rebootRequired)
                                    {
                                        log2("setting reboot flag");
                                    }
                                    // The OR keeps a reboot already requested by an earlier
                                    // action.
                                    _rebootNeeded |= rebootRequired;

                                }
                                else
                                {
                                    log2(String.format("%s is already the current version", targetFilenameString));
                                }
                                break;

                            case "registry":
                                String key = versionActionJson.getString("key");
                                String value = versionActionJson.getString("value");
                                // A missing key reads as "", so any non-empty value is written.
                                String currentValue = JANOS.getRegistryString(key, "");

                                if (!(currentValue.equals(value)))
                                {
                                    log2("set registry " + key + " to " + value);
                                    JANOS.setRegistryString(key, value);

                                    boolean rebootRequired = versionActionJson.getBoolean("rebootrequired");
                                    if (rebootRequired)
                                    {
                                        log2("setting reboot flag");
                                    }
                                    _rebootNeeded |= rebootRequired;
                                }
                                break;

                            case "exec":
                                String command = versionActionJson.getString("command");
                                log2("execute: " + command);
                                // Utils.exec prints its own exceptions and does not rethrow, so a
                                // failing command never stops the actions loop.
                                Utils.exec(command);
                                break;

                            case "reboot":
                                // Only sets the flag; the caller decides when to restart via
                                // isRebootNeeded.
                                log2("setting reboot flag");
                                _rebootNeeded = true;
                                break;
                        }

                        // delete the actions file
                        //
                        actionsFile.delete();
                    }
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any failure leaves the actions after it unapplied.
            _updateSuccessful = false;
        }
    }



    public void updatePackageDatabase()
    {
        // The timestamp is stored in the catalog, so it is written with the package entry.
        _catalogJson.put("update_date", System.currentTimeMillis());

        // open the installed package database
        //
        File packagesJsonFile = new File("/flash/jrget-packages.json");
        // Rereading the file keeps the entries of other packages when this one is written back.
        Json packageDatabaseJson = new Json(packagesJsonFile);

        // An empty object stands in when the database has no "packages" section yet, so the first
        // package creates it.
        Json packagesJson = new Json();
        if (packageDatabaseJson.containsKey("packages"))
        {
            packagesJson = (Json)packageDatabaseJson.get("packages");
        }

        // The whole stored entry for this name is replaced by the current catalog.
        packagesJson.put(_packageName, _catalogJson);
        packageDatabaseJson.put("packages", packagesJson);

        // save the new json file
        //
        packageDatabaseJson.save(packagesJsonFile);
    }



    // utility to print with an indent
    //
    private void log2(String s)
    {
        // Three spaces indent detail lines under step headings such as "Extracting ...
        // Package...".
        System.out.println(String.format("   %s", s));
    }
}
