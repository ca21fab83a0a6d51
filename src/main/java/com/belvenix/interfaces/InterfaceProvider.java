package com.belvenix.interfaces;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads optional integrations: the implementation of interface {@code <name>} is the class named
 * by the setting {@code interfaces.<name>}; none is set by default.
 */
public class InterfaceProvider {

    private static final Map<String, Object> instances = new ConcurrentHashMap<>();

    /**
     * True when an implementation is named for the interface and, if {@code checkLoadable},
     * its class can be loaded.
     */
    public static boolean exists(String name, boolean checkLoadable) {
        String className = Config.getGlobal().getString("interfaces." + name);
        if (className == null || className.trim().isEmpty()) return false;
        if (!checkLoadable) return true;
        try {
            Reflection.classForName(className.trim());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** The (shared) implementation instance, or null when none is named. */
    public static Object load(String name) throws Exception {
        Object instance = instances.get(name);
        if (instance != null) return instance;
        String className = Config.getGlobal().getString("interfaces." + name);
        if (className == null || className.trim().isEmpty()) return null;
        instance = Reflection.instantiateClass(className.trim());
        instances.put(name, instance);
        return instance;
    }
}
