/* Stand-in for the host platform: stores uploads and reads them back by the stored path. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    String upload(FileItem item);

    InputStream getInputStream(String path);
}
