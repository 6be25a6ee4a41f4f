/*
 * Maps single-choice dropdown cell text to one dropdown item value. parse only stores the raw text
 * as invalid. doProcess loads the target entity's metadata once per call, looks up each entry's
 * field through a per-call cache, and hands ComboField entries to matchComboValue, which tries
 * item captions first and item values second. A field missing from the metadata is marked valid
 * with no conversion, and a field of another type gets ERROR_1. An empty item list or no match
 * gets ENUM_CONVERT_ERROR.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * <p>下拉字段处理器</p>
 * <p>支持 combo 类型，对应下拉单选框。</p>
 * <p>业务逻辑：</p>
 * <ul>
 *   <li>输入值为字符串，需与字段的下拉项进行匹配</li>
 *   <li>优先通过显示文本（caption）匹配</li>
 *   <li>如果显示文本匹配失败，再通过实际值（value）匹配</li>
 *   <li>匹配成功后将值转换为 ComboItem 的 value</li>
 *   <li>匹配失败 → 转换失败，记录错误</li>
 * </ul>
 * <p>转换步骤（doProcess）：</p>
 * <ul>
 *   <li>通过 fieldKey 获取 Field 对象，缓存相同 fieldKey 的字段对象</li>
 *   <li>未找到字段 → 直接标记为有效数据</li>
 *   <li>校验字段类型是否为 ComboField；不是 → 记录错误 ERROR_1</li>
 *   <li>获取 ComboField 的下拉项（items）</li>
 *   <li>如果下拉项为空，则转换失败，记录错误</li>
 *   <li>通过 trim 后的值与 ComboItem 的 caption 进行匹配</li>
 *   <li>如果无法匹配，则通过 trim 后的值与 ComboItem 的 value 进行匹配</li>
 *   <li>如果都不匹配，则记录转换失败的错误数据</li>
 *   <li>如果匹配成功，则设置值为匹配到的 value，并标记记录为有效数据</li>
 * </ul>
 *
 */
public class ComboFieldProcessor extends AbstractFieldValueProcessor {

    @Override
    public Set<String> getSupportedFieldTypes() {
        return Collections.singleton("combo");
    }

    @Override
    public void parse(FieldValueResult result, String cellValue, FieldMetaDto fieldMeta, ImportContext context) {
        result.setValue(cellValue);
        result.setValid(false);
    }

    @Override
    protected void doProcess(List<FieldValueEntry> entries, ImportContext context) {
        // ComboFieldProcessor 需要加载 entity metadata 获取下拉项
        EntityMetadata entityMetadata = loadEntityMetadata(context.getTargetEntity());
        // The cache lives only for this call: repeated field keys within one batch share a single
        // lookup, and the next batch looks them up again.
        Map<String, Field<?>> fieldCache = new HashMap<>();

        for (FieldValueEntry entry : entries) {
            if (isRawValueEmpty(entry)) {
                continue;
            }
            String trimmedValue = entry.getRawValue().trim();

            String fieldKey = getFieldKeyFromEntry(entry);
            Field<?> field = getFieldFromCache(entityMetadata, fieldKey, fieldCache);

            // With no metadata field to check against, the entry is accepted through markValid
            // rather than setValueAndMarkValid, so no dropdown value replaces the raw text.
            if (field == null) {
                markValid(entry);
                continue;
            }

            if (!(field instanceof ComboField)) {
                recordParseErrorWithParams(entry, "ERROR_1",
                    Collections.singletonList(ResManager.loadKDString("字段类型不是下拉框", "ComboFieldProcessor_0", "swc-hsbp-business")));
                continue;
            }

            matchComboValue(entry, (ComboField) field, trimmedValue);
        }
    }

    /**
     * 下拉值匹配
     *
     * @param entry         字段值条目
     * @param comboField    下拉字段
     * @param trimmedValue  trim 后的原始值
     */
    private void matchComboValue(FieldValueEntry entry, ComboField comboField, String trimmedValue) {
        List<ComboItem> items = comboField.getItems();
        if (items == null || items.isEmpty()) {
            recordParseError(entry, "ENUM_CONVERT_ERROR", null);
            return;
        }

        // Caption wins over value. With items (value "1", caption "A") and (value "2", caption
        // "1"), input "1" matches the second item's caption and yields "2", not "1".
        String matchedValue = matchByCaption(items, trimmedValue);
        if (matchedValue == null) {
            matchedValue = matchByValue(items, trimmedValue);
        }

        if (matchedValue != null) {
            setValueAndMarkValid(entry, matchedValue);
        } else {
            recordParseError(entry, "ENUM_CONVERT_ERROR", null);
        }
    }

    /**
     * 通过显示文本（caption）匹配下拉项
     *
     * @param items        下拉项列表
     * @param trimmedValue trim 后的输入值
     * @return 匹配到的 value，未匹配到返回 null
     */
    private String matchByCaption(List<ComboItem> items, String trimmedValue) {
        for (ComboItem item : items) {
            // The caption is compared through getLocaleValue, so the text must equal the caption
            // as shown in the current locale exactly. Items without a caption are passed over here
            // but can still match by value.
            if (item.getCaption() != null && trimmedValue.equals(item.getCaption().getLocaleValue())) {
                return item.getValue();
            }
        }
        return null;
    }

    /**
     * 通过实际值（value）匹配下拉项
     *
     * @param items        下拉项列表
     * @param trimmedValue trim 后的输入值
     * @return 匹配到的 value，未匹配到返回 null
     */
    private String matchByValue(List<ComboItem> items, String trimmedValue) {
        for (ComboItem item : items) {
            // trimmedValue is never null at this point, so an item whose value is null simply does
            // not match.
            if (trimmedValue.equals(item.getValue())) {
                return item.getValue();
            }
        }
        return null;
    }

}
