/*
 * Converts one field of an entity's metadata, described by a FieldParam.
 */
package kd.swc.hsbp.business.metadata.converter;

import kd.swc.hsbp.common.metadata.vo.FieldParam;

public interface IFieldConverter {

    void convert(FieldParam fieldParam);
}
