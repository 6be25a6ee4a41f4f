/*
 * Reads the enabled snapshot settings from hsbs_empsnapset into a Guava table keyed by source
 * entity. useSnap uses those settings to mark snapshot detail rows, and their relation rows, as
 * used by changing usestatus from "0" to "1" inside one transaction. For each detail entity number
 * it finds the source entity through the settings, then the relation entity, loads the unused rows
 * from both, changes their status and saves them. The singleton is created lazily through the
 * holder class and keeps no state, so every useSnap call reads the settings again. Results are
 * maps holding "success" and "data", plus "errorMsg" on failure.
 */
package kd.swc.hsbp.business.snapshot;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SWCSnapshotHelper {

    private static final Log LOGGER = LogFactory.getLog(SWCSnapshotHelper.class);

    private SWCSnapshotHelper(){}

    private static class Load{
        private static final SWCSnapshotHelper INSTANCE = new SWCSnapshotHelper();
    }

    public static SWCSnapshotHelper getInstance() {
        return Load.INSTANCE;
    }


    /**
     * 获取所有启用的快照设置
     * @return 三维table
     */
    public Table<String, String, String> snapshotSettings(){
        // Rows are snapsource ids, columns are relEntity/detEntity/empField, and values are the
        // related ids or the field number. If two settings share a source, the later row
        // overwrites the earlier one.
        Table<String, String, String> table = HashBasedTable.create();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empsnapset");
        DynamicObject[] query = helper.query(
                SWCEntityServiceHelper.getSelectProperties("hsbs_empsnapset"),
                new QFilter[]{new QFilter("enable","=","1")});
        for (DynamicObject set : query) {
            String source = set.getString("snapsource.id");
            String rel = set.getString("snaprel.id");
            String det = set.getString("snapdet.id");
            String empFieldNumber = set.getString("empfield");
            // 数据来源
            table.put(source,"relEntity",rel);
            table.put(source,"detEntity",det);
            table.put(source,"empField",empFieldNumber);
        }
        return table;
    }

    /**
     * 用快照表数据更新原表
     * @param dataMap key = detEntityNumber   value Map key = snapId value =snapDetId
     * @return result
     */
    public Map<String,Object> useSnap(Map<String, Map<Long, List<Long>>> dataMap){
        if (CollectionUtils.isEmpty(dataMap)) {
            return success(null);
        }
        Table<String, String, String> table = snapshotSettings();
        // column("detEntity") maps source to detail entity, and the next statement inverts it.
        Map<String, String> detEntityMap = table.column("detEntity");
        Map<String, String> relEntityMap = table.column("relEntity");
        // detEntityNumber ->sourceEntityMap
        Map<String, String> detSourceEntityMap = detEntityMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey,(first, second) -> first));
        // The saves for every detail entity in dataMap run under this one transaction handle.
        TXHandle txHandle = TX.required();
        try {
            dataMap.forEach((detNumber,usedDataMap)->{
                String sourceNumber = detSourceEntityMap.get(detNumber);
                String relNumber = relEntityMap.get(sourceNumber);
                // A detail number with no matching source or relation entity is skipped; the
                // return only ends this forEach step.
                if (SWCStringUtils.isEmpty(sourceNumber) || SWCStringUtils.isEmpty(relNumber)){
                    return;
                }
                // 关系表
                SWCDataServiceHelper relHelper = new SWCDataServiceHelper(relNumber);
                // Only relation rows whose snapid is one of the map keys and that are still unused
                // are loaded.
                DynamicObject[] relQueryObjects = relHelper.load(
                        "id,snapid,snapdet,usestatus",
                        new QFilter[]{
                                new QFilter("snapid","in",usedDataMap.keySet()),
                                new QFilter("usestatus","=","0")
                        });
                List<DynamicObject> updateRelList = new ArrayList<>(10);
                // 更新关系表
                for (DynamicObject relQueryObject : relQueryObjects) {
                    long snapDetId = relQueryObject.getLong("snapdet.id");
                    long snapId = relQueryObject.getLong("snapid");
                    // 判定是否要更新
                    List<Long> detIds = usedDataMap.get(snapId);
                    // A relation row is marked used only when its snapdet is among the detail ids
                    // listed under its snapid.
                    if (detIds.contains(snapDetId)) {
                        relQueryObject.set("usestatus","1");
                        updateRelList.add(relQueryObject);
                    }
                }
                // 更新原表
                List<Long> detIdList = usedDataMap.values().stream().flatMap(
                        Collection::stream).collect(Collectors.toList());
                SWCDataServiceHelper detHelper = new SWCDataServiceHelper(detNumber);
                DynamicObject[] detQueryObjects = detHelper.load("id,snapid,usestatus",
                        new QFilter[]{
                                new QFilter("id", "in", detIdList),
                                new QFilter("usestatus", "=", "0")
                        });
                for (DynamicObject detQueryObject : detQueryObjects) {
                    detQueryObject.set("usestatus","1");
                }
                // Relation rows are saved before detail rows. Both saves share the transaction, so
                // a failure rolls both back.
                relHelper.save(updateRelList.toArray(new DynamicObject[0]));
                detHelper.save(detQueryObjects);
            });
        } catch (Exception ex) {
            LOGGER.error("useSnap error",ex);
            // The exception is not rethrown. The transaction is marked for rollback, and the
            // caller gets an error map carrying the exception message, while finally still closes
            // the handle.
            txHandle.markRollback();
            return error(ex.getMessage(),null);
        } finally {
            txHandle.close();
        }
        return success(null);
    }

    private Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    private Map<String, Object> error(String errorMsg, Object data) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", false);
        result.put("data", data);
        result.put("errorMsg", errorMsg);
        return result;
    }
}
