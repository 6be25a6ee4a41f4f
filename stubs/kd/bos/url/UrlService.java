/* Stand-in for the host platform: the server's domain prefix (system property "domain.contextUrl") and full attachment URLs built on it. */
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
    }

    public static String getAttachmentFullUrl(String path) {
        try {
            return getDomainContextUrl() + "/attachment/download.do?path=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
