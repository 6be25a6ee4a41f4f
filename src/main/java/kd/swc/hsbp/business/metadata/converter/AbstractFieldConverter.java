/*
 * Template for field converters: convert runs the subclass's doConvert only when isNeedConvert
 * accepts the field, which by default means a newly added field. Subclasses read the current
 * reference metadata node from the shared MetadataContext.
 */
package kd.swc.hsbp.business.metadata.converter;

import kd.swc.hsbp.business.metadata.MetadataContext;
import kd.swc.hsbp.business.metadata.RefMetadataNode;
import kd.swc.hsbp.common.metadata.vo.FieldParam;

/**
 *  abstract convert
 */
public abstract class AbstractFieldConverter implements IFieldConverter {

    /**
     * Computed once for each instance when it is built, so a MetadataContext must already be set
     * before any subclass is created; the ISV id is compared without regard to case.
     */
    protected boolean kingdeeIsv = "kingdee".equalsIgnoreCase(MetadataContext.get().getIsvId());

    @Override
    public void convert(FieldParam fieldParam) {
        if(isNeedConvert(fieldParam))
         {
            doConvert(fieldParam);
         }
    }

    /**
     * 子类可重写
     * @param fieldParam
     * @return
     */
    protected boolean isNeedConvert(FieldParam fieldParam) {
        // 新增字段需要关注
        return fieldParam.isAdd();
    }

    protected abstract void doConvert(FieldParam fieldParam);

    protected RefMetadataNode getRefMetadataNode(FieldParam fieldParam){
        return MetadataContext.get().getCurrentRefMetadataNode(fieldParam);
    }
}
