package kd.swc.hsbp.business.stream;

import kd.swc.hsbp.business.api.CodeEntity;

/**
 * 流的类型
 */
public interface StreamType extends CodeEntity<String> {

    /**
     * 编码
     */
    @Override
    String getCode();

    /**
     * url是否匹配
     */
    boolean match(String url);

    /**
     * 清洗url
     */
    String clean(String url);
}
