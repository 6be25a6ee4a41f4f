/* Stand-in for the salary accounting application (hsas): saves each tax API task as an
 * hsas_taxcalapitask row. bizdataparams is the caller's parameters plus taxPersonRecordIdList (the
 * ids of the given rows), written as JSON that keeps the number types. */
package kd.sdk.swc.hsas.business.internal.spi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;

class TaxApiTaskOpService implements ITaxApiTaskOpService {

    @Override
    public void createTaskApiTask(TaxApiTaskTypeEnum taskType, DynamicObjectCollection bizDataList, Map<String, Object> params) {
        List<Long> ids = new ArrayList<>(bizDataList.size());
        for (DynamicObject row : bizDataList) {
            ids.add(row.getLong("id"));
        }
        Map<String, Object> bizDataParams = new HashMap<>(params);
        bizDataParams.put("taxPersonRecordIdList", ids);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hsas_taxcalapitask");
        task.set("tasktype", taskType.getCode());
        task.set("bizdataparams", JSON.toJSONString(bizDataParams, SerializerFeature.WriteClassName));
        SaveServiceHelper.save(new DynamicObject[] {task});
    }
}
