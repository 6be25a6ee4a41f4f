/* Stand-in for the host platform: the attachment file service, storing uploads under one local folder (system property "stub.fileservice.dir", default <java.io.tmpdir>/stubfiles). */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.form.control.UrlUtil;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService() {
        @Override
        public String upload(FileItem item) {
            String path = item.getPath().replace('\\', '/');
            path = path.startsWith("/") ? path : "/" + path;
            File file = new File(root(), path);
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.copy(item.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                String stored = path.contains("path=") ? URLDecoder.decode(UrlUtil.getParam(path, "path"), "UTF-8") : path;
                return new FileInputStream(new File(root(), stored));
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException("No stored file at " + path, e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    static File root() {
        return new File(System.getProperty("stub.fileservice.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "stubfiles"));
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
