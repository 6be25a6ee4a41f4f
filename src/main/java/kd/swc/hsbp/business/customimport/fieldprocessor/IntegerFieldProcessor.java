/*
 * Converts integer cell text to int. parse keeps the raw text as invalid. doProcess normalizes
 * each non-empty raw value with BigIntFieldProcessor.normalizeIntegerValue, rejects text that
 * SWCNumberValidateUtils.isNumeric refuses with DATA_FORMAT_ERROR, and parses the rest with
 * Integer.parseInt. No entity metadata is read.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;

/**
 * <p>整数字段处理器</p>
 * <p>支持 integer 类型，对应标准整数输入框。</p>
 * <p>业务逻辑：</p>
 * <ul>
 *   <li>输入值为字符串，将其转为 int</li>
 *   <li>转换失败 → 转换失败，记录错误</li>
 * </ul>
 * <p>转换步骤（doProcess）：</p>
 * <ul>
 *   <li>复用 {@link BigIntFieldProcessor#normalizeIntegerValue(String)} 归一化原始值</li>
 *   <li>判断是否为数字（复用 SWCNumberValidateUtils.isNumeric），不是数字 → 记录错误 DATA_FORMAT_ERROR</li>
 *   <li>是数字则转换为 int，失败 → 转换失败，记录错误 NUMBER_FORMAT_ERROR</li>
 * </ul>
 *
 */
public class IntegerFieldProcessor extends AbstractFieldValueProcessor {

    @Override
    public Set<String> getSupportedFieldTypes() {
        return Collections.singleton("integer");
    }

    @Override
    public void parse(FieldValueResult result, String cellValue, FieldMetaDto fieldMeta, ImportContext context) {
        result.setValue(cellValue);
        result.setValid(false);
    }

    @Override
    protected void doProcess(List<FieldValueEntry> entries, ImportContext context) {
        for (FieldValueEntry entry : entries) {
            if (isRawValueEmpty(entry)) {
                continue;
            }
            // 复用 BigIntFieldProcessor 的归一化逻辑
            String normalizedValue = BigIntFieldProcessor.normalizeIntegerValue(entry.getRawValue());

            // The two error codes separate text that is not a number at all from a number that
            // parseInt cannot hold.
            if (!SWCNumberValidateUtils.isNumeric(normalizedValue)) {
                recordParseError(entry, "DATA_FORMAT_ERROR", null);
                continue;
            }

            try {
                // Text can pass isNumeric yet exceed the int range. "3000000000" is above
                // 2147483647, so parseInt throws and the entry gets NUMBER_FORMAT_ERROR instead of
                // DATA_FORMAT_ERROR.
                int intValue = Integer.parseInt(normalizedValue);
                setValueAndMarkValid(entry, intValue);
            } catch (NumberFormatException e) {
                recordParseError(entry, "NUMBER_FORMAT_ERROR", null);
            }
        }
    }

}
