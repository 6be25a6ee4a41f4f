/*
 * Maps multi-select dropdown cell text to a comma-joined list of dropdown item values. parse
 * stores the raw text as invalid. doProcess resolves each entry's field from the target entity's
 * metadata through a per-call cache, accepts missing fields unconverted and rejects non-ComboField
 * fields with ERROR_1. matchMulComboValue first treats the whole text as one option. It then falls
 * back to tryMatchWithSeparator with full-width, half-width and mixed commas, and each piece goes
 * through matchSingleValue, which prefers captions over values.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import java.util.ArrayList;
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
 * <p>多选下拉字段处理器</p>
 * <p>支持 mulcombo 类型，对应多选下拉框。</p>
 * <p>业务逻辑：</p>
 * <ul>
 *   <li>输入值为字符串，需与字段的下拉项进行匹配</li>
 *   <li>首先尝试整个值与下拉项匹配（兼容显示文本包含逗号的场景）</li>
 *   <li>如果整体匹配失败，按逗号分割后逐个匹配，支持全角逗号（，）和半角逗号（,）</li>
 *   <li>匹配成功后将多个值用半角逗号拼接</li>
 *   <li>匹配失败 → 转换失败，记录错误</li>
 * </ul>
 * <p>转换步骤（doProcess）：</p>
 * <ul>
 *   <li>通过 fieldKey 获取 Field 对象，缓存相同 fieldKey 的字段对象</li>
 *   <li>未找到字段 → 直接标记为有效数据</li>
 *   <li>校验字段类型是否为 ComboField；不是 → 记录错误 ERROR_1</li>
 *   <li>获取 ComboField 的下拉项（items）</li>
 *   <li>如果下拉项为空，则转换失败，记录错误</li>
 *   <li>首先尝试将整个值与 ComboItem 的 caption、再与 value 进行匹配</li>
 *   <li>如果整体匹配失败，按逗号分割（先全角逗号"，"，再半角逗号","，最后两者混合）后逐个匹配</li>
 *   <li>如果都不匹配，则记录转换失败的错误数据</li>
 *   <li>如果匹配成功，则设置值为拼接后的 value（半角逗号分隔），并标记记录为有效数据</li>
 * </ul>
 *
 */
public class MulComboFieldProcessor extends AbstractFieldValueProcessor {

    /** 逗号分割的支持正则：半角逗号 + 全角逗号 */
    private static final String COMMA_SEPARATOR_REGEX = "[,，]";

    @Override
    public Set<String> getSupportedFieldTypes() {
        return Collections.singleton("mulcombo");
    }

    @Override
    public void parse(FieldValueResult result, String cellValue, FieldMetaDto fieldMeta, ImportContext context) {
        result.setValue(cellValue);
        result.setValid(false);
    }

    @Override
    protected void doProcess(List<FieldValueEntry> entries, ImportContext context) {
        // MulComboFieldProcessor 需要加载 entity metadata 获取下拉项
        EntityMetadata entityMetadata = loadEntityMetadata(context.getTargetEntity());
        Map<String, Field<?>> fieldCache = new HashMap<>();

        for (FieldValueEntry entry : entries) {
            if (isRawValueEmpty(entry)) {
                continue;
            }
            String trimmedValue = entry.getRawValue().trim();

            String fieldKey = getFieldKeyFromEntry(entry);
            Field<?> field = getFieldFromCache(entityMetadata, fieldKey, fieldCache);

            // A field absent from the metadata is accepted with the raw text unchanged, with no
            // splitting or matching.
            if (field == null) {
                markValid(entry);
                continue;
            }

            if (!(field instanceof ComboField)) {
                recordParseErrorWithParams(entry, "ERROR_1",
                    Collections.singletonList(ResManager.loadKDString("字段类型不是多选下拉框", "MulComboFieldProcessor_0", "swc-hsbp-business")));
                continue;
            }

            matchMulComboValue(entry, (ComboField) field, trimmedValue);
        }
    }

    /**
     * 多选下拉值匹配
     * <p>首先尝试整个值与下拉项完整匹配（兼容显示文本包含逗号的场景），
     * 如果整体匹配失败，再按逗号分割后逐个匹配</p>
     *
     * @param entry         字段值条目
     * @param comboField    下拉字段
     * @param trimmedValue  trim 后的原始值
     */
    private void matchMulComboValue(FieldValueEntry entry, ComboField comboField, String trimmedValue) {
        List<ComboItem> items = comboField.getItems();
        if (items == null || items.isEmpty()) {
            recordParseError(entry, "ENUM_CONVERT_ERROR", null);
            return;
        }

        // 先判断整个值是否是某一下拉选项
        String wholeMatch = matchSingleValue(items, trimmedValue);
        if (wholeMatch != null) {
            setValueAndMarkValid(entry, wholeMatch);
            return;
        }

        // 整体匹配失败，尝试按逗号分割后逐个匹配（先全角逗号，再半角逗号，最后两者混合）
        List<String> matchedValues = tryMatchWithSeparator(items, trimmedValue, "，");
        if (matchedValues == null) {
            matchedValues = tryMatchWithSeparator(items, trimmedValue, ",");
        }
        if (matchedValues == null) {
            matchedValues = tryMatchWithSeparator(items, trimmedValue, COMMA_SEPARATOR_REGEX);
        }

        if (matchedValues != null) {
            // Output always uses half-width commas and keeps input order and repeats, so "A,A"
            // gives the same value twice.
            setValueAndMarkValid(entry, String.join(",", matchedValues));
        } else {
            recordParseError(entry, "ENUM_CONVERT_ERROR", null);
        }
    }

    /**
     * 按指定逗号分隔符分割后逐个匹配
     * 如果分割后仅 1 个元素或去除空白后无元素，返回 null
     *
     * @param items          下拉项列表
     * @param value          trim 后的原始值
     * @param separatorRegex 分隔符正则
     * @return 匹配到的 value 列表，匹配失败或无需分割返回 null
     */
    private List<String> tryMatchWithSeparator(List<ComboItem> items, String value, String separatorRegex) {
        // split drops trailing empty strings, so "A," yields one piece and returns null. "A,,B"
        // yields three pieces and the empty middle one is skipped.
        String[] parts = value.split(separatorRegex);
        if (parts.length <= 1) {
            return null;
        }
        List<String> matchedValues = new ArrayList<>();
        for (String part : parts) {
            String singleValue = part.trim();
            if (singleValue.isEmpty()) {
                continue;
            }
            String matched = matchSingleValue(items, singleValue);
            if (matched == null) {
                // One unmatched piece rejects the whole split, so a partial match never produces a
                // shorter list.
                return null;
            }
            matchedValues.add(matched);
        }
        // If every piece was blank, as with ", ,", the list stays empty and counts as no match.
        return matchedValues.isEmpty() ? null : matchedValues;
    }

    /**
     * 单值匹配：通过显示文本（caption）或实际值（value）匹配
     *
     * @param items 下拉项列表
     * @param value 待匹配的值
     * @return 匹配到的 value，未匹配到返回 null
     */
    private String matchSingleValue(List<ComboItem> items, String value) {
        // 优先通过显示文本匹配
        for (ComboItem item : items) {
            // Captions are compared in the current locale, and all captions are checked before any
            // value, so an option whose caption equals another option's value wins.
            if (item.getCaption() != null && value.equals(item.getCaption().getLocaleValue())) {
                return item.getValue();
            }
        }
        // 再通过实际值匹配
        for (ComboItem item : items) {
            if (value.equals(item.getValue())) {
                return item.getValue();
            }
        }
        return null;
    }

}
