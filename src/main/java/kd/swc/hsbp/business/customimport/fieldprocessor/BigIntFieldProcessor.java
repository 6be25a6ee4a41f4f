/*
 * Converts long-integer cells in two steps. parse stores the raw text as the value and marks it
 * invalid. doProcess later normalizes the text, checks that it is numeric and parses it to a long,
 * recording a format error when either step fails.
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
 *
 * 长整形字段处理器
 * 处理逻辑：
 * - 解析阶段：value 暂存原始值，标记为未校验
 * - 批量阶段：空值跳过；去除首尾空白、逗号，以及小数点后全为0的部分
 * - 校验成功后：value = 转换为Long类型
 * - 校验失败：valid = false，设置错误类型
 *
 *
 */
public class BigIntFieldProcessor extends AbstractFieldValueProcessor {

    @Override
    public Set<String> getSupportedFieldTypes() {
        return Collections.singleton("bigint");
    }

    /**
     * 初始阶段：仅保留原始值并标记为未校验
     * 校验和转换在 doProcess 批量阶段执行
     */
    @Override
    public void parse(FieldValueResult result, String cellValue, FieldMetaDto fieldMeta, ImportContext context) {
        // 仅保留原始值，校验和转换在 doProcess 中批量执行
        result.setValue(cellValue);
        result.setValid(false);
    }

    @Override
    protected void doProcess(List<FieldValueEntry> entries, ImportContext context) {
        for (FieldValueEntry entry : entries) {
            // 空值不校验
            if (isRawValueEmpty(entry)) {
                continue;
            }
            String trimmedValue = normalizeIntegerValue(entry.getRawValue());
            if (!SWCNumberValidateUtils.isNumeric(trimmedValue)) {
                // Passing null keeps any message already on the result.
                recordParseError(entry, "DATA_FORMAT_ERROR", null);
                continue;
            }
            // 转换为长整形
            try {
                long longValue = Long.parseLong(trimmedValue);
                setValueAndMarkValid(entry, longValue);
            } catch (NumberFormatException e) {
                // Reached for text that passes the numeric check but that Long.parseLong rejects,
                // such as a value beyond the long range like 9223372036854775808.
                recordParseError(entry, "NUMBER_FORMAT_ERROR", null);
            }
        }
    }

    /**
     * 规范化长整形字符串：去除逗号、.0后全为0去除
     */
    static String normalizeIntegerValue(String rawValue) {
        // Example: " 1,234.00 " becomes "1234". "12.50" keeps its fraction because "50" is not all
        // zeros. ".0" is left unchanged because the dot must follow at least one character.
        String value = rawValue.trim();
        // 去除逗号
        value = value.replace(",", "");
        // 去除 .0 后全为 0 的情况
        int dotIndex = value.indexOf('.');
        if (dotIndex > 0) {
            String decimalPart = value.substring(dotIndex + 1);
            // 检查小数部分是否全为0
            if (decimalPart.matches("0+")) {
                value = value.substring(0, dotIndex);
            }
        }
        return value;
    }
}
