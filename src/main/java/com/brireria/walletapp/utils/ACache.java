/*
 * Stores each key as one UTF-8 file under the app cache directory. JSON values are serialised to
 * strings on put and parsed back on get. A missing file reads as null, and write errors are only
 * printed.
 */
package com.brireria.walletapp.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A string cache with one file a key in the app's cache dir. */
public class ACache {

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // Runs on every get, so the directory exists again even after the system has cleared the
        // cache.
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    public void put(String key, String value) {
        try {
            // Each put overwrites the whole file for that key.
            Files.write(file(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, JSONObject value) {
        put(key, value.toJSONString());
    }

    public void put(String key, JSONArray value) {
        put(key, value.toJSONString());
    }

    /** The cached string, or null when absent. */
    public String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getAsJSONObject(String key) {
        String text = getAsString(key);
        return text == null ? null : JSON.parseObject(text);
    }

    public JSONArray getAsJSONArray(String key) {
        String text = getAsString(key);
        return text == null ? null : JSON.parseArray(text);
    }

    private File file(String key) {
        try {
            // URL-encoding keeps any key inside one file name. Worked example: "a/b" becomes
            // "a%2Fb", while "contact_jArray" stays unchanged.
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
