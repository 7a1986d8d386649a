/*
 * Stand-in for the platform's metadata resource provider: an in-memory cache of each app's
 * resources, per locale (resource bundles) and as read from the database; the clear calls empty
 * the entries of the given app.
 */
package kd.bos.entity.meta.resource;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MetadataResourceProvider {
    private static final Log log = LogFactory.getLog(MetadataResourceProvider.class);
    private final Map<String, Map<String, String>> bundleCache = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> dbCache = new ConcurrentHashMap<>();

    public void clearResBundleCache(String app, Locale locale) {
        Map<String, String> removed = bundleCache.remove(app + "|" + locale);
        log.info(String.format("clear resource bundle cache of app %s, locale %s: %s entries", app, locale, removed == null ? 0 : removed.size()));
    }

    public void clearResDBCache(String app) {
        Map<String, String> removed = dbCache.remove(app);
        log.info(String.format("clear resource db cache of app %s: %s entries", app, removed == null ? 0 : removed.size()));
    }
}
