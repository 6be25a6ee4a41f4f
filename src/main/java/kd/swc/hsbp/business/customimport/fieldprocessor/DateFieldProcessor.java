/*
 * Turns date cell text into a java.util.Date. parse stores the raw text as invalid. doProcess
 * loads the target entity's metadata once, resolves each entry's field through a per-call cache,
 * rejects fields that are not DateTimeField with ERROR_1, and otherwise sends the trimmed text to
 * convertTimestampToDate. That method pads bare year-month text to the first day of the month and
 * lets fastjson's TypeUtils.castToDate do the parsing. It records DATA_FORMAT_ERROR when
 * castToDate yields null or throws.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * <p>日期字段处理器</p>
 * <p>支持 date 类型。</p>
 * <p>业务逻辑：</p>
 * <ul>
 *   <li>使用 TypeUtils.castToDate 将输入值转换为 Date</li>
 *   <li>处理不完整的年月格式，例如 yyyyMM/yyyy-MM/yyyy/MM</li>
 *   <li>补全为首日日期，例如 2023-03 → 2023-03-01</li>
 *   <li>其他格式直接解析，例如标准日期时间格式yyyy-MM-dd、yyyy-MM-dd HH:mm:ss</li>
 * </ul>
 * <p>转换步骤（doProcess）：</p>
 * <ul>
 *   <li>通过 fieldKey 获取 Field 对象，缓存相同 fieldKey 的字段对象</li>
 *   <li>未找到字段 → 直接进行日期转换</li>
 *   <li>校验字段类型是否为 DateTimeField；非 DateTimeField → 转换失败，记录错误 ERROR_1（"字段类型不是日期类型"）</li>
 *   <li>将 trim 后的值转换为日期类型，转换失败 → 记录错误 DATA_FORMAT_ERROR</li>
 * </ul>
 *
 */
public class DateFieldProcessor extends AbstractFieldValueProcessor {

    @Override
    public Set<String> getSupportedFieldTypes() {
        return Collections.singleton("date");
    }

    @Override
    public void parse(FieldValueResult result, String cellValue, FieldMetaDto fieldMeta, ImportContext context) {
        result.setValue(cellValue);
        result.setValid(false);
    }

    @Override
    protected void doProcess(List<FieldValueEntry> entries, ImportContext context) {
        // DateFieldProcessor 需要加载 entity metadata 获取字段元数据
        EntityMetadata entityMetadata = loadEntityMetadata(context.getTargetEntity());
        Map<String, Field<?>> fieldCache = new HashMap<>();

        for (FieldValueEntry entry : entries) {
            if (isRawValueEmpty(entry)) {
                continue;
            }
            String trimmedValue = entry.getRawValue().trim();

            String fieldKey = getFieldKeyFromEntry(entry);
            Field<?> field = getFieldFromCache(entityMetadata, fieldKey, fieldCache);

            // Unlike the dropdown processors, a field missing from the metadata still goes through
            // conversion, so unreadable text is reported rather than accepted.
            if (field == null) {
                convertTimestampToDate(entry, trimmedValue);
                continue;
            }

            if (!(field instanceof DateTimeField)) {
                recordParseErrorWithParams(entry, "ERROR_1",
                    Collections.singletonList(ResManager.loadKDString("字段类型不是日期类型", "DateFieldProcessor_1", "swc-hsbp-business")));
                continue;
            }

            convertTimestampToDate(entry, trimmedValue);
        }
    }

    /**
     * 将输入值标准化后转换为日期
     */
    private void convertTimestampToDate(FieldValueEntry entry, String trimmedValue) {
        // Catching every Exception keeps one unreadable cell from stopping the loop over the rest
        // of the batch. It turns the cell into the same DATA_FORMAT_ERROR as a null result.
        try {
            String normalizedValue = normalizeYearMonthFormat(trimmedValue);
            Date date = TypeUtils.castToDate(normalizedValue);
            if (date != null) {
                setValueAndMarkValid(entry, date);
            } else {
                recordParseError(entry, "DATA_FORMAT_ERROR", null);
            }
        } catch (Exception e) {
            recordParseError(entry, "DATA_FORMAT_ERROR", null);
        }
    }

    /**
     * 将不完整的年月格式标准化为日期格式
     *
     * <p>规则：</p>
     * <ul>
     *   <li>yyyy-MM → yyyy-MM-01</li>
     *   <li>yyyy/MM → yyyy/MM/01</li>
     *   <li>yyyyMM → yyyy-MM-01</li>
     * </ul>
     *
     * @param value 原始值
     * @return 标准化后的日期格式字符串
     */
    private String normalizeYearMonthFormat(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // "yyyy-MM" → "yyyy-MM-01"
        if (value.matches("\\d{4}-\\d{1,2}") && !value.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) {
            return value + "-01";
        }
        // "yyyy/MM" → "yyyy/MM/01"
        if (value.matches("\\d{4}/\\d{1,2}") && !value.matches("\\d{4}/\\d{1,2}/\\d{1,2}.*")) {
            return value + "/01";
        }
        // "yyyyMM" → "yyyy-MM-01"
        if (value.matches("\\d{6}")) {
            return value.substring(0, 4) + "-" + value.substring(4, 6) + "-01";
        }
        return value;
    }

}
