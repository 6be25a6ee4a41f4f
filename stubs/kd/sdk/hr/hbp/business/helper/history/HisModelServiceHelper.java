/*
 * Stand-in for the HR history-model application: createDataVersions stores each given object as a
 * version, a copy of its header fields under a new id whose boid is the object's business id (its
 * boid, or its own id when it has none), and points the current record's sourcevid at the new
 * version; disableBo sets the stored records' enable to "0".
 */
package kd.sdk.hr.hbp.business.helper.history;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisEnableDisableParam;
import kd.hr.hbp.common.model.history.param.HisEnableDisableReturnData;

public class HisModelServiceHelper {

    public static HrApiResponse<HisCreateVersionReturnData> createDataVersions(HisCreateVersionParam param) {
        String entity = param.getEntityNumber();
        List<Long> versionIds = new ArrayList<>();
        for (DynamicObject data : param.getDataList()) {
            DynamicObject version = BusinessDataServiceHelper.newDynamicObject(entity);
            for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
                if (!(property instanceof EntryProp) && !(property instanceof MulBasedataProp) && !"id".equals(property.getName())) {
                    version.set(property.getName(), data.get(property.getName()));
                }
            }
            long boId = data.getLong("boid") != 0L ? data.getLong("boid") : data.getLong("id");
            version.set("boid", boId);
            SaveServiceHelper.save(new DynamicObject[] {version});
            versionIds.add(version.getLong("id"));
            if (boId != 0L && QueryServiceHelper.exists(entity, boId)) {
                DynamicObject current = BusinessDataServiceHelper.loadSingle(boId, entity);
                current.set("sourcevid", version.getLong("id"));
                SaveServiceHelper.update(new DynamicObject[] {current});
            }
        }
        return HrApiResponse.success(new HisCreateVersionReturnData(versionIds));
    }

    public static HrApiResponse<HisEnableDisableReturnData> disableBo(HisEnableDisableParam param) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject data : param.getDataList()) {
            long id = data.getLong("id");
            if (!QueryServiceHelper.exists(param.getEntityNumber(), id)) {
                return HrApiResponse.fail("Record not found: " + id);
            }
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, param.getEntityNumber());
            stored.set("enable", "0");
            SaveServiceHelper.update(new DynamicObject[] {stored});
            ids.add(id);
        }
        return HrApiResponse.success(new HisEnableDisableReturnData(ids));
    }
}
