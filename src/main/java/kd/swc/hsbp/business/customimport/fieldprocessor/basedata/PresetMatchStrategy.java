/*
 * Treats the value already stored on each result as a finished base data ID and only checks that
 * it exists. The value is converted to Long twice: once to collect IDs per entity object for a
 * single batch existence check, and once again while writing the outcome. Both passes must
 * therefore see the same stored value. An entry whose value converts to null counts as valid and
 * is never queried.
 */
package kd.swc.hsbp.business.customimport.fieldprocessor.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.FieldValueResult;
import kd.swc.hsbp.business.customimport.fieldprocessor.AbstractFieldValueProcessor.FieldValueEntry;
import kd.swc.hsbp.business.customimport.model.ImportContext;

/**
 * <p>预设匹配策略：baseDataMatchMode == "preset"</p>
 *
 * <p>value 字段中已是基础资料ID，无需名称匹配，
 * 直接校验ID是否在对应基础资料表中存在。</p>
 *
 * <p><b>处理流程：</b></p>
 * <ol>
 *   <li>收集非null的preset ID，按 entityObject（@Di）分组</li>
 *   <li>批量校验：每组一次查询校验ID是否存在</li>
 *   <li>回写结果：有效ID标记 matched=true，无效ID标记 PRESET_ID_INVALID，无ID视为有效</li>
 * </ol>
 */
public class PresetMatchStrategy extends AbstractBaseDataMatchStrategy {

    @Override
    public String getMatchMode() {
        return "preset";
    }

    @Override
    public void process(List<FieldValueEntry> entries, ImportContext context,
                        Map<String, String> entityDisplayNameMap) {
        Map<String, Set<Long>> entityIdMap = new HashMap<>();
        for (FieldValueEntry entry : entries) {
            FieldValueResult result = entry.getResult();
            Object value = result.getValue();
            // When conversion yields null the entry adds nothing to the query, and the second pass
            // accepts it as valid without marking it matched.
            Long presetId = (Long) ObjectConverter.convert(value, Long.class, true);
            if (presetId == null) {
                continue;
            }
            String entityObject = getEntityObject(entry);
            if (entityObject != null && !entityObject.isEmpty()) {
                entityIdMap.computeIfAbsent(entityObject, k -> new HashSet<>()).add(presetId);
            }
        }

        Map<String, Set<Long>> validIdMap = batchValidateIds(entityIdMap);
        for (FieldValueEntry entry : entries) {
            FieldValueResult result = entry.getResult();
            Object value = result.getValue();
            Long presetId = (Long) ObjectConverter.convert(value, Long.class, true);
            if (presetId == null) {
                result.setValid(true);
                continue;
            }
            String entityObject = getEntityObject(entry);
            // Starts as true, so an entry whose field has no entity object is accepted and marked
            // matched without any lookup; only entries with an entity object are checked against
            // the loaded IDs.
            boolean valid = true;
            if (entityObject != null && !entityObject.isEmpty()) {
                Set<Long> validIds = validIdMap.get(entityObject);
                valid = (validIds != null && validIds.contains(presetId));
            }
            if (valid) {
                result.setValid(true);
                result.setMatched(true);
            } else {
                result.setValid(false);
                result.setMatched(false);
                // The stored value is kept as text for the error report; for example 42 becomes
                // "42".
                result.setRawValue(String.valueOf(value));
                result.setErrorType("PRESET_ID_INVALID");
            }
        }
    }
}
