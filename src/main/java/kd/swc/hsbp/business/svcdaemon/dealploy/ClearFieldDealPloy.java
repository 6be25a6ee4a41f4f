/*
 * Releases business rows by setting a fixed set of fields to null instead of deleting them. The
 * fields for each business entity come from a static map, preset for hsas_paydetail and extended
 * through registerClearField. dealData targets rows linked to a daemon instance whose modifytime
 * is null, while unlock targets the rows of one operation. Both build filters and share the
 * private unlock, which loads, clears and saves.
 */
package kd.swc.hsbp.business.svcdaemon.dealploy;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.common.api.ISvcDaemonDealPloy;

public class ClearFieldDealPloy implements ISvcDaemonDealPloy {

    /**
     * 业务实体 - 需清除的字段名映射
     */
    private static Map<String, Set<String>> ENTITY_CLEAR_FIELD_MAP = Maps.newHashMapWithExpectedSize(16);

    static {
        ENTITY_CLEAR_FIELD_MAP.put("hsas_paydetail", Sets.newHashSet("operate", "lockuuid", "svcdaemoninst"));
    }

    /**
     * 注册需要清除的字段
     * @param daemonEntity 守护应用业务实体
     * @param fields 需要清除的字段
     */
    public static void registerClearField(String daemonEntity, Set<String> fields) {
        // This replaces any set already registered for the entity, including the preset one for
        // hsas_paydetail.
        ENTITY_CLEAR_FIELD_MAP.put(daemonEntity, fields);
    }

    @Override
    public void dealData(String bizEntity, String relProp) {
        // 已关联守护实例(ID非0且非空), 但实例的修改时间为空, 则表示离线
        // 解锁数据 ( 清除指定字段 )
        unlock(bizEntity, new QFilter[] {
                new QFilter(relProp + ".modifytime", "is null", null),
                new QFilter(relProp + "_id", "!=", 0L),
                new QFilter(relProp + "_id", "is not null", null) });
    }

    @Override
    public void unlock(String bizEntity, String batchKeyPropName, String operateUuid,
            String bizKeyPropName, Collection<Object> bizKeys) {
        // 组装过滤器
        QFilter[] filters;
        // Business keys narrow the match only when both the property name and the key collection
        // are given; otherwise every row carrying operateUuid is cleared.
        if (bizKeyPropName != null && bizKeys != null) {
            filters = new QFilter[] {
                    new QFilter(batchKeyPropName, "=", operateUuid),
                    new QFilter(bizKeyPropName, "in", bizKeys) };
        } else {
            filters = new QFilter(batchKeyPropName, "=", operateUuid).toArray();
        }

        // 解锁数据 ( 清除指定字段 )
        unlock(bizEntity, filters);
    }

    /**
     * 解锁数据
     * @param bizEntity 业务实体
     * @param filters 过滤器
     */
    private void unlock(String bizEntity, QFilter[] filters) {

        // 查询需清除的数据
        final HRBaseServiceHelper bizEntityService = new HRBaseServiceHelper(bizEntity);

        final Set<String> fieldSet = ENTITY_CLEAR_FIELD_MAP.get(bizEntity);
        // Entities with no registered fields are left untouched, so nothing is loaded or saved for
        // them.
        if (CollectionUtils.isEmpty(fieldSet)) {
            return;
        }

        // Only the fields to be cleared are loaded, joined with commas in the set's iteration
        // order; for hsas_paydetail that is its three preset fields in one list.
        final DynamicObject[] query =
                bizEntityService.load(Joiner.on(",").join(fieldSet), filters);
        if (query == null) {
            return;
        }

        for (DynamicObject dyn : query) {
            // 清除指定字段
            if (!CollectionUtils.isEmpty(fieldSet)) {
                for (String field : fieldSet) {
                    dyn.set(field, null);
                }
            }
        }

        // 保存指定字段
        bizEntityService.save(query);
    }
}
