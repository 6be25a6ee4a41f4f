/* Stand-in for the host platform: the temporary file cache (a stream kept under an id, reached again by its URL or id). */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);

    InputStream getInputStream(String urlOrId);
}
