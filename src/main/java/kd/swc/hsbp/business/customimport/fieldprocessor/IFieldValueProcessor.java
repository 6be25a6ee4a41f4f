/*
 * Contract for the field processors. getSupportedFieldTypes declares which field type keys a
 * processor handles, parse fills a FieldValueResult for one cell, and batchProcess works over
 * whole bill data lists. parse and batchProcess default to doing nothing, so an implementer
 * overrides only the stage it needs.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import java.util.List;
import java.util.Set;

import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;

public interface IFieldValueProcessor {

    /**
     * 返回该处理器支持的字段类型列表
     */
    Set<String> getSupportedFieldTypes();

    /**
     * 解析单个 Cell 值
     * 将原始字符串解析为 FieldValueResult
     */
    default void parse(FieldValueResult result, String cellValue,
                       FieldMetaDto fieldMeta, ImportContext context) {
        // 默认空实现
    }

    /**
     * 批量处理字段值
     */
    default void batchProcess(List<SWCImportBillData> billDataList, ImportContext context) {
        // 默认空实现
    }
}
