package kd.bos.service.upgrade;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.DBVersion;

/**
 * Shared test helpers: request context, standard version reset, mutable request maps, DM packages on disk, polling.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void context(String account, long user) {
        RequestContext.set(new RequestContext(account, user));
    }

    /** Deletes the standard version and clears its cache. */
    public static void clearDBVersion() {
        DB.execute(DBRoute.meta, "delete from T_BAS_DBVERSION", null);
        DBVersion.clearCache();
    }

    /** A mutable map from key/value pairs, as the host hands in a parsed JSON body. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Writes files (path, content, path, content, …) below a new folder. */
    public static Path folder(String... files) throws IOException {
        Path root = Files.createTempDirectory("dmtest-");
        for (int i = 0; i < files.length; i += 2) {
            Path p = root.resolve(files[i]);
            Files.createDirectories(p.getParent());
            Files.writeString(p, files[i + 1]);
        }
        return root;
    }

    /** Zips a folder's content into a sibling zip file. */
    public static Path zip(Path folder) throws IOException {
        Path zip = folder.resolveSibling(folder.getFileName() + ".zip");
        try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(os);
             Stream<Path> walk = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(folder.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, out);
                out.closeEntry();
            }
        }
        return zip;
    }

    /** A zipped DM package: datamodel.xml with the given body, plus files (path below datamodel/, content). */
    public static Path dmZip(String ver, String appsXml, String... files) throws IOException {
        String[] all = new String[files.length + 2];
        all[0] = "datamodel/datamodel.xml";
        all[1] = "<datamodel ver=\"" + ver + "\" iteration=\"1\">" + appsXml + "</datamodel>";
        for (int i = 0; i < files.length; i += 2) {
            all[i + 2] = "datamodel/" + files[i];
            all[i + 3] = files[i + 1];
        }
        return zip(folder(all));
    }

    /** Polls a status call until its status leaves 2 (running), for at most 30 seconds. */
    public static Map<String, Object> waitDone(java.util.function.Supplier<Map<String, Object>> status) throws InterruptedException {
        return waitDone("status", status);
    }

    /** Polls a call until the value under key (in its data, if any) leaves 2 (running), for at most 30 seconds. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> waitDone(String key, java.util.function.Supplier<Map<String, Object>> status) throws InterruptedException {
        Map<String, Object> last = null;
        for (int i = 0; i < 300; i++) {
            last = status.get();
            Object s = last.containsKey("data") ? ((Map<String, Object>) last.get("data")).get(key) : last.get(key);
            if (s != null && !Integer.valueOf(2).equals(s)) {
                return last;
            }
            Thread.sleep(100);
        }
        return last;
    }
}
