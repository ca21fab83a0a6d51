package com.belvenix.base;

import java.io.File;
import java.net.URL;

/**
 * Locates the server settings file.
 */
public class ConfigLoader {

    /** system property naming another settings file */
    public static final String CONFIG_PROPERTY = "belvenix.config";

    /**
     * The settings file: the file named by the system property {@code belvenix.config}, else the
     * {@code server.properties} resource on the class path when it is a file; null otherwise.
     */
    public static File server = findServerFile();

    static File findServerFile() {
        String path = System.getProperty(CONFIG_PROPERTY);
        if (path != null && !path.isEmpty()) return new File(path);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ConfigLoader.class.getClassLoader();
        URL url = loader.getResource("server.properties");
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (Exception e) {
                return new File(url.getPath());
            }
        }
        return null;
    }
}
