/*
 * Stand-in for the platform's configuration centre: listeners kept per key; a property set
 * through setProperty becomes a system property and fires them.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
        ConfigurationChangeEvent event = new ConfigurationChangeEvent();
        for (ConfigurationChangeListener l : LISTENERS.getOrDefault(key, List.of())) {
            l.onChange(event);
        }
    }

    @FunctionalInterface
    public interface ConfigurationChangeListener {
        void onChange(ConfigurationChangeEvent event);
    }

    public static class ConfigurationChangeEvent {
    }
}
