/* Stand-in for the salary application's SDK shared with import extension plugins: the events an import plugin may handle, each a no-op by default. */
package kd.sdk.swc.hsbp.business.extpoint.customimport;

import java.util.List;

import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterConvertEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterFieldProcessEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterInitializeEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterRowParseEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.BeforeSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public interface ISWCBizDataImportPlugin {

    default void afterInitialize(AfterInitializeEventArgs args) {
    }

    default void afterRowParse(SWCImportBillData billData, AfterRowParseEventArgs args) {
    }

    default void doEmployeeMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs args) {
    }

    default void afterEmployeeMatch(List<SWCImportBillData> billDataList, AfterEmployeeMatchEventArgs args) {
    }

    default void afterFieldProcess(List<SWCImportBillData> billDataList, AfterFieldProcessEventArgs args) {
    }

    default void afterConvert(List<SWCImportBillData> billDataList, AfterConvertEventArgs args) {
    }

    default void beforeSave(List<SWCImportBillData> billDataList, BeforeSaveEventArgs args) {
    }

    default void afterSave(List<SWCImportBillData> billDataList, AfterSaveEventArgs args) {
    }
}
