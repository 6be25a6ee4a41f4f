/*
 * Checks in bulk whether base data IDs exist, and reads two values from a field entry's metadata,
 * for the concrete match strategies to share. A subclass first groups its candidate IDs by entity
 * object and calls the batch check once. The check runs one ORM load per entity object and
 * returns, per group, only the IDs that came back. The subclass then looks up each entry's ID in
 * that map while writing results. A load failure aborts the whole check instead of failing a
 * single group.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.customimport.fieldprocessor.AbstractFieldValueProcessor.FieldValueEntry;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;

/**
 * <p>基础资料匹配策略抽象基类</p>
 * <p>提供公共能力：ID批量校验、字段名与实体对象名获取。</p>
 * <p>不负责：结果回写（由各策略自行回写）。</p>
 */
public abstract class AbstractBaseDataMatchStrategy implements IBaseDataMatchStrategy {

    /** 日志 */
    private static final Log log = LogFactory.getLog(AbstractBaseDataMatchStrategy.class);

    /** 资源模块名 */
    protected static final String RES_MODULE = "swc-hsbp-business";

    /**
     * <p>批量校验ID是否在基础资料表中存在</p>
     *
     * <p>按实体分组，每组一次 {@link BusinessDataServiceHelper#load} 查询。
     * 不加任何状态过滤（如审核状态），只按ID存在性判断。</p>
     *
     * @param entityIdMap key=实体对象名(@Di), value=该组ID集合
     * @return key=实体对象名, value=该实体下存在的ID集合
     */
    protected Map<String, Set<Long>> batchValidateIds(Map<String, Set<Long>> entityIdMap) {
        // Every input key is written to the output, even when nothing was found, so a group that
        // was queried yields an empty set instead of a missing key.
        Map<String, Set<Long>> validIdMap = new HashMap<>(entityIdMap.size());

        for (Map.Entry<String, Set<Long>> group : entityIdMap.entrySet()) {
            String entityObject = group.getKey();
            Set<Long> idsToCheck = group.getValue();
            Set<Long> validIds = new HashSet<>();

            try {
                QFilter filter = new QFilter("id", "in", idsToCheck);
                DynamicObject[] results = BusinessDataServiceHelper.load(
                        entityObject, "id", new QFilter[]{filter});

                // A null result array is read as "none of these IDs exist", which leaves the
                // group's valid set empty.
                if (results != null) {
                    for (DynamicObject result : results) {
                        validIds.add(result.getLong("id"));
                    }
                }
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString(
                        "批量校验基础资料ID异常: entityObject={0}, error={1}",
                        "AbstractBaseDataMatchStrategy_0",
                        RES_MODULE,
                        entityObject, e.getMessage());
                log.error(errorMsg, e);
                // The exception is logged and rethrown, so one failing entity object stops all
                // remaining groups and no partial map reaches the caller.
                throw new KDException(e, new ErrorCode("AbstractBaseDataMatchStrategy", errorMsg));
            }

            validIdMap.put(entityObject, validIds);
        }

        return validIdMap;
    }

    /**
     * <p>获取字段的显示名称</p>
     *
     * @param entry 字段值条目
     * @return 字段显示名称，fieldMeta为null时返回null
     */
    protected String getFieldName(FieldValueEntry entry) {
        FieldMetaDto fieldMeta = entry.getFieldMeta();
        return fieldMeta != null ? fieldMeta.getName() : null;
    }

    /**
     * <p>获取字段所属基础资料表的实体对象名(@Di)</p>
     *
     * <p>从 fieldMeta.getEntityobject() 获取，区分不同表。</p>
     *
     * @param entry 字段值条目
     * @return 实体对象名(@Di)，fieldMeta为null时返回null
     */
    protected String getEntityObject(FieldValueEntry entry) {
        FieldMetaDto fieldMeta = entry.getFieldMeta();
        if (fieldMeta == null) {
            return null;
        }
        return fieldMeta.getEntityobject();
    }
}
