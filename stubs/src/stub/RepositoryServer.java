// Stand-in for the jrget repository and check-in servers, on 127.0.0.1:
//   java -cp target/classes stub.RepositoryServer FOLDER PORT
// FOLDER/NAME/VERSION.zip are the packages.  /jrget/?appname=jrget-NAME[&version=V] answers the catalog,
// /packages/NAME[?version=V] sends the archive, and /jniors/jrget/checkin?... prints the check-in's fields.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class RepositoryServer
{
    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println(String.format("repository at http://127.0.0.1:%d/jrget/?", server.getAddress().getPort()));
    }

    public static HttpServer start(final File folder, int port) throws IOException
    {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final int boundPort = server.getAddress().getPort();

        // the catalog of one package: the latest version and the one asked for, {} when either is unknown
        //
        server.createContext("/jrget/", exchange ->
        {
            Map<String, String> query = parseQuery(exchange);
            String name = query.getOrDefault("appname", "").replaceFirst("^jrget-", "");
            File packageFolder = new File(folder, name);
            String latest = latestVersion(packageFolder);
            String version = query.getOrDefault("version", latest);
            String catalog = "{}";
            if (null != latest && new File(packageFolder, version + ".zip").exists())
            {
                catalog = String.format("{\"version\": \"%s\", \"registry_key\": \"appdata/%s/$version\", " +
                        "\"url\": \"http://127.0.0.1:%d/packages/%s\", \"latest_version\": %s, \"%s\": %s}",
                        version, name, boundPort, name, versionEntry(packageFolder, latest), version, versionEntry(packageFolder, version));
            }
            send(exchange, 200, catalog.getBytes(StandardCharsets.UTF_8));
        });

        // the archive of a package, the latest version unless one is asked for
        //
        server.createContext("/packages/", exchange ->
        {
            File packageFolder = new File(folder, exchange.getRequestURI().getPath().substring("/packages/".length()));
            File archive = new File(packageFolder, parseQuery(exchange).getOrDefault("version", latestVersion(packageFolder)) + ".zip");
            if (archive.exists())
            {
                send(exchange, 200, Files.readAllBytes(archive.toPath()));
            }
            else
            {
                send(exchange, 404, "no such package".getBytes(StandardCharsets.UTF_8));
            }
        });

        // a controller's check-in: print its fields
        //
        server.createContext("/jniors/jrget/checkin", exchange ->
        {
            System.out.println("check-in received:");
            for (Map.Entry<String, String> field : parseQuery(exchange).entrySet())
            {
                System.out.println(String.format("  %s = %s", field.getKey(), field.getValue()));
            }
            send(exchange, 200, "check-in recorded".getBytes(StandardCharsets.UTF_8));
        });

        server.start();
        return server;
    }

    private static Map<String, String> parseQuery(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new LinkedHashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (null != rawQuery)
        {
            for (String pair : rawQuery.split("&"))
            {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"), 2 == keyValue.length ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    // the highest VERSION of the FOLDER/NAME/VERSION.zip files, null when there are none
    //
    private static String latestVersion(File packageFolder)
    {
        String latest = null;
        String[] filenames = packageFolder.list();
        for (String filename : (null == filenames) ? new String[0] : filenames)
        {
            if (filename.endsWith(".zip"))
            {
                String version = filename.substring(0, filename.length() - ".zip".length());
                if (null == latest || 0 < compareVersions(version, latest))
                {
                    latest = version;
                }
            }
        }
        return latest;
    }

    private static int compareVersions(String a, String b)
    {
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for (int i = 0; i < Math.min(aParts.length, bParts.length); i++)
        {
            int difference = Integer.parseInt(aParts[i]) - Integer.parseInt(bParts[i]);
            if (0 != difference)
            {
                return difference;
            }
        }
        return aParts.length - bParts.length;
    }

    private static String versionEntry(File packageFolder, String version) throws IOException
    {
        try
        {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(packageFolder, version + ".zip").toPath()));
            return String.format("{\"version\": \"%s\", \"filename\": \"%s-%s.zip\", \"md5\": \"%s\"}",
                    version, packageFolder.getName(), version, String.format("%032x", new BigInteger(1, md5)));
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IOException(ex);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
