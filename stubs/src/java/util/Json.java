// Stand-in for the controller runtime's JSON object, over org.json.  It lives in java.util as on the
// controller, so every JVM that runs the program gets it with --patch-module java.base=target/janos.
package java.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Json
{
    private final JSONObject _object;

    public Json()
    {
        this(new JSONObject());
    }

    public Json(String jsonString)
    {
        this(new JSONObject(jsonString));
    }

    // an empty object when the file is missing
    //
    public Json(File file)
    {
        this(file.exists() ? new JSONObject(read(file)) : new JSONObject());
    }

    private Json(JSONObject object)
    {
        _object = object;
    }

    public boolean containsKey(String key)
    {
        return _object.has(key);
    }

    // an object comes back as a Json, an array as a Json[], anything else as its value
    //
    public Object get(String key)
    {
        Object value = _object.opt(key);
        if (value instanceof JSONObject)
        {
            return new Json((JSONObject) value);
        }
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            Json[] jsons = new Json[array.length()];
            for (int i = 0; i < jsons.length; i++)
            {
                jsons[i] = new Json(array.getJSONObject(i));
            }
            return jsons;
        }
        return value;
    }

    public Enumeration<String> keys()
    {
        return Collections.enumeration(_object.keySet());
    }

    public String getString(String key)
    {
        return _object.optString(key, null);
    }

    public long getLong(String key)
    {
        return _object.getLong(key);
    }

    public boolean getBoolean(String key)
    {
        return _object.optBoolean(key);
    }

    public void put(String key, Object value)
    {
        _object.put(key, (value instanceof Json) ? ((Json) value)._object : value);
    }

    public void save(File file)
    {
        try
        {
            Files.write(file.toPath(), _object.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            throw new RuntimeException("cannot save " + file.getPath(), ex);
        }
    }

    private static String read(File file)
    {
        try
        {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            throw new RuntimeException("cannot read " + file.getPath(), ex);
        }
    }
}
