/*
 * Pluggable value transformers looked up by name. wrapWith chains them, converting the value to
 * each wrapper's source class before wrapping it, and to the target class at the end.
 */
package kd.swc.hsbp.business.newexport.valuewrapper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extension.ExtensionFactory;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;

/**
 * 值处理器，先处理值，在转换类型
 */
public interface ValueWrapper<T, K> {

    ExtensionFactory<ValueWrapper> VALUE_WRAPPER_MAP = ExtensionFactory.getExtensionFacotry(ValueWrapper.class);

    /**
     * 使用前将object转为此类型
     *
     * @return 类型
     */
    Class srcClass();


    /**
     * 处理值
     *
     * @param value 源对象
     * @return 返回值类型
     */
    K wrap(T value);

    /**
     * 链式处理
     *
     * @param value        值
     * @param clazz        处理为clazz类型
     * @param wrapperNames 处理器
     * @param <K>          clazz类型
     * @return 类型
     */
    static <K> K wrapWith(Object value, Class<K> clazz, String... wrapperNames) {
        // A null name array skips all wrapping and only converts the value.
        if (wrapperNames == null) {
            return BaseDataConverter.convert(value, clazz);
        }
        Object wrapperValue = value;
        for (String wrapperName : wrapperNames) {
            // Empty names are skipped, and a failing lookup, conversion or wrap is ignored, so
            // that step leaves the value unchanged and later wrappers still run. For example, if
            // "preStar" resolves to PreStarValueWrapper, wrapWith("A", String.class, "preStar")
            // gives "* A".
            if (StringUtils.isEmpty(wrapperName)) {
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                ValueWrapper<Object, Object> wrapper = VALUE_WRAPPER_MAP.getExtension(wrapperName);
                wrapperValue = wrapper.wrap(BaseDataConverter.convert(wrapperValue, wrapper.srcClass()));
            } catch (Exception ignored) {
            }

        }
        return BaseDataConverter.convert(wrapperValue, clazz);
    }

}
