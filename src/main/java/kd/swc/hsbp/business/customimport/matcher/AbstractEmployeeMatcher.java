/*
 * Batch employee matching for imported rows, where batchMatch reads the match config from the
 * event args, removes every row whose match fields or the FIELD_ID_PERIOD_DATE field carry a
 * validation error, and hands only the remaining rows to the subclass's doMatch. Removed rows are
 * never passed on. If no row survives, doMatch is not called at all.
 */
package kd.swc.hsbp.business.customimport.matcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.sdk.swc.hsbp.common.EmpMatchConfigDto;

/**
 * 员工匹配抽象基类
 */
public abstract class AbstractEmployeeMatcher implements IEmployeeMatcher {

    protected final Log log = LogFactory.getLog(this.getClass());

    /**
     * This id is always checked for errors alongside the configured match fields, whatever the
     * config contains.
     */
    protected static final String FIELD_ID_PERIOD_DATE = "2393645195339034624";

    @Override
    public void batchMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs args) {
        EmpMatchConfigDto empMatchConfig = args.getEmpMatchConfig();
        List<SWCImportBillData> validBillDataList = filterValidBillData(billDataList, empMatchConfig);
        if (validBillDataList.isEmpty()) {
            return;
        }
        doMatch(validBillDataList, args);
    }

    /**
     * 由子类实现具体的匹配逻辑
     * @param billDataList 导入数据列表
     * @param args 匹配事件参数
     */
    protected abstract void doMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs args);

    /**
     * 过滤掉匹配字段或期间日期字段存在校验错误的数据
     * @param billDataList 原始数据列表
     * @param empMatchConfig 匹配配置
     * @return 过滤后的有效数据列表
     */
    private List<SWCImportBillData> filterValidBillData(List<SWCImportBillData> billDataList, EmpMatchConfigDto empMatchConfig) {
        List<SWCImportBillData> validList = new ArrayList<>();

        // getMatchFieldIds must not return null, because copying a null collection into a HashSet
        // throws a NullPointerException.
        Set<String> matchFieldIds = empMatchConfig.getMatchFieldIds();
        // The set is copied before the extra id is added, so the config's own set stays unchanged.
        Set<String> fieldIds = new HashSet<>(matchFieldIds);
        fieldIds.add(FIELD_ID_PERIOD_DATE);

        for (SWCImportBillData billData : billDataList) {
            List<FieldValueResult> fieldResults = billData.getFieldResults();

            boolean isValid = true;
            // A row fails on the first checked field that has either an error type or an error
            // message, and errors on any other field are ignored. Example: with match fields {A},
            // a row whose A result has errorMsg set is dropped. A row whose only error is on field
            // B is kept, and so is a row with no field results. Kept rows stay in input order.
            for (FieldValueResult fieldResult : fieldResults) {
                if (fieldIds.contains(fieldResult.getFieldId())) {
                    if (fieldResult.getErrorType() != null || fieldResult.getErrorMsg() != null) {
                        isValid = false;
                        break;
                    }
                }
            }

            if (isValid) {
                validList.add(billData);
            }
        }
        return validList;
    }
}
