/* Stand-in for the HR base platform: what to version, the entity, its data objects and attached entities. */
package kd.hr.hbp.common.model.history.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;

public class HisCreateVersionParam {

    private String entityNumber;
    private List<DynamicObject> dataList;
    private List<HisModelAttachInfo> hisModelAttachInfoList;

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public List<DynamicObject> getDataList() { return dataList; }
    public void setDataList(List<DynamicObject> dataList) { this.dataList = dataList; }
    public List<HisModelAttachInfo> getHisModelAttachInfoList() { return hisModelAttachInfoList; }
    public void setHisModelAttachInfoList(List<HisModelAttachInfo> list) { this.hisModelAttachInfoList = list; }
}
