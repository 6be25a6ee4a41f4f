/*
 * Stand-in for the host platform's operation service. "save" checks every data object (required
 * fields of the header and of entry rows must hold a value), saves the objects that pass and
 * reports one error per object that fails; "delete" deletes the objects. Other operations are
 * unknown here.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities.length == 0) {
            return result;
        }
        if ("delete".equals(operationKey)) {
            Object[] pks = new Object[dataEntities.length];
            for (int i = 0; i < dataEntities.length; i++) {
                pks[i] = dataEntities[i].getPkValue();
            }
            DeleteServiceHelper.delete(dataEntities[0].getDynamicObjectType(), pks);
            for (Object pk : pks) {
                result.getSuccessPkIds().add(pk);
            }
            return result;
        }
        if (!"save".equals(operationKey)) {
            throw new KDBizException("Operation " + operationKey + " is not defined.");
        }
        List<DynamicObject> passed = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            String missing = firstMissing(data);
            if (missing == null) {
                passed.add(data);
            } else {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(data.getPkValue(), "\"" + missing + "\" is required."));
            }
        }
        if (!passed.isEmpty()) {
            SaveServiceHelper.save(passed.toArray(new DynamicObject[0]), option);
            for (DynamicObject data : passed) {
                result.getSuccessPkIds().add(data.getPkValue());
            }
        }
        return result;
    }

    /** Display name of the first required field without a value, or null when all hold one. */
    private static String firstMissing(DynamicObject data) {
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            Object value = data.get(property);
            if (property instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    String missing = firstMissing(row);
                    if (missing != null) {
                        return missing;
                    }
                }
            } else if (((DynamicProperty) property).isMustInput() && (value == null || "".equals(value))) {
                return ((DynamicProperty) property).getDisplayName().getLocaleValue();
            }
        }
        return null;
    }
}
