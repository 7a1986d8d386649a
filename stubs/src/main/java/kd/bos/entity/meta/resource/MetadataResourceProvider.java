/*
 * Stand-in for the platform's metadata resource provider: the stand-in caches no resources, so the
 * clear calls only log which app's cache they clear.
 */
package kd.bos.entity.meta.resource;

import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MetadataResourceProvider {
    private static final Log log = LogFactory.getLog(MetadataResourceProvider.class);

    public void clearResBundleCache(String app, Locale locale) {
        log.info(String.format("clear resource bundle cache of app %s, locale %s", app, locale));
    }

    public void clearResDBCache(String app) {
        log.info(String.format("clear resource db cache of app %s", app));
    }
}
