/*
 * Pluggable stream sources looked up by type name through ExtensionFactory. loadWith picks the
 * loader and calls its load(String), and the default load(Map) reads the URL from the URL key.
 */
package kd.swc.hsbp.business.newexport.stream;

import java.io.InputStream;
import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.bos.util.StringUtils;

/**
 * @see DefaultStreamLoadNameEnum
 */
public interface InputStreamLoader {

    String URL = "url";

    ExtensionFactory<InputStreamLoader> LOADER_MAP = ExtensionFactory.getExtensionFacotry(InputStreamLoader.class);

    /**
     * 通过资源类型和URL获取输入流，失败时返回null
     *
     * @param resourceType 资源类型
     * @param url          url
     * @return InputStream
     */
    static InputStream loadWith(String resourceType, String url) {
        try {
            // Every exception, including one caused by an unknown or null type, is turned into a
            // null result.
            InputStreamLoader extension = LOADER_MAP.getExtension(resourceType);
            return extension.load(url);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取输入流
     *
     * @param url 资源url
     * @return 输入流
     */
    InputStream load(String url) throws Exception;


    /**
     * 获取输入流
     * 参数设置<br>
     * <str>url</str>{@linkplain #URL}
     *
     * @param param 参数
     * @return 输入流
     */
    default InputStream load(Map<String, Object> param) throws Exception {
        if (param == null) {
            return null;
        }
        // A non-String value under the key throws ClassCastException to the caller; a null or
        // empty URL returns null before load(String) is reached.
        String url = (String) param.get(URL);
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        return this.load(url);
    }
}
