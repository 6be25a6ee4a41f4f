/*
 * Checks text cells against the target field's maximum length. Unlike the other processors, parse
 * already accepts the cell: it sets both value and business value to the raw text and marks it
 * valid. doProcess then loads the target entity's metadata and resolves each non-empty entry's
 * field through a per-call cache. For a TextField it records TEXT_OVER_MAX_LENGTH when the text is
 * too long.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * <p>文本字段处理器</p>
 * <p>支持 text 类型。</p>
 * <p>业务逻辑：</p>
 * <ul>
 *   <li>parse 阶段直接将原始值作为业务值，并标记为有效数据</li>
 *   <li>doProcess 阶段通过 fieldKey 获取 Field 对象；未找到或不是 TextField 则跳过</li>
 *   <li>获取字段最大长度（调用 getMaxLength()），如果最大长度不大于0，则跳过后续校验</li>
 *   <li>如果原始值的长度大于最大长度，则记录错误 TEXT_OVER_MAX_LENGTH</li>
 * </ul>
 *
 */
public class TextFieldProcessor extends AbstractFieldValueProcessor {

    @Override
    public Set<String> getSupportedFieldTypes() {
        return Collections.singleton("text");
    }

    @Override
    public void parse(FieldValueResult result, String cellValue, FieldMetaDto fieldMeta, ImportContext context) {
        result.setValue(cellValue);
        result.setBizValue(cellValue);
        result.setValid(true);
    }

    /**
     * parse already marks text valid, so the length check must not treat valid text as processed.
     */
    @Override
    protected boolean isAlreadyProcessed(FieldValueResult result) {
        return false;
    }

    @Override
    protected void doProcess(List<FieldValueEntry> entries, ImportContext context) {
        // TextFieldProcessor 需要加载 entity metadata 获取字段约束
        EntityMetadata entityMetadata = loadEntityMetadata(context.getTargetEntity());
        Map<String, Field<?>> fieldCache = new HashMap<>();

        for (FieldValueEntry entry : entries) {
            if (isRawValueEmpty(entry)) {
                continue;
            }

            String fieldKey = getFieldKeyFromEntry(entry);
            Field<?> field = getFieldFromCache(entityMetadata, fieldKey, fieldCache);

            // A missing field or a field of any other type gets no length check at all.
            if (field == null || !(field instanceof TextField)) {
                continue;
            }

            validateTextLength(entry, (TextField) field);
        }
    }

    /**
     * 验证文本长度是否超过最大长度
     *
     * @param entry     字段值条目
     * @param textField 文本字段
     */
    private void validateTextLength(FieldValueEntry entry, TextField textField) {
        int maxLength = textField.getMaxLength();
        if (maxLength <= 0) {
            return;
        }
        // The raw, untrimmed value is measured, so leading and trailing spaces count toward the
        // limit.
        String rawValue = entry.getRawValue();
        // length() counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
        // as 2. With maxLength 5, a 6-unit value records the error with "5" as its parameter.
        if (rawValue.length() > maxLength) {
            recordParseErrorWithParams(entry, "TEXT_OVER_MAX_LENGTH",
                Collections.singletonList(String.valueOf(maxLength)));
        }
    }

}
