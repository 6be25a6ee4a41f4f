/*
 * Matches imported text against base data by a chosen property, defaulting to name, and writes the
 * found IDs back into each field result. Entries are grouped by entity object and property under a
 * key joined with "|". Each group is answered by one IN query, which returns a property-to-ID map
 * and a set of values that hit more than one record. Multi-select fields split on ASCII or
 * full-width semicolons both when collecting and when writing back. Blank raw values, and entries
 * without metadata or an entity object, are left untouched.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.fieldprocessor.AbstractFieldValueProcessor.FieldValueEntry;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>查询匹配策略：baseDataMatchMode == "query"</p>
 * <p>实现 {@link IBaseDataMatchStrategy} 接口，按名称/代码查询匹配，收集同类字段聚合查询。</p>
 *
 * <p>适用场景：按字段结果中的 prop 属性（如 name/number，默认 name）批量查找基础资料。</p>
 *
 * <p><b>处理流程：</b></p>
 * <ol>
 *   <li>收集字段：按 (entityObject, matchProp) 分组，收集所有匹配字段的原始值</li>
 *   <li>聚合查询：对每组调用一次 {@link BusinessDataServiceHelper#load}，IN 查询</li>
 *   <li>回写结果：根据查询结果为每个字段填充匹配的基础资料ID</li>
 * </ol>
 */
public class QueryMatchStrategy implements IBaseDataMatchStrategy {
    /** 日志 */
    private static final Log log = LogFactory.getLog(QueryMatchStrategy.class);

    /** 名称属性 */
    private static final String PROP_NAME = "name";
    /** ID属性 */
    private static final String PROP_ID = "id";

    @Override
    public String getMatchMode() {
        return "query";
    }

    /**
     * <p>按聚合方案处理一组查询匹配字段</p>
     * <p>按 (entityObject, matchProp) 分组后批量查询，回写匹配结果（Long型ID）。</p>
     *
     * @param entries              查询匹配字段条目列表
     * @param context              上下文（query模式不使用，保留参数以统一接口）
     * @param entityDisplayNameMap 实体对象名→中文名缓存
     */
    @Override
    public void process(List<FieldValueEntry> entries, ImportContext context, Map<String, String> entityDisplayNameMap) {
        // Empty input returns before any grouping or query happens.
        if (entries.isEmpty()) {
            return;
        }

        // ===== 阶段1：按 (entityObject, matchProp) 分组，收集待查值 =====
        Map<String, List<FieldValueEntry>> groupMap = groupByEntityAndProp(entries);

        // ===== 阶段2：逐组聚合查询 =====
        for (Map.Entry<String, List<FieldValueEntry>> group : groupMap.entrySet()) {
            processGroup(group.getKey(), group.getValue());
        }
    }

    /**
     * <p>按 (entityObject, matchProp) 分组</p>
     *
     * @param entries 待分组的字段条目列表
     * @return 分组后的 Map，key=entityObject|matchProp，value=该组字段条目列表
     */
    private Map<String, List<FieldValueEntry>> groupByEntityAndProp(List<FieldValueEntry> entries) {
        Map<String, List<FieldValueEntry>> groupMap = new HashMap<>();
        for (FieldValueEntry entry : entries) {
            FieldMetaDto fieldMeta = entry.getFieldMeta();
            // An entry without metadata or an entity object joins no group, so its result stays
            // exactly as it was: neither matched nor given an error.
            if (fieldMeta == null) {
                continue;
            }
            String entityObject = fieldMeta.getEntityobject();
            String prop = entry.getResult().getProp();
            if (entityObject == null || entityObject.isEmpty()) {
                continue;
            }
            // prop 为空时使用默认值 name
            if (prop == null || prop.isEmpty()) {
                prop = PROP_NAME;
            }
            // Example: entity object "bd_a" with prop "number" gives key "bd_a|number"; all fields
            // sharing both values land in one list and share one query.
            String groupKey = entityObject + "|" + prop;
            groupMap.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(entry);
        }
        return groupMap;
    }

    /**
     * <p>处理单组聚合查询</p>
     *
     * @param groupKey 分组键（entityObject|matchProp）
     * @param groupEntries 该组字段条目列表
     */
    private void processGroup(String groupKey, List<FieldValueEntry> groupEntries) {
        // Splitting at the first "|" with limit 2 restores both parts; this assumes the entity
        // object contains no "|", and everything after the first one stays in prop.
        String[] parts = groupKey.split("\\|", 2);
        String entityObject = parts[0];
        String prop = parts[1];

        // A prop of id, or any path ending in .id, is queried with Long values, so the raw text is
        // parsed; otherwise trimmed strings are queried. The value set is typed Object to hold
        // either kind and drops duplicates across the whole group.
        boolean isIdProp = PROP_ID.equals(prop) || prop.endsWith(".id");

        // 收集所有原始值
        Set<Object> rawValues = new HashSet<>();
        // 按ID属性匹配时，非数字的值标记为ID格式错误
        for (FieldValueEntry entry : groupEntries) {
            String rawValue = entry.getRawValue();
            if (SWCStringUtils.isEmpty(rawValue)) {
                continue;
            }
            List<String> singleValues = splitMulBaseDataValues(entry, rawValue);
            for (String singleValue : singleValues) {
                if (isIdProp) {
                    try {
                        rawValues.add(Long.parseLong(singleValue));
                    } catch (NumberFormatException e) {
                        // A value that fails to parse marks the entry BASEDATA_ID_FORMAT_ERROR,
                        // but other values in the group are still collected. When anything is
                        // queried, write-back visits this entry again and, for a non-empty value
                        // list, replaces this error type with its own outcome.
                        FieldValueResult result = entry.getResult();
                        result.setMatched(false);
                        result.setValid(false);
                        result.setErrorType("BASEDATA_ID_FORMAT_ERROR");
                    }
                } else {
                    rawValues.add(singleValue);
                }
            }
        }

        // With nothing to query, the group's results stay as they were, including any format
        // errors set above.
        if (rawValues.isEmpty()) {
            return;
        }

        // batchQueryBaseData 内部会将重复key加入 duplicateKeys
        Set<String> duplicateKeys = new HashSet<>(rawValues.size());
        // This map and the duplicate set above are both filled by batchQueryBaseData: the map
        // holds the first ID found per value, and the set holds each value that came back on more
        // than one record.
        Map<String, Long> matchResultMap;
        try {
            // 调用聚合查询
            matchResultMap = batchQueryBaseData(entityObject, prop, rawValues, duplicateKeys);
        } catch (Exception e) {
            log.error("批量查询基础资料异常: entityObject={}, prop={}",
                    entityObject, prop, e);
            // One failed load leaves the whole group unanswered, so every entry with a non-empty
            // raw value gets the same query error and exception message.
            for (FieldValueEntry entry : groupEntries) {
                String rawValue = entry.getRawValue();
                if (rawValue == null || rawValue.isEmpty()) {
                    continue;
                }
                FieldValueResult fieldResult = entry.getResult();
                fieldResult.setMatched(false);
                fieldResult.setValid(false);
                fieldResult.setErrorType("BASEDATA_QUERY_ERROR");
                fieldResult.setErrorMsg(e.getMessage());
            }
            return;
        }

        // 回写结果
        writeBackResults(groupEntries, prop, matchResultMap, duplicateKeys);
    }

    /**
     * <p>将多选基础资料字段的原始值拆分为单值列表</p>
     * <p>根据字段结果中的 fieldType 判断类型：</p>
     * <ul>
     *     <li>fieldType 为 "mulbasedata" → 按分号（半角或全角）拆分，去掉空值</li>
     *     <li>其他类型 → 单值列表</li>
     * </ul>
     *
     * @param entry   字段条目
     * @param rawValue 原始值
     * @return 拆分后的值列表
     */
    private List<String> splitMulBaseDataValues(FieldValueEntry entry, String rawValue) {
        String trimmed = rawValue.trim();
        String fieldType = entry.getResult().getFieldType();
        if ("mulbasedata".equals(fieldType)) {
            // Example: "A；B;;C " is trimmed, split into "A", "B", "", "C", and the empty piece
            // dropped, giving [A, B, C]. Other field types are only trimmed, so a value containing
            // a semicolon is queried as one string.
            String[] parts = trimmed.split("[;；]");
            List<String> result = new ArrayList<>();
            for (String part : parts) {
                String val = part.trim();
                if (!val.isEmpty()) {
                    result.add(val);
                }
            }
            return result;
        }
        // 单值字段作为单个字符串（不拆分）
        return Collections.singletonList(trimmed);
    }

    /**
     * <p>批量查询基础资料</p>
     *
     * @param entityObject 实体对象名（@Di）
     * @param prop         匹配属性名
     * @param rawValues    待匹配值集合
     * @param outDuplicateKeys 输出参数：重复key集合
     * @return 匹配结果映射 Map&lt;匹配值, 基础资料ID&gt;
     */
    private Map<String, Long> batchQueryBaseData(String entityObject, String prop,
                                                 Set<Object> rawValues,
                                                 Set<String> outDuplicateKeys) {
        Map<String, Long> resultMap = new HashMap<>();

        List<QFilter> filters = new ArrayList<>();
        // A single IN filter covers every distinct value of the group.
        filters.add(new QFilter(prop, "in", rawValues));

        // The current-version and current-data filters are added only when the entity's metadata
        // declares those properties. If the metadata lookup fails, the filter is left out rather
        // than failing the query.
        if (entityHasProperty(entityObject, "iscurrentversion")) {
            filters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        if (entityHasProperty(entityObject, "iscurrentdata")) {
            filters.add(new QFilter("iscurrentdata", "=", "1"));
        }

        String selectFields = buildSelectFields(prop);
        DynamicObject[] results = BusinessDataServiceHelper.load(
                entityObject, selectFields,
                filters.toArray(new QFilter[0]));

        if (results == null) {
            return resultMap;
        }

        for (DynamicObject result : results) {
            // Keys are read back as strings, so write-back matches trimmed raw text against stored
            // text exactly.
            String matchKey = result.getString(prop);
            if (matchKey != null) {
                // The first record for a value keeps its ID in the map, and each later record with
                // the same value only adds that value to the duplicate set. Example: two rows
                // named "Sales" leave the first ID in the map and "Sales" in the duplicates, so
                // the field fails with BASEDATA_NOT_FOUND.
                if (resultMap.containsKey(matchKey)) {
                    // 同名基础资料，标记为重复
                    outDuplicateKeys.add(matchKey);
                } else {
                    resultMap.put(matchKey, result.getLong(PROP_ID));
                }
            }
        }

        return resultMap;
    }

    /**
     * <p>检查实体类型是否包含指定属性</p>
     *
     * <p>通过 {@link EntityMetadataCache} 获取实体元数据，
     * 检查是否有指定属性；获取失败时返回 false。</p>
     *
     * @param entityObject 实体对象名（@Di）
     * @param propertyName 属性名
     * @return true-包含该属性
     */
    private boolean entityHasProperty(String entityObject, String propertyName) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityObject);
            // Returns false for a null entity type and for any exception, and callers read false
            // as "do not filter on this property".
            return entityType != null && entityType.getProperties().containsKey(propertyName);
        } catch (Exception e) {
            log.warn("entityHasProperty: 获取实体元数据失败, entity={}, property={}",
                    entityObject, propertyName, e);
            return false;
        }
    }

    /**
     * <p>构建查询字段列表</p>
     * <ul>
     *   <li>prop 为 "id" 时仅查 1 字段，避免不必要的字段加载</li>
     *   <li>其余场景查 2 字段（id + prop），用于建立 prop→id 映射</li>
     * </ul>
     *
     * @param prop 匹配属性名
     * @return 查询字段列表字符串（逗号分隔）
     */
    private String buildSelectFields(String prop) {
        // When matching by id, the match key and the returned ID are the same column, so id is
        // selected only once.
        if (PROP_ID.equals(prop)) {
            return PROP_ID;
        }
        return PROP_ID + "," + prop;
    }

    /**
     * <p>回写基础资料匹配结果</p>
     * <p>区分普通基础资料和多选基础资料，多选按分号拆分后逐值查表。</p>
     * <ul>
     *   <li>普通基础资料：匹配到唯一结果 → matched=true, value=Long</li>
     *   <li>多选基础资料：全部拆分后值都匹配唯一结果 → matched=true, value=List&lt;Long&gt;</li>
     *   <li>匹配到多条同名记录 → BASEDATA_NOT_FOUND</li>
     *   <li>多选中任一值未匹配 → BASEDATA_NOT_FOUND, rawValue=未命中的值</li>
     * </ul>
     *
     * @param groupEntries 当前组的字段条目列表
     * @param prop 匹配属性名
     * @param matchResultMap 匹配结果映射 Map&lt;匹配值, 基础资料ID&gt;
     * @param duplicateKeys 重复key集合（同一 prop 值匹配多条记录）
     */
    private void writeBackResults(List<FieldValueEntry> groupEntries, String prop,
                                   Map<String, Long> matchResultMap, Set<String> duplicateKeys) {
        for (FieldValueEntry entry : groupEntries) {
            String rawValue = entry.getRawValue();
            // Blank raw values were skipped while collecting, so they are skipped here too and
            // their results stay untouched.
            if (SWCStringUtils.isEmpty(rawValue)) {
                continue;
            }

            FieldValueResult result = entry.getResult();
            String fieldType = result.getFieldType();

            if ("mulbasedata".equals(fieldType)) {
                writeBackMulBaseDataResult(entry, result, rawValue, matchResultMap, duplicateKeys);
            } else {
                writeBackSingleResult(result, rawValue.trim(), matchResultMap, duplicateKeys);
            }
        }
    }

    /**
     * <p>回写普通单值基础资料匹配结果</p>
     *
     * @param result        字段处理结果
     * @param trimmedRaw    去空格后的原始值
     * @param matchResultMap 匹配结果映射
     * @param duplicateKeys  重复key集合
     */
    private void writeBackSingleResult(FieldValueResult result, String trimmedRaw,
                                       Map<String, Long> matchResultMap, Set<String> duplicateKeys) {
        // The duplicate check must come before the map lookup, because the map still holds the
        // first ID of a duplicated value.
        if (duplicateKeys.contains(trimmedRaw)) {
            result.setMatched(false);
            result.setValid(false);
            result.setErrorType("BASEDATA_NOT_FOUND");
        } else {
            Long matchedId = matchResultMap.get(trimmedRaw);
            if (matchedId != null) {
                result.setValue(matchedId);
                result.setMatched(true);
                result.setValid(true);
            } else {
                result.setMatched(false);
                result.setValid(false);
                result.setErrorType("BASEDATA_NOT_FOUND");
            }
        }
    }

    /**
     * <p>回写多选基础资料匹配结果</p>
     *
     * <p>按分号拆分原始值，逐值查表。全部命中才写回，任一未命中则整个字段标记未匹配。</p>
     *
     * @param entry           字段条目
     * @param result          字段处理结果
     * @param rawValue        原始值
     * @param matchResultMap  匹配结果映射
     * @param duplicateKeys   重复key集合
     */
    private void writeBackMulBaseDataResult(FieldValueEntry entry, FieldValueResult result,
                                             String rawValue,
                                             Map<String, Long> matchResultMap, Set<String> duplicateKeys) {
        // Splits again with the same rule used while collecting, so each piece is one of the
        // values that was queried.
        List<String> singleValues = splitMulBaseDataValues(entry, rawValue);
        List<Long> matchedIds = new ArrayList<>();
        List<String> unmatchedValues = new ArrayList<>();

        for (String singleValue : singleValues) {
            if (duplicateKeys.contains(singleValue)) {
                unmatchedValues.add(singleValue);
                continue;
            }
            Long matchedId = matchResultMap.get(singleValue);
            if (matchedId != null) {
                matchedIds.add(matchedId);
            } else {
                unmatchedValues.add(singleValue);
            }
        }

        // Example: in "A;B;C" where B has no record, rawValue becomes "B", the error is
        // BASEDATA_NOT_FOUND, and the IDs found for A and C are discarded. If splitting left no
        // values at all, neither branch runs and the result is left unchanged.
        if (!unmatchedValues.isEmpty()) {
            // 任一值未命中，整个字段标记未匹配
            String joinedRaw = String.join(";", unmatchedValues);
            result.setRawValue(joinedRaw);
            result.setMatched(false);
            result.setValid(false);
            result.setErrorType("BASEDATA_NOT_FOUND");
        } else if (!matchedIds.isEmpty()) {
            // 全部命中，写回 List<Long>
            result.setValue(matchedIds);
            result.setMatched(true);
            result.setValid(true);
        }
    }

}
