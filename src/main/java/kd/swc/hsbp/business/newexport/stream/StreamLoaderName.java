package kd.swc.hsbp.business.newexport.stream;

/**
 * 流获取逻辑名称，包括资源
 */
public interface StreamLoaderName {

    /**
     * 获取spi
     * @return spi
     */
    String getSpiName();
}
