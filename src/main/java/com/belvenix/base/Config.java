package com.belvenix.base;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Server settings: a map of setting names to values (Strings as read from the settings file).
 * <p>
 * {@link #getGlobal()} holds the settings read from the file {@link ConfigLoader#server} names.
 * A thread may lay its own values over the global settings with {@link #setThreadLocalConfig(Map)}.
 */
public class Config extends HashMap<String, Object> {

    /** web root value that the caller resolves (servlet context, or a folder of its own) */
    public static final String AUTODETECT = "__AUTODETECT__";

    private static Config global;
    private static final ThreadLocal<Map> threadLocalConfig = new ThreadLocal<>();

    public Config() {
    }

    public Config(Map map) {
        if (map != null) putAll(map);
    }

    /** The global settings, read on first use. */
    public static synchronized Config getGlobal() {
        if (global == null) initGlobalConfig();
        return global;
    }

    /** (Re)reads the global settings from the settings file, or the class path resource. */
    public static synchronized Config initGlobalConfig() {
        Properties props = new Properties();
        try {
            File file = ConfigLoader.server;
            if (file != null && file.isFile()) {
                try (StringReader in = new StringReader(Files.readString(file.toPath(), StandardCharsets.UTF_8))) {
                    props.load(in);
                }
            } else {
                try (InputStream in = Config.class.getClassLoader().getResourceAsStream("server.properties")) {
                    if (in != null) props.load(in);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the server settings: " + e.getMessage(), e);
        }
        Config config = new Config();
        for (String key : props.stringPropertyNames()) config.put(key, props.getProperty(key));
        if (global == null) {
            global = config;
        } else {
            global.clear();
            global.putAll(config);
        }
        return global;
    }

    /** Lays the given values over the global settings for the current thread. */
    public static void setThreadLocalConfig(Map overrides) {
        threadLocalConfig.set(overrides);
    }

    public static void clearThreadLocalConfig() {
        threadLocalConfig.remove();
    }

    /** True when a thread-local config has been set on the current thread. */
    public boolean threadLocalInEffect() {
        return threadLocalConfig.get() != null;
    }

    @Override
    public Object get(Object key) {
        Map local = this == global ? threadLocalConfig.get() : null;
        if (local != null && local.containsKey(key)) return local.get(key);
        return super.get(key);
    }

    public static Object getProperty(String key) {
        return getGlobal().get(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = getBoolean(key, (Boolean) null);
        return value == null ? defaultValue : value;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = get(key);
        if (value == null || "".equals(value.toString().trim())) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** A List value as is, a String split on commas, or the default when unset. */
    public List getList(String key, List defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        if (value instanceof List) return (List) value;
        List result = new ArrayList();
        for (String part : value.toString().split(",")) {
            if (!part.trim().isEmpty()) result.add(part.trim());
        }
        return result;
    }

    public List getCommaSeparatedList(String key, List defaultValue) {
        return getList(key, defaultValue);
    }

    /**
     * A path setting with '/' separators and no trailing separator; {@value #AUTODETECT} is
     * returned as is, for the caller to resolve.
     */
    public String getPath(String key) {
        String value = getString(key);
        if (value == null) return null;
        value = value.trim();
        value = value.replace('\\', '/');
        while (value.length() > 1 && value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /** The settings under {@code prefix.}, with the prefix removed. */
    public Config getSubtree(String prefix) {
        String start = prefix + ".";
        Config result = new Config();
        List<Object> keys = new ArrayList<>(keySet());
        Map local = this == global ? threadLocalConfig.get() : null;
        if (local != null) keys.addAll(local.keySet());
        for (Object key : keys) {
            String k = String.valueOf(key);
            if (k.startsWith(start) && k.length() > start.length()) result.put(k.substring(start.length()), get(k));
        }
        return result;
    }

    /** Removes the settings under {@code prefix.}. */
    public void clearSubtree(String prefix) {
        String start = prefix + ".";
        keySet().removeIf(k -> k.startsWith(start));
    }

    public Properties asProperties() {
        Properties props = new Properties();
        for (Map.Entry<String, Object> e : entrySet()) {
            if (e.getKey() != null && e.getValue() != null) props.setProperty(e.getKey(), e.getValue().toString());
        }
        return props;
    }

    public static Properties buildProperties(Config config) {
        return config == null ? new Properties() : config.asProperties();
    }

    /** Writes one setting to the settings file and to the global settings. */
    public static void persistProperty(String key, String value, Object target) throws Exception {
        Map values = new LinkedHashMap();
        values.put(key, value);
        persistProperties(values, target);
    }

    /**
     * Writes the given settings to the target settings file (a File or a path), replacing the
     * lines that set them and appending the others; a null value removes the setting. The
     * global settings are updated too.
     */
    public static synchronized void persistProperties(Map values, Object target) throws Exception {
        File file = target instanceof File ? (File) target : target != null ? new File(target.toString()) : null;
        if (file == null) throw new Exception("No server settings file to write to");
        List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        Map<String, Object> pending = new LinkedHashMap<>();
        for (Object key : values.keySet()) pending.put(String.valueOf(key), values.get(key));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            // gather one logical line (continued by a trailing odd run of backslashes)
            List<String> logical = new ArrayList<>();
            logical.add(lines.get(i));
            while (continues(lines.get(i)) && i + 1 < lines.size()) logical.add(lines.get(++i));
            String key = keyOf(String.join("\n", logical));
            if (key != null && values.containsKey(key)) {
                if (pending.containsKey(key) && pending.get(key) != null) out.add(escape(key, true) + "=" + escape(pending.get(key).toString(), false));
                pending.remove(key);
            } else {
                out.addAll(logical);
            }
        }
        for (Map.Entry<String, Object> e : pending.entrySet()) {
            if (e.getValue() != null) out.add(escape(e.getKey(), true) + "=" + escape(e.getValue().toString(), false));
        }
        Files.write(file.toPath(), out, StandardCharsets.UTF_8);
        Config config = getGlobal();
        for (Object key : values.keySet()) {
            Object value = values.get(key);
            if (value == null) config.remove(String.valueOf(key));
            else config.put(String.valueOf(key), value.toString());
        }
    }

    /** Removes a setting from the settings file and from the global settings. */
    public static void deleteProperty(String key) throws Exception {
        Map values = new HashMap();
        values.put(key, null);
        persistProperties(values, ConfigLoader.server);
    }

    private static boolean continues(String line) {
        int n = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) n++;
        return n % 2 == 1 && !line.trim().startsWith("#") && !line.trim().startsWith("!");
    }

    private static String keyOf(String logicalLine) {
        String t = logicalLine.trim();
        if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) return null;
        Properties p = new Properties();
        try {
            p.load(new StringReader(logicalLine));
        } catch (Exception e) {
            return null;
        }
        Iterator<String> it = p.stringPropertyNames().iterator();
        return it.hasNext() ? it.next() : null;
    }

    private static String escape(String s, boolean isKey) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '=': case ':': case '#': case '!':
                    if (isKey) b.append('\\');
                    b.append(c);
                    break;
                case ' ':
                    if (isKey || i == 0) b.append('\\');
                    b.append(c);
                    break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
