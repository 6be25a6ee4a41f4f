/* Stand-in for the salary application's SDK shared with import extension plugins: arguments of the event after imported bills are saved. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public class AfterSaveEventArgs extends ImportBaseEventArgs {

    private OperationResult opResult;
    private OperateOption operateOption;
    private List<DynamicObject> dynamicObjects;
    private List<SWCImportBillData> billDataList;

    public OperationResult getOpResult() { return opResult; }
    public void setOpResult(OperationResult opResult) { this.opResult = opResult; }
    public OperateOption getOperateOption() { return operateOption; }
    public void setOperateOption(OperateOption operateOption) { this.operateOption = operateOption; }
    public List<DynamicObject> getDynamicObjects() { return dynamicObjects; }
    public void setDynamicObjects(List<DynamicObject> dynamicObjects) { this.dynamicObjects = dynamicObjects; }
    public List<SWCImportBillData> getBillDataList() { return billDataList; }
    public void setBillDataList(List<SWCImportBillData> billDataList) { this.billDataList = billDataList; }
}
