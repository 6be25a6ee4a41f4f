package kd.swc.hsbp.business.stream;

import kd.swc.hsbp.business.api.ResourceLoader;

/**
 * 流的类型加载器
 */
public interface StreamTypeLoader extends ResourceLoader<StreamType> {
}
