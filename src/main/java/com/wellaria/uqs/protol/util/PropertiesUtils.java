/*
 * Loads classpath properties files into HashMaps and reads each file again on every call.
 * getProperty reads FileServiceConstant.properties this way.
 */
package com.wellaria.uqs.protol.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads the settings files on the classpath (UTF-8). They are read on each call, so a changed
 * setting counts from the next call on.
 */
public class PropertiesUtils {

    private static final String SERVICE_SETTINGS = "FileServiceConstant.properties";

    /**
     * A value of the service settings, FileServiceConstant.properties; null when not set.
     */
    public static String getProperty(String key) {
        try {
            return readProperties(SERVICE_SETTINGS).get(key);
        } catch (IOException e) {
            // The checked error for a missing or unreadable file is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    public static HashMap<String, String> readProperties(String file) throws IOException {
        // The leading "/" resolves the file from the classpath root rather than from this class's
        // package.
        InputStream in = PropertiesUtils.class.getResourceAsStream("/" + file);
        if (in == null) {
            throw new FileNotFoundException(file + " is not on the classpath");
        }
        Properties properties = new Properties();
        // A UTF-8 reader keeps Chinese values intact, where load from a bare InputStream would
        // decode ISO-8859-1. The reader also closes the stream.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        // stringPropertyNames copies only String keys and values.
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }
}
