/*
 * Resolves a path to a java.io.File once, when the instance is created: as given if it exists or
 * is absolute, else under the configured webRoot, else through a file: URL from the class path,
 * and otherwise the path as given. The chosen File then serves reads as UTF-8 text, existence
 * checks and listings of a folder's children. A listing gives each child a map of attributes
 * parsed from its name, and only the children whose attributes equal every entry of the filter are
 * kept.
 */
package com.belvenix.io;

import com.belvenix.base.Config;
import com.belvenix.util.DataTools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A file or folder found by path: as given (absolute or relative to the working directory),
 * else under the web root, else on the class path.
 */
public class ISCFile {

    private final File file;

    protected ISCFile(File file) {
        this.file = file;
    }

    public static ISCFile newInstance(String path) {
        File file = new File(path);
        // Fallbacks are tried only for a relative path that does not exist; an absolute path is
        // used as it stands, even when it does not exist.
        if (!file.exists() && !file.isAbsolute()) {
            String webRoot = Config.getGlobal().getPath("webRoot");
            // The webRoot is skipped when it is unset, a container IO path or the AUTODETECT
            // marker, since none of these is a usable folder here.
            File underRoot = webRoot == null || DataTools.isContainerIOPath(webRoot) || Config.AUTODETECT.equals(webRoot) ? null : new File(webRoot, path);
            if (underRoot != null && underRoot.exists()) {
                file = underRoot;
            } else {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // Leading slashes are stripped because class loader resource names carry none, so
                // "/conf/a.xml" is looked up as "conf/a.xml"; the context loader is preferred,
                // with this class's loader as the fallback.
                URL url = (loader != null ? loader : ISCFile.class.getClassLoader()).getResource(path.replaceFirst("^/+", ""));
                // Only a file: URL can become a File; a resource inside a jar leaves the path as
                // given.
                if (url != null && "file".equals(url.getProtocol())) {
                    try {
                        file = new File(url.toURI());
                    } catch (Exception e) {
                        // keep the path as given
                    }
                }
            }
        }
        return new ISCFile(file);
    }

    /**
     * For a folder, the attributes of the children that match every entry of the filter Map:
     * fileName (the name before the type and format), fileType and fileFormat (for
     * {@code Foo.ds.xml}: "Foo", "ds", "xml"), and path.
     */
    public Collection<Map<String, Object>> findChildAttributes(Object filter, Object unused) {
        List<Map<String, Object>> result = new ArrayList<>();
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or an unreadable folder, and the answer is then an
        // empty list.
        if (children == null) return result;
        // Sorting by path makes the order of the results the same on every run and platform.
        Arrays.sort(children);
        for (File child : children) {
            Map<String, Object> attrs = attributes(child);
            boolean matches = true;
            // A filter that is not a Map, including null, lets every child through.
            if (filter instanceof Map) {
                for (Object o : ((Map) filter).entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    Object value = attrs.get(String.valueOf(e.getKey()));
                    // Values are compared as strings, and a null on either side fails the match,
                    // so {fileType: "ds"} keeps Foo.ds.xml and drops Foo.xml and every folder.
                    matches &= value != null && e.getValue() != null && value.toString().equals(e.getValue().toString());
                }
            }
            if (matches) result.add(attrs);
        }
        return result;
    }

    private static Map<String, Object> attributes(File f) {
        // A folder keeps its full name as fileName with type "folder" and no format; a file is
        // split at its last two dots.
        String name = f.getName(), fileName = name, type = null, format = null;
        if (f.isDirectory()) {
            type = "folder";
        } else {
            int dot = name.lastIndexOf('.');
            // dot must be past the first character, so ".hidden" counts as a name without a
            // format; "a.b.ds.xml" gives fileName "a.b", type "ds", format "xml".
            if (dot > 0) {
                format = name.substring(dot + 1);
                fileName = name.substring(0, dot);
                int dot2 = fileName.lastIndexOf('.');
                if (dot2 > 0) {
                    type = fileName.substring(dot2 + 1);
                    fileName = fileName.substring(0, dot2);
                }
            }
        }
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("fileName", fileName);
        attrs.put("fileType", type);
        attrs.put("fileFormat", format);
        attrs.put("path", f.getPath());
        return attrs;
    }

    public String getAsString() throws IOException {
        // The whole file is read as UTF-8, and bytes that are not valid UTF-8 raise an IOException
        // instead of being replaced.
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public boolean exists() {
        return file.exists();
    }

    public String getPath() {
        return file.getPath();
    }
}
