/*
 * Groups parsed import rows into bills. Rows whose dimension-field raw values match are folded
 * into the first such row as extra entry groups. A row that repeats an earlier row's dimension and
 * entry values gets a duplicate error. mergeRows reads the dimension keys from the context
 * extension parameters and maps them to field ids through the field metadata cache, or uses every
 * main-table field when none are set. mergeByUniqueKeys then walks the rows once, building a merge
 * key and a full key for each. Rows that already carry errors pass through untouched, and only the
 * first row of each merge key stays in the returned list.
 */
package kd.swc.hsbp.business.customimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.common.enums.HSBPErrInfoEnum;

/**
 * 单据数据合并辅助类
 *
 * <p>对同一单据维度字段相同的多行数据进行合并处理。</p>
 * <ul>
 *   <li>维度字段（uniqueKeys）值相同的行 → 合并为同一张单据的不同分录行</li>
 *   <li>完全重复的行（所有字段值均相同） → 标记重复错误</li>
 *   <li>当未指定维度字段 → 所有主表字段联合作为合并维度</li>
 *   <li>当字段申明未解析为 fieldId（无缓存）→ 降级使用原始 fieldKey 作为维度</li>
 * </ul>
 */
public final class BillDataMergeHelper {

    /**
     * The class only holds static helpers and is never instantiated.
     */
    private BillDataMergeHelper() {
    }

    /**
     * 对解析后的数据进行合并处理
     *
     * @param billDataList 单据数据列表
     * @param context      导入上下文（含 extParam 中的合并配置）
     * @return 合并后的结果列表（含重复数据错误标记）
     */
    public static List<SWCImportBillData> mergeRows(List<SWCImportBillData> billDataList, ImportContext context) {
        // 1. 获取合并唯一键（字段键名，可能是 fieldKey 或 fieldId）
        Set<String> uniqueKeys = (Set<String>) context.getExtParam("mergeUniqueKeys");

        // 2. 确定合并维度字段
        Set<String> mainFieldIds;
        // A null or empty setting makes every main-table field in the column mapping a dimension,
        // so rows merge only when all their main values agree.
        if (uniqueKeys != null && !uniqueKeys.isEmpty()) {
            // 指定了维度字段，尝试解析为 fieldId
            mainFieldIds = expandFieldKeysToFieldIds(uniqueKeys, context);
        } else {
            // 未指定：自动使用所有主表字段作为维度
            mainFieldIds = resolveAllMainFieldIds(context);
        }

        // 3. 执行合并
        return mergeByUniqueKeys(billDataList, mainFieldIds, context);
    }

    /**
     * 将 fieldKey 集合尝试解析为 fieldId 集合
     * <p>
     * 维度字段可能是 fieldKey，也可能已经是 fieldId（fieldMetaCache 的 key）。
     * 对于 fieldKey，需要通过 FieldMetaDto.importfield 映射到对应的 fieldId。
     * 当 fieldMetaCache 为空/null 时，fieldKey 原样使用。
     */
    private static Set<String> expandFieldKeysToFieldIds(Set<String> uniqueKeys, ImportContext context) {
        // The cache maps field id to metadata, and each entry's importfield holds the key used in
        // the parameters. A lookup by id is direct, but a lookup by importfield needs a full scan.
        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        // 字段申明未解析（无缓存），降级：保持原始 fieldKey 不变
        if (fieldMetaCache == null || fieldMetaCache.isEmpty()) {
            // The same set is returned, so raw keys are later looked up in
            // getFieldResultsByFieldId as if they were field ids.
            return uniqueKeys;
        }

        Set<String> expandedIds = new HashSet<>();
        // Example: for keys {A, B}, where A is a cache key and two cached entries F1 and F2 have
        // importfield B, the result is {A, F1, F2}. A key matching neither is dropped. If every
        // key drops, the set is empty and every valid row gets the same empty merge key, so all of
        // them fold into the first one.
        for (String fieldKey : uniqueKeys) {
            // 1. 如果 fieldKey 本身就是 fieldMetaCache 的 key（即已经是 fieldId），直接加入
            if (fieldMetaCache.containsKey(fieldKey)) {
                expandedIds.add(fieldKey);
                continue;
            }
            // 2. 遍历 fieldMetaCache，通过 importfield 找到匹配的 fieldId
            for (Map.Entry<String, FieldMetaDto> entry : fieldMetaCache.entrySet()) {
                FieldMetaDto meta = entry.getValue();
                if (fieldKey.equals(meta.getImportfield())) {
                    expandedIds.add(entry.getKey()); // key 就是 fieldId
                }
            }
        }
        return expandedIds;
    }

    /**
     * 展开 fixedValues 中的键名
     * <p>
     * 与 expandFieldKeysToFieldIds 类似，fixedValues 的 key 可能是 fieldKey 或 fieldId。
     * 需要与 mergeUniqueKeys 的处理保持一致，
     * 确保 buildMergeKey 中 fixedValues.getOrDefault(fieldId, ...) 能正确匹配。
     * <p>
     * 当 fieldMetaCache 为空/null 时，key 原样使用。
     */
    private static Map<String, String> expandFixedValuesKeys(Map<String, String> fixedValues, ImportContext context) {
        // Null or empty is returned as is, and buildMergeKey treats a null map as having no
        // fallback values.
        if (fixedValues == null || fixedValues.isEmpty()) {
            return fixedValues;
        }
        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        // 字段申明未解析（无缓存），降级：保持原始 key 不变
        if (fieldMetaCache == null || fieldMetaCache.isEmpty()) {
            return fixedValues;
        }

        Map<String, String> expanded = new HashMap<>(fixedValues.size() * 2);
        // Each value is copied to every field id whose importfield matches, so several ids can
        // share one fallback. Keys that match nothing are dropped, mirroring
        // expandFieldKeysToFieldIds.
        for (Map.Entry<String, String> entry : fixedValues.entrySet()) {
            String fieldKey = entry.getKey();
            String value = entry.getValue();
            // 1. fieldKey 本身就是 fieldId，直接保留
            if (fieldMetaCache.containsKey(fieldKey)) {
                expanded.put(fieldKey, value);
                continue;
            }
            // 2. 通过 importfield 找到 fieldId
            for (Map.Entry<String, FieldMetaDto> metaEntry : fieldMetaCache.entrySet()) {
                if (fieldKey.equals(metaEntry.getValue().getImportfield())) {
                    expanded.put(metaEntry.getKey(), value); // key 替换为 fieldId
                }
            }
        }
        return expanded;
    }

    /**
     * 解析所有主表字段ID（未指定维度时使用）
     */
    private static Set<String> resolveAllMainFieldIds(ImportContext context) {
        Set<String> mainFieldIds = new HashSet<>();
        Map<Integer, List<String>> colToFieldMapping = context.getColToFieldMapping();
        Map<String, FieldMetaDto> fieldMetaCache = context.getFieldMetaCache();
        // An empty set is returned when either map is null, which gives every row the same empty
        // merge key.
        if (fieldMetaCache == null || colToFieldMapping == null) {
            return mainFieldIds;
        }
        for (List<String> fieldIds : colToFieldMapping.values()) {
            if (fieldIds == null) {
                continue;
            }
            for (String fieldId : fieldIds) {
                FieldMetaDto dto = fieldMetaCache.get(fieldId);
                // A blank entrykey marks a main-table field. Fields with an entry key, or missing
                // from the cache, are left out, and the set removes ids repeated across columns.
                if (dto != null && (dto.getEntrykey() == null || dto.getEntrykey().isEmpty())) {
                    mainFieldIds.add(fieldId);
                }
            }
        }
        return mainFieldIds;
    }

    /**
     * 按唯一键合并行/重复标记
     * <p>
     * 遍历行数据：
     * 1. 若该行完全重复（所有字段值相同）→ 标记重复错误
     * 2. 若该行维度字段值与已保存的某行相同 → 将该行数据合并到该行的单据中（作为新的分录行）
     * 3. 否则 → 作为新单据保存
     */
    private static List<SWCImportBillData> mergeByUniqueKeys(List<SWCImportBillData> billDataList,
                                                              Set<String> uniqueKeys,
                                                              ImportContext context) {
        // 从 extParam 取固定值映射（维度字段值为空时的兜底）
        Map<String, String> fixedValues = (Map<String, String>) context.getExtParam("mergeFixedValues");
        // 展开 fixedValues 的 key（fieldKey → fieldId），与 mergeUniqueKeys 保持一致
        fixedValues = expandFixedValuesKeys(fixedValues, context);
        // 合并键 → 已保存的主行记录
        Map<String, SWCImportBillData> mergeKeyToRecord = new LinkedHashMap<>(16);
        // 完全重复数据追踪：完全匹配键 → 首行索引
        Map<String, Integer> fullKeyToFirstRow = new HashMap<>(16);
        // The result keeps input order. Error rows, duplicate rows and the first row of each merge
        // key are appended as they are met, while rows merged into an earlier bill are not
        // appended.
        List<SWCImportBillData> merged = new ArrayList<>(billDataList.size());

        // This is a single pass in input order, so which row becomes the bill head, and which
        // index a duplicate cites, both depend on row order.
        for (SWCImportBillData billData : billDataList) {
            // 0. 有错误的行，直接保留，不参与合并重复判断
            if (billData.hasError() || hasFieldError(billData)) {
                merged.add(billData);
                continue;
            }

            // 1. 构建合并键（按配置的维度字段取值）
            String mergeKey = buildMergeKey(billData, uniqueKeys, fixedValues);

            // 2. 构建完全匹配键（合并键加所有分录字段，用于完全重复检测）
            String fullKey = buildFullKey(billData, mergeKey);

            // 3. 完全重复检测
            Integer firstRow = fullKeyToFirstRow.get(fullKey);
            // The error cites the start index of the first row with the same full key, with column
            // -1 and no field details. The duplicate itself stays in the output as its own entry
            // and is not merged.
            if (firstRow != null) {
                // 完全重复行，添加重复错误
                ParseError dupError = new ParseError(
                        billData.getStartIndex(),
                        -1, null, null, null,
                        "DUPLICATE_ROW",
                        HSBPErrInfoEnum.BIZ_IMPORT_ERR_DUPLICATE_ROW.getStrFormatDesc(String.valueOf(firstRow))
                );
                billData.addParseError(dupError);
                merged.add(billData);
                continue;
            }
            // The row is registered before merging, so a later exact repeat of a row that was
            // itself merged into an earlier bill is still caught.
            fullKeyToFirstRow.put(fullKey, billData.getStartIndex());

            // 4. 合并到已保存的主行记录（按合并键）
            SWCImportBillData existing = mergeKeyToRecord.get(mergeKey);
            // The stored record is the same object already placed in merged, so the changes made
            // below show up in the result without reinserting it.
            if (existing == null) {
                mergeKeyToRecord.put(mergeKey, billData);
                merged.add(billData);
            } else {
                // 合并分录行数据
                int entryGroupIndex = getCurrentMaxGroupIndex(existing) + 1;
                mergeEntryRows(existing, billData, entryGroupIndex);

                // 更新结束行号
                existing.setEndIndex(billData.getEndIndex());
            }
        }

        return merged;
    }

    /**
     * 构建合并键（基于合并维度字段的值）
     * <p>
     * 当维度字段值为空时，尝试从 fixedValues 中获取固定值。
     */
    private static String buildMergeKey(SWCImportBillData billData, Set<String> uniqueKeys,
                                         Map<String, String> fixedValues) {
        // The key is each dimension's raw value followed by the &$& separator, in the set's
        // iteration order, which stays the same for every row in one call.
        StringBuilder sb = new StringBuilder();
        Map<String, FieldValueResult> fieldIdMap = billData.getFieldResultsByFieldId();
        for (String fieldId : uniqueKeys) {
            FieldValueResult result = fieldIdMap.get(fieldId);
            String rawValue = result != null ? result.getRawValue() : null;
            // Example: with dimensions a and b, where a holds E01 and b is blank with fixed value
            // X for b, the key is E01&$&X&$&. Without a fixed value, b contributes an empty
            // string.
            if (rawValue == null || rawValue.isEmpty()) {
                // 使用 fixedValues 中的固定值
                rawValue = (fixedValues != null) ? fixedValues.getOrDefault(fieldId, "") : "";
            }
            sb.append(rawValue).append("&$&");
        }
        return sb.toString();
    }

    /**
     * 构建完全匹配键（合并键加所有分录字段值）
     */
    private static String buildFullKey(SWCImportBillData billData, String mergeKey) {
        // Only the merge key and this row's entry raw values are used, so two rows that differ
        // only in main fields outside the dimensions count as exact duplicates.
        StringBuilder sb = new StringBuilder(mergeKey);
        // 加上所有分录行数据
        Map<String, List<Map<String, FieldValueResult>>> entryResults = billData.getEntryResults();
        if (entryResults != null) {
            for (List<Map<String, FieldValueResult>> entryRows : entryResults.values()) {
                for (Map<String, FieldValueResult> row : entryRows) {
                    for (FieldValueResult result : row.values()) {
                        String raw = result.getRawValue();
                        // A null raw value is appended as empty, so null and blank values produce
                        // the same key.
                        sb.append(raw != null ? raw : "").append("&$&");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取当前最大的分录行组号
     */
    private static int getCurrentMaxGroupIndex(SWCImportBillData billData) {
        // Starting at -1 means a bill with no entry rows yields -1, so the first merged group
        // becomes 0.
        int maxIndex = -1;
        Map<String, List<Map<String, FieldValueResult>>> entryResults = billData.getEntryResults();
        for (List<Map<String, FieldValueResult>> entryRows : entryResults.values()) {
            // The result comes from list sizes, not stored group indexes: it is the highest last
            // position across all entry lists.
            if (entryRows.size() - 1 > maxIndex) {
                maxIndex = entryRows.size() - 1;
            }
        }
        return maxIndex;
    }

    /**
     * 将 source 中的分录行数据合并到 target 中，设置新的 groupIndex
     */
    private static void mergeEntryRows(SWCImportBillData target, SWCImportBillData source, int newGroupIndex) {
        // Rows are moved by reference. The source's FieldValueResult objects are renumbered in
        // place and appended, so the source record shares them afterwards.
        for (Map.Entry<String, List<Map<String, FieldValueResult>>> entry : source.getEntryResults().entrySet()) {
            String entryKey = entry.getKey();
            List<Map<String, FieldValueResult>> sourceRows = entry.getValue();

            // 获取或创建 target 中的该分录行列表
            List<Map<String, FieldValueResult>> targetRows = target.getEntryResults()
                    .computeIfAbsent(entryKey, k -> new ArrayList<>());

            for (Map<String, FieldValueResult> row : sourceRows) {
                // 设置 groupIndex
                for (FieldValueResult result : row.values()) {
                    result.setGroupIndex(newGroupIndex);
                }
                targetRows.add(row);
            }
        }
        // 合并同时更新原始值映射
        target.getEntryRawValueMappings().putAll(source.getEntryRawValueMappings());
    }

    /**
     * 判断行数据是否有字段级解析错误
     */
    private static boolean hasFieldError(SWCImportBillData billData) {
        // Any result with a non-null errorType or errorMsg counts, at either main or entry level,
        // and the first hit returns true.
        List<FieldValueResult> fieldResults = billData.getFieldResults();
        if (fieldResults != null) {
            for (FieldValueResult result : fieldResults) {
                if (result.getErrorType() != null || result.getErrorMsg() != null) {
                    return true;
                }
            }
        }
        // 检查分录字段错误
        Map<String, List<Map<String, FieldValueResult>>> entryResults = billData.getEntryResults();
        if (entryResults != null) {
            for (List<Map<String, FieldValueResult>> entryRows : entryResults.values()) {
                for (Map<String, FieldValueResult> row : entryRows) {
                    for (FieldValueResult result : row.values()) {
                        if (result.getErrorType() != null || result.getErrorMsg() != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
