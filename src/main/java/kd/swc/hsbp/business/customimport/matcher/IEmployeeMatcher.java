package kd.swc.hsbp.business.customimport.matcher;

import java.util.List;

import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

/**
 * 薪酬批量导入匹配人员
 */
public interface IEmployeeMatcher {

    /**
     * 批量匹配
     * @param billDataList 导入数据列表
     * @param args 匹配事件参数
     */
    void batchMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs args);
}
