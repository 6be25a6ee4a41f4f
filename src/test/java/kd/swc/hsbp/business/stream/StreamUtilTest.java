/*
 * Covers StreamUtil's writers and loaders. writeFile and writeZipFile return a URL readable from
 * the temp file cache, and storeFile returns a path readable from the attachment file service.
 * loadInputStream picks the loader registered under a type code, while loadResource picks the type
 * whose match accepts the URL. ClasspathStreamTypeLoader supplies one such type, code "resource",
 * which accepts "classpath:" URLs and hands the loader the rest of the string.
 */
package kd.swc.hsbp.business.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.swc.hsbp.business.api.DataConverter;
import kd.swc.hsbp.business.api.ResourceLoader;

class StreamUtilTest {

    /** A stream type as another application registers it: "classpath:" URLs read through the resource loader. */
    public static class ClasspathStreamTypeLoader implements StreamTypeLoader {
        @Override
        public List<StreamType> support() {
            return Collections.singletonList(new StreamType() {
                public String getCode() {
                    return "resource";
                }

                public boolean match(String url) {
                    return url.startsWith("classpath:");
                }

                // Expects a URL that match accepted; the prefix is ten characters long, and those
                // ten are cut off whatever they are.
                public String clean(String url) {
                    return url.substring("classpath:".length());
                }
            });
        }
    }

    /**
     * Drains the stream in 1 KB chunks until read reports no bytes, then decodes as UTF-8,
     * matching how text encodes.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void writesToTheTempCacheAndTheAttachmentService() throws IOException {
        String url = StreamUtil.writeFile("a.txt", text("temp content"));
        assertEquals("temp content", read(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)));

        String stored = StreamUtil.storeFile("b.txt", text("stored content"));
        // The stored path carries "taxDataInGuide", and the attachment service serves the same
        // bytes back under it.
        assertTrue(stored.contains("taxDataInGuide"));
        assertEquals("stored content", read(FileServiceFactory.getAttachmentFileService().getInputStream(stored)));
    }

    @Test
    void zipHoldsEachNamedString() throws IOException {
        Map<String, String> content = new LinkedHashMap<>();
        content.put("a.txt", "first");
        // A non-ASCII character and a name with a directory check that entry names and UTF-8
        // content survive the round trip.
        content.put("dir/b.txt", "zweite é");
        String url = StreamUtil.writeZipFile(content, "all.zip");
        Map<String, String> unzipped = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // ZipInputStream ends each read at the current entry's end, so read(zip) returns one
            // entry's content.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                unzipped.put(entry.getName(), read(zip));
            }
        }
        assertEquals(content, unzipped);
    }

    @Test
    void loadsThroughTheLoaderOfTheTypeOrOfTheMatchingUrl() throws IOException {
        String schema = "schema/hsbs_taskrecord.json";
        assertTrue(read(StreamUtil.loadInputStream("resource", schema)).contains("hsbs_taskrecord"));
        // An unknown type code throws, whereas a URL no type matches yields null from
        // loadResource.
        assertThrows(KDBizException.class, () -> StreamUtil.loadInputStream("nosuchtype", schema));
        assertTrue(read(StreamUtil.loadResource("classpath:" + schema)).contains("hsbs_taskrecord"));
        assertNull(StreamUtil.loadResource("ftp://host/" + schema));

        List<DataConverter> converters = new ArrayList<>();
        // ResourceLoader fills the list with DataConverter implementations it finds, each giving a
        // non-null applyFor.
        ResourceLoader.load(DataConverter.class, converters);
        assertFalse(converters.isEmpty());
        assertNotNull(converters.get(0).applyFor());
    }
}
