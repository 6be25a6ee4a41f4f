/*
 * Opens the URL as a classpath resource through the thread's context class loader, returning null
 * when no resource matches.
 */
package kd.swc.hsbp.business.newexport.stream;

import java.io.InputStream;

/**
 * 默认的资源读取
 */
public class ResourceInputStreamLoader implements InputStreamLoader {

    @Override
    public InputStream load(String url) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(url);
    }
}
