/*
 * Resolves reference cells (basedata and mulbasedata) according to their match mode. parse runs
 * once per cell: preset mode takes the id configured on the field metadata and marks the cell
 * matched at once, while query and mapping modes clear the value and wait. In the batch pass,
 * doProcess rejects entries whose target field exists but is not a reference or long-integer
 * field. It then groups the remaining entries by match mode and hands each group, with a map from
 * entity number to display name, to the strategy registered for that mode.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.fieldprocessor.basedata.IBaseDataMatchStrategy;
import kd.swc.hsbp.business.customimport.fieldprocessor.basedata.MappingMatchStrategy;
import kd.swc.hsbp.business.customimport.fieldprocessor.basedata.PresetMatchStrategy;
import kd.swc.hsbp.business.customimport.fieldprocessor.basedata.QueryMatchStrategy;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * 基础资料字段处理器
 * 策略模式：根据 matchMode 分派到不同的匹配策略
 */
public class BaseDataFieldProcessor extends AbstractFieldValueProcessor {

    /**
     * 查询匹配模式
     */
    private static final String MATCH_MODE_QUERY = "query";

    /**
     * 映射匹配模式
     */
    private static final String MATCH_MODE_MAPPING = "mapping";

    /**
     * 预设值匹配策略的模式标识
     */
    private static final String MATCH_MODE_PRESET = "preset";

    /**
     * 策略映射Map：matchMode → IBaseDataMatchStrategy
     */
    private final Map<String, IBaseDataMatchStrategy> strategyMap = new HashMap<>();

    /**
     * Every instance starts with the three built-in strategies registered.
     */
    public BaseDataFieldProcessor() {
        // 注册默认匹配策略实现
        registerStrategy(new QueryMatchStrategy());
        registerStrategy(new MappingMatchStrategy());
        registerStrategy(new PresetMatchStrategy());
    }

    /**
     * 注册匹配策略
     *
     * @param strategy 匹配策略实例
     */
    public void registerStrategy(IBaseDataMatchStrategy strategy) {
        // Strategies are keyed by the mode they report, so registering a second strategy for the
        // same mode replaces the first.
        strategyMap.put(strategy.getMatchMode(), strategy);
    }

    @Override
    public Set<String> getSupportedFieldTypes() {
        // A new set is built on each call, so callers may change it freely.
        Set<String> types = new HashSet<>(2);
        types.add("basedata");
        types.add("mulbasedata");
        return types;
    }

    /**
     * 解析基础资料字段值
     * - 未指定 matchMode 时默认为查询模式
     * - 预设值模式：直接使用 fieldMeta 中的 basedataid，标记为已匹配
     * - 查询/映射模式：暂时标记为未匹配，doProcess 阶段批量处理
     * - 各模式的 bizValue 均为 Excel 原始值
     */
    @Override
    public void parse(FieldValueResult result, String cellValue, FieldMetaDto fieldMeta, ImportContext context) {
        String matchMode = result.getMatchMode();
        // A missing mode becomes query and is written back, so the batch pass can group the entry
        // under that mode.
        if (matchMode == null) {
            matchMode = MATCH_MODE_QUERY;
            result.setMatchMode(matchMode);
        }
        if (MATCH_MODE_PRESET.equals(matchMode)) {
            // 预设值模式：value 取预设的基础资料 id，bizValue 为 Excel 原始值
            result.setValue(fieldMeta.getBasedataid());
            result.setMatched(true);
            result.setBizValue(cellValue);
        } else if (MATCH_MODE_MAPPING.equals(matchMode)) {
            // 映射匹配模式：暂不匹配，标记为未匹配，后续批量映射匹配
            result.setValue(null);
            result.setMatched(false);
            result.setBizValue(cellValue);
        } else {
            // 查询匹配模式：暂不查询，标记为未匹配，后续批量查询
            result.setValue(null);
            result.setMatched(false);
            result.setBizValue(cellValue);
        }
    }

    /**
     * 判断基础资料字段值是否已被处理过
     * 预设值匹配模式以是否校验通过为准
     */
    @Override
    protected boolean isAlreadyProcessed(FieldValueResult result) {
        // parse marks preset results as matched, so the base check would always skip them. Judging
        // them by valid instead still sends a preset result through doProcess, including the field
        // type check, until it is validated.
        if (MATCH_MODE_PRESET.equals(result.getMatchMode())) {
            return result.isValid();
        }
        // 其他模式沿用基类判断
        return super.isAlreadyProcessed(result);
    }

    @Override
    protected void doProcess(List<FieldValueEntry> entries, ImportContext context) {
        String targetEntity = context.getTargetEntity();
        EntityMetadata entityMetadata = loadEntityMetadata(targetEntity);
        // Shared by the whole first pass, so each distinct field key is resolved against the
        // metadata only once.
        Map<String, Field<?>> fieldCache = new HashMap<>(entries.size());
        // 第一轮：字段类型校验
        List<FieldValueEntry> validEntries = new ArrayList<>(entries.size());
        for (FieldValueEntry entry : entries) {
            String fieldKey = getFieldKeyFromEntry(entry);
            Field<?> field = getFieldFromCache(entityMetadata, fieldKey, fieldCache);
            // A field the metadata cannot resolve (null) passes through. Only a known field of
            // another type, such as a text field, gets ERROR_1 and is dropped from matching.
            if (field != null && !(field instanceof BasedataField) && !(field instanceof MulBasedataField) && !(
                    field instanceof BigIntField)) {
                recordParseErrorWithParams(entry, "ERROR_1", Collections.singletonList(
                        ResManager.loadKDString("字段类型不是长整形、基础资料或多选基础资料",
                                "BaseDataFieldProcessor_1", RES_MODULE)));
                continue;
            }
            validEntries.add(entry);
        }
        if (validEntries.isEmpty()) {
            return;
        }
        // 第二轮：按 matchMode 分组，分派到对应策略批量处理
        Map<String, List<FieldValueEntry>> groupedByMode = new HashMap<>();
        for (FieldValueEntry entry : validEntries) {
            // The mode was set by parse, and entries are grouped by that exact string.
            String matchMode = entry.getResult().getMatchMode();
            groupedByMode.computeIfAbsent(matchMode, k -> new ArrayList<>()).add(entry);
        }
        // 批量获取实体显示名
        Map<String, String> entityDisplayNameMap = buildEntityDisplayNameMap(validEntries);
        // 分派到对应的策略处理
        for (Map.Entry<String, List<FieldValueEntry>> group : groupedByMode.entrySet()) {
            IBaseDataMatchStrategy strategy = strategyMap.get(group.getKey());
            // Entries whose mode has no registered strategy are only logged, and they keep the
            // unmatched state set in parse.
            if (strategy != null) {
                strategy.process(group.getValue(), context, entityDisplayNameMap);
            } else {
                log.warn("未找到匹配策略：matchMode={}", group.getKey());
            }
        }
    }

    /**
     * 批量构建实体编码 → 显示名 的映射
     */
    private Map<String, String> buildEntityDisplayNameMap(List<FieldValueEntry> entries) {
        // Only distinct entity numbers are collected, so each entity type is loaded once.
        Set<String> entityObjects = new HashSet<>(entries.size());
        for (FieldValueEntry entry : entries) {
            FieldMetaDto fieldMeta = entry.getFieldMeta();
            if (fieldMeta != null && fieldMeta.getEntityobject() != null) {
                entityObjects.add(fieldMeta.getEntityobject());
            }
        }
        Map<String, String> map = new HashMap<>(entityObjects.size());
        for (String entityObject : entityObjects) {
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityObject);
                if (dataEntityType != null && dataEntityType.getDisplayName() != null) {
                    map.put(entityObject, dataEntityType.getDisplayName().getLocaleValue());
                } else {
                    // When there is no display name or the lookup fails, the entity number itself
                    // is used, so every collected entity gets an entry.
                    map.put(entityObject, entityObject);
                }
            } catch (Exception ex) {
                log.error("BaseDataFieldProcessor.buildEntityDisplayNameMap: ", ex);
                map.put(entityObject, entityObject);
            }
        }
        return map;
    }
}
