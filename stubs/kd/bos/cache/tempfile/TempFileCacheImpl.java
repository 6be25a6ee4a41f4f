/* Stand-in for the host platform: the temp file cache kept in memory; saveAsUrl returns <domain>/tempfile/download.do?configKey=..&id=.. and the file expires after its timeout. */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;
import kd.bos.form.control.UrlUtil;
import kd.bos.url.UrlService;

public class TempFileCacheImpl implements TempFileCache, TempFileCacheDownloadable {

    public static final String CONFIG_KEY = "tempfile";

    private static final class Entry {
        final byte[] data;
        final long expiry;

        Entry(byte[] data, long expiry) {
            this.data = data;
            this.expiry = expiry;
        }
    }

    private final Map<String, Entry> files = new ConcurrentHashMap<>();

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID();
        long expiry = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        files.put(id, new Entry(readAll(in), expiry));
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public InputStream getInputStream(String urlOrId) {
        String id = urlOrId == null || !urlOrId.contains("?") ? urlOrId : UrlUtil.getParam(urlOrId, "id");
        Entry entry = find(id);
        return entry == null ? null : new ByteArrayInputStream(entry.data);
    }

    @Override
    public Content get(String configKey, String id) {
        Entry entry = CONFIG_KEY.equals(configKey) ? find(id) : null;
        return entry == null ? null : new Content(new ByteArrayInputStream(entry.data));
    }

    private Entry find(String id) {
        Entry entry = id == null ? null : files.get(id);
        if (entry != null && entry.expiry < System.currentTimeMillis()) {
            files.remove(id);
            return null;
        }
        return entry;
    }

    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
