/*
 * Records the calls made for tax API tasks in hsas_taxdirecttaskrecord. genDirectTaskRecord turns
 * task objects into new unprocessed records, first copying any acceptance id onto records already
 * stored for the same tasks. saveTaxDirectTaskRecord then writes the new records with a code-rule
 * number, creator and time stamps. updateDirectTaskRecords later closes every record of the given
 * tasks as completed or failed.
 */
package kd.swc.hsbp.business.cntax.taxdeclare.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cntax.entity.TaxDirectTaskRecordEntity;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxDirectTaskStatusEnum;

/**
 * 直连任务记录工具类
 */
public class TaxDirectTaskRecordHelper {

    /**
     * Codes for the tasktype field.
     */
    public final static String TASKTYPE_CREATE = "1";
    public final static String TASKTYPE_QUERY = "2";

    public static void saveTaxDirectTaskRecord(List<TaxDirectTaskRecordEntity> dataList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("hsas_taxdirecttaskrecord");
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<DynamicObject> recordList = new ArrayList<>(dataList.size());
        for (TaxDirectTaskRecordEntity data : dataList) {
            DynamicObject dyn = (DynamicObject) objType.createInstance();
            // A number is drawn from the code rule for each record, using a fresh empty object of
            // the entity each time.
            dyn.set("tasknumber", CodeRuleHelper.getNumber(helper.generateEmptyDynamicObject(), null));
            dyn.set("reciveid", data.getReciveId());
            dyn.set("taxcalapitask_id", data.getTaskId());
            dyn.set("tasktype", data.getTaskType());
            dyn.set("taxunit_id", data.getTaxUnitId());
            dyn.set("belongperiod", data.getBelongPeriod());
            dyn.set("taskstatus", data.getTaskStatus());
            dyn.set("description", data.getDescription());
            dyn.set("starttime", data.getStartTime());
            dyn.set("endtime", data.getEndTime());
            // All records of one call share the current user and a single timestamp for both the
            // created and modified fields.
            dyn.set("creator", userId);
            dyn.set("createtime", date);
            dyn.set("modifier", userId);
            dyn.set("modifytime", date);
            recordList.add(dyn);
        }
        // Everything is saved in one call; an empty list reaches save as an empty array.
        helper.save(recordList.toArray(new DynamicObject[recordList.size()]));
    }

    public static void genDirectTaskRecord(List<DynamicObject> tasks, String taskType) {
        Date now = new Date();
        // Each task must have id, taxunit.id, yearmonth and acceptid loaded.
        List<TaxDirectTaskRecordEntity> dataList = new ArrayList<>(tasks.size());
        Map<Long, String> acceptIdMap = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {
            TaxDirectTaskRecordEntity entity = new TaxDirectTaskRecordEntity();
            entity.setTaskId(task.getLong("id"));
            entity.setTaskType(taskType);
            entity.setTaxUnitId(task.getLong("taxunit.id"));
            entity.setBelongPeriod(task.getString("yearmonth"));
            entity.setTaskStatus(TaxDirectTaskStatusEnum.UNPROCESSED.getCode());
            entity.setStartTime(now);
            dataList.add(entity);
            String acceptId = task.getString("acceptid");
            // Only a non-empty acceptid becomes the receive id; if a task appears twice, the map
            // keeps its last id.
            if (acceptId != null && !acceptId.isEmpty()) {
                entity.setReciveId(acceptId);
                acceptIdMap.put(task.getLong("id"), acceptId);
            }
        }
        // Existing records are loaded and updated before the new ones are saved, so the load sees
        // only earlier records; the new records already carry the id through their entity.
        if (!acceptIdMap.isEmpty()) {
            // 回写已有任务记录的接收号
            SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
            QFilter filter = new QFilter("taxcalapitask.id", QCP.in, acceptIdMap.keySet());
            DynamicObject[] records = recordHelper.load("id,taxcalapitask.id,reciveid", new QFilter[]{filter});
            List<DynamicObject> updateList = new ArrayList<>(records.length);
            for (DynamicObject record : records) {
                long taskId = record.getLong("taxcalapitask.id");
                String acceptId = acceptIdMap.get(taskId);
                if (acceptId != null) {
                    record.set("reciveid", acceptId);
                    updateList.add(record);
                }
            }
            if (!updateList.isEmpty()) {
                recordHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        }
        saveTaxDirectTaskRecord(dataList);
    }

    public static void updateDirectTaskRecords(List<Long> sucTaskIds, List<Long> failTaskIds, Map<Long, String> taskMsgMap) {
        // 收集所有taskId
        Set<Long> allTaskIds = new HashSet<>();
        if (sucTaskIds != null) {
            allTaskIds.addAll(sucTaskIds);
        }
        if (failTaskIds != null) {
            allTaskIds.addAll(failTaskIds);
        }
        // Null lists count as empty; with no ids there is nothing to load.
        if (allTaskIds.isEmpty()) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
        QFilter filter = new QFilter("taxcalapitask.id", QCP.in, allTaskIds);
        // Every stored record of each task is updated, not only the newest.
        DynamicObject[] records = helper.load("id,taxcalapitask.id,taskstatus,description,endtime", new QFilter[]{filter});

        Date now = new Date();
        // Success is checked first, so a task in both lists ends up completed; any loaded record
        // outside the success set is marked failed.
        Set<Long> sucSet = sucTaskIds != null ? new HashSet<>(sucTaskIds) : new HashSet<>();
        List<DynamicObject> updateList = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            long taskId = record.getLong("taxcalapitask.id");
            if (sucSet.contains(taskId)) {
                record.set("taskstatus", TaxDirectTaskStatusEnum.COMPLETED.getCode());
                record.set("endtime", now);
            } else {
                record.set("taskstatus", TaxDirectTaskStatusEnum.FAILED.getCode());
                record.set("endtime", now);
                if (taskMsgMap != null) {
                    String msg = taskMsgMap.get(taskId);
                    // Messages over 255 characters are cut to their first 255, so a 300-character
                    // message keeps 255; when the map lacks the task, the description is set to
                    // null.
                    if (msg != null && msg.length() > 255) {
                        msg = msg.substring(0, 255);
                    }
                    record.set("description", msg);
                }
            }
            updateList.add(record);
        }
        if (!updateList.isEmpty()) {
            helper.save(updateList.toArray(new DynamicObject[0]));
        }
    }
}
