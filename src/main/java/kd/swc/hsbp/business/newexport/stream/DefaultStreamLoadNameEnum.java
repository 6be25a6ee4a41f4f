/*
 * Names the built-in stream loader; its spi name is the type key that WorkbookInfo stores and that
 * InputStreamLoader.loadWith uses for lookup.
 */
package kd.swc.hsbp.business.newexport.stream;

/**
 * 默认的流获取逻辑名称
 */
public enum DefaultStreamLoadNameEnum implements StreamLoaderName {

    /**
     * 从资源中获取
     */
    RESOURCE("resource");

    private final String spiName;

    DefaultStreamLoadNameEnum(String spiName) {
        this.spiName = spiName;
    }

    @Override
    public String getSpiName() {
        return spiName;
    }
}
