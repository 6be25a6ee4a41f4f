/*
 * Converts checkbox cell text to Boolean. Conversion happens only in doProcess. Each non-empty
 * value is trimmed and matched by parseBooleanValue against the COMMON_DESC_YES and COMMON_DESC_NO
 * descriptions or "1" and "0". A match is stored and marked valid, while anything else records
 * CHECKBOX_CONVERT_ERROR. No entity metadata is read, so every field of this type is judged by its
 * text alone.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.common.enums.HSBPErrInfoEnum;

/**
 * <p>布尔字段处理器</p>
 * <p>支持 boolean 类型，对应复选框。</p>
 * <p>业务逻辑：</p>
 * <ul>
 *   <li>输入值为字符串，将其转为布尔值</li>
 *   <li>支持的输入：是/否（中文字符串）、1/0（数字字符串）</li>
 *   <li>其他值 → 转换失败，记录错误</li>
 * </ul>
 *
 */
public class BooleanFieldProcessor extends AbstractFieldValueProcessor {

    @Override
    public Set<String> getSupportedFieldTypes() {
        return Collections.singleton("boolean");
    }

    @Override
    public void parse(FieldValueResult result, String cellValue, FieldMetaDto fieldMeta, ImportContext context) {
        // parse only keeps the raw text and leaves the result invalid, so conversion is left to
        // doProcess.
        result.setValue(cellValue);
        result.setValid(false);
    }

    @Override
    protected void doProcess(List<FieldValueEntry> entries, ImportContext context) {
        // BooleanFieldProcessor 不需要从 entity metadata 获取字段元数据，只需在转换失败时调 recordParseError 即可
        for (FieldValueEntry entry : entries) {
            // Empty entries are skipped, so they get neither a converted value nor an error here.
            if (isRawValueEmpty(entry)) {
                continue;
            }
            // Surrounding spaces are removed, so " 1 " converts like "1"; after that the
            // comparison is exact and case-sensitive.
            String trimmedValue = entry.getRawValue().trim();

            Boolean boolValue = parseBooleanValue(trimmedValue);
            if (boolValue != null) {
                setValueAndMarkValid(entry, boolValue);
            } else {
                recordParseError(entry, "CHECKBOX_CONVERT_ERROR", null);
            }
        }
    }

    /**
     * 解析布尔值
     * 支持：是/否（中文字符串）、1/0（数字字符串）
     *
     * @param value 输入值
     * @return 布尔值，解析失败返回 null
     */
    private Boolean parseBooleanValue(String value) {
        // Each test is an exact equals, so text such as "01" or "true" falls through to null and
        // ends as CHECKBOX_CONVERT_ERROR.
        if (HSBPErrInfoEnum.COMMON_DESC_YES.getDesc().equals(value) || "1".equals(value)) {
            return Boolean.TRUE;
        } else if (HSBPErrInfoEnum.COMMON_DESC_NO.getDesc().equals(value) || "0".equals(value)) {
            return Boolean.FALSE;
        }
        return null;
    }

}
