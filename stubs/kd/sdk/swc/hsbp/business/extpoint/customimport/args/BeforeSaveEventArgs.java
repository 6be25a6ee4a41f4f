/* Stand-in for the salary application's SDK shared with import extension plugins: arguments of the event before imported bills are saved. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class BeforeSaveEventArgs extends ImportBaseEventArgs {

    private List<DynamicObject> dynamicObjects;
    private OperateOption operateOption;

    public List<DynamicObject> getDynamicObjects() { return dynamicObjects; }
    public void setDynamicObjects(List<DynamicObject> dynamicObjects) { this.dynamicObjects = dynamicObjects; }
    public OperateOption getOperateOption() { return operateOption; }
    public void setOperateOption(OperateOption operateOption) { this.operateOption = operateOption; }
}
